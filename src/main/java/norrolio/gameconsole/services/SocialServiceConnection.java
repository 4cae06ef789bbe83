package norrolio.gameconsole.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import norrolio.common.logger.LogUtil;

/**
 * Hands the bound social service to the callback. Only a binder of this process that carries a
 * SocialService can be used; there is no proxy for the companion app's remote binder (null is handed on).
 */
public class SocialServiceConnection implements ServiceConnection
{
    private final ServiceConnectionCallback callback;

    public SocialServiceConnection(ServiceConnectionCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // queryLocalInterface gives null for a binder from another process, so a remote service
        // ends up as null below.
        IInterface local = binder != null ? binder.queryLocalInterface(SocialService.class.getName()) : null;
        if (local instanceof SocialService)
        {
            callback.onConnected((SocialService) local);
        }
        else
        {
            LogUtil.logError("Social service %s is not a local binder, the game uses its stand-in", name);
            // The callback is still called, with null, so the game goes on without the service.
            callback.onConnected(null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        callback.onDisconnected();
    }
}
