package norrolio.gameconsole.services;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the launcher asks about the companion app; it only looks whether its package is installed.
 */
public class SocialServiceProxy
{
    private static final String servicePackage = "playscape.norrolio.gameconsole.com";

    private final Context context;

    public SocialServiceProxy(Context context)
    {
        this.context = context;
    }

    /**
     * The companion app's version code, or 0 when it is not installed.
     */
    public int getApiLevel()
    {
        try
        {
            // Only a missing package gives 0. Other exceptions propagate.
            return context.getPackageManager().getPackageInfo(servicePackage, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    public boolean isServiceInstalled() throws SocialServiceException, ServiceUnavailableException
    {
        // Checked exceptions are passed on to the caller.
        return ServiceHelper.isPackageInstalled2(context, servicePackage);
    }

    /**
     * A game can be registered only with an installed companion app.
     */
    public boolean isRegistered(String packageName)
    {
        return ServiceHelper.isPackageInstalled2(context, servicePackage);
    }
}
