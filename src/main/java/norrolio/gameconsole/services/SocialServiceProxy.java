package norrolio.gameconsole.services;

import android.content.Context;
import android.os.Build;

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

    public int getApiLevel()
    {
        return Build.VERSION.SDK_INT;
    }

    public boolean isServiceInstalled() throws SocialServiceException, ServiceUnavailableException
    {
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
