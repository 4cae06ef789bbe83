package norrolio.gameconsole.services;

/**
 * Told when the social service is bound (null when its binder cannot be used) and when the binding is lost.
 */
public interface ServiceConnectionCallback
{
    /**
     * The argument may be null, so check it before making calls.
     */
    void onConnected(SocialService socialService);

    void onDisconnected();
}
