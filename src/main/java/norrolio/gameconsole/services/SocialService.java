package norrolio.gameconsole.services;

import android.content.Intent;

/**
 * Calls of the companion app's social service.
 */
public interface SocialService
{
    boolean hasFeature(int feature);

    void refresh();

    boolean isAvailable(String name);

    void setMode(int mode);

    void open(String name);

    void putFloat(String key, float value);

    boolean isLocked(String name);

    int getCount();

    String getIntentData(Intent intent);

    void register(String packageName) throws ServiceException;

    float getFloat(String key) throws KeyNotFoundException;

    /**
     * The request the launching intent carries, if any.
     */
    default String parseIntent(Intent intent) throws ServiceException
    {
        return getIntentData(intent);
    }

    /**
     * Opens what parseIntent returned; null opens nothing.
     */
    default void processRequest(String request) throws ServiceException
    {
        if (request != null)
        {
            open(request);
        }
    }
}
