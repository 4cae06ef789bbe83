/*
 * Static helpers for the launcher-side code: network checks, intents aimed at activities of a
 * fixed companion package, binding to that package's social service, and package queries. Binding
 * keeps one process-wide connection and one bound flag, so bindService and unbindService must be
 * paired through this class. The installed-package list is also a static cache; it is reloaded
 * once it is 15 seconds old, and calls lock on the list itself.
 */
package norrolio.gameconsole.services;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import norrolio.common.logger.LogUtil;

public final class ServiceHelper
{
    /**
     * Shared by every caller. bindService creates it and unbindService clears it, so the next bind
     * builds a new one.
     */
    private static ServiceConnection serviceConnection;
    /**
     * Set only after Context.bindService reports success; it stops a second bind and an unbind
     * when nothing is bound.
     */
    private static boolean serviceBound = false;

    private static ArrayList<PackageInfo> installedPackages = new ArrayList<PackageInfo>();
    /**
     * Wall-clock time of the last reload of installedPackages, in milliseconds.
     */
    private static long lastPackageRefresh = 0;

    /**
     * Wi-Fi counts whenever it is connected, but mobile data counts only when connected and not
     * roaming, so a roaming phone without Wi-Fi reports no network. A missing ConnectivityManager
     * also gives false.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (network != null && network.isConnected())
            {
                return true;
            }
            network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return network != null && network.isConnected() && !network.isRoaming();
        }
        return false;
    }

    /**
     * Both intents carry the caller's package name and a launch event name as extras; the
     * game-page intent uses a custom action, the catalog intent ACTION_MAIN.
     */
    public static Intent buildGamePageIntent(String packageName, String event)
    {
        Intent intent = new Intent("norrolio.gameconsole.services.SocialServiceFactory.SHOW_GAME_PAGE_ACTION");
        intent.setClassName("playscape.norrolio.gameconsole.com", "norrolio.gameconsole.activities.GamePageActivity");
        intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", packageName);
        intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", event);
        return intent;
    }

    public static Intent buildCatalogIntent(String packageName, String event)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("playscape.norrolio.gameconsole.com", "norrolio.gameconsole.views.impl.Catalog");
        intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", packageName);
        intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", event);
        return intent;
    }

    /**
     * Splits on literal dots and returns the final piece: "a.b.c" gives "c", a string without dots
     * comes back whole, and "a.b." gives "b" because split drops trailing empty strings.
     */
    public static String lastSegment(String str)
    {
        if (str == null)
        {
            return "";
        }

        String[] segments = str.split("\\.");
        return segments[segments.length - 1];
    }

    /**
     * When already bound, this returns true at once and ignores the callback. The callback is also
     * ignored when a connection object survives an earlier failed bind, since a connection is
     * built only when none exists.
     */
    public static final boolean bindService(Context context, ServiceConnectionCallback onUnbindRunnable)
    {
        if (!serviceBound)
        {
            if (serviceConnection == null)
            {
                serviceConnection = new SocialServiceConnection(onUnbindRunnable);
            }

            Intent intent = new Intent();
            intent.setClassName("playscape.norrolio.gameconsole.com", "norrolio.gameconsole.services.impl.SocialService");
            // BIND_AUTO_CREATE starts the service if it isn't running. A false result leaves
            // serviceBound false, so a later call can retry.
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
            {
                serviceBound = true;
            }
        }

        return serviceBound;
    }

    public static final void unbindService(Context context)
    {
        if (serviceBound)
        {
            context.unbindService(serviceConnection);
            serviceConnection = null;
            serviceBound = false;
        }
    }

    /**
     * Checks the permissions the package requests in its manifest, not whether they were granted.
     * An unknown package, or one requesting none, yields false.
     */
    public static boolean hasPermission(Context context, String packageName, String permission)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null)
            {
                for (String p : info.requestedPermissions)
                {
                    if (p.equals(permission))
                    {
                        return true;
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

        return false;
    }

    /**
     * Null arguments are logged with a stack trace and give false; the app's own package answers
     * true with no lookup.
     */
    public static boolean isPackageInstalled2(Context context, String packageName)
    {
        if (packageName == null || context == null)
        {
            LogUtil.logWithStackTrace("isPackageInstalled() got packageName or null context: context= %s packageName= %s", context, packageName);
            return false;
        }

        if (!packageName.equals(context.getPackageName()))
        {
            synchronized (installedPackages)
            {
                // the installed package list is cached for 15 seconds
                if (installedPackages.size() == 0 || System.currentTimeMillis() - lastPackageRefresh >= 15000)
                {
                    lastPackageRefresh = System.currentTimeMillis();
                    PackageManager pm = context.getPackageManager();
                    if (pm != null)
                    {
                        installedPackages.clear();
                        installedPackages.addAll(pm.getInstalledPackages(0));
                    }
                }

                for (PackageInfo info : installedPackages)
                {
                    if (packageName.equals(info.packageName))
                    {
                        return true;
                    }
                }
                return false;
            }
        }

        return true;
    }
}
