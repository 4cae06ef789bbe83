/*
 * Checks ImsiResolver.resolveImsi in two setups. In the first, the telephony shadow denies
 * phone-state permission and the result must be null. In the second, a context's Resources answer
 * a string resource named simulatedIMSI, and its value must be returned as the IMSI.
 */
package norrolio.gameconsole.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImsiResolverTest
{
    @Test
    public void aPhoneThatRefusesTheSubscriberIdGivesNoImsi()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the subscriber id cannot be read, so resolveImsi must give null.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertNull(ImsiResolver.getInstance().resolveImsi(app));
    }

    /**
     * The project defines no resources, so an app's string resource simulatedIMSI is stood in by
     * its Resources.
     */
    @Test
    public void anAppThatDefinesASimulatedImsiGetsIt()
    {
        final Application app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        final Resources withImsi = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public int getIdentifier(String name, String defType, String defPackage)
            {
                // Only this name, type and app package together resolve to the id; any other
                // lookup returns 0, the not-found value of getIdentifier.
                return name.equals("simulatedIMSI") && defType.equals("string") && defPackage.equals(app.getPackageName()) ? 0x7f0a0001 : 0;
            }

            @Override
            public String getString(int id)
            {
                // Other ids go to the real resources.
                return id == 0x7f0a0001 ? "310150123456789" : super.getString(id);
            }
        };
        // The wrapper changes only getResources; everything else comes from the application.
        Context context = new ContextWrapper(app)
        {
            @Override
            public Resources getResources()
            {
                return withImsi;
            }
        };
        assertEquals("310150123456789", ImsiResolver.getInstance().resolveImsi(context));
    }
}
