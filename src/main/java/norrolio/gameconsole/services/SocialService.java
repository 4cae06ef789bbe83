package norrolio.gameconsole.services;

import android.content.Intent;

/**
 * Calls of the companion app's social service.
 */
public interface SocialService
{
    boolean hasFeature(int feature) throws ServiceException;

    void refresh();

    boolean isAvailable(String name) throws ServiceException;

    void setMode(int mode) throws ServiceException;

    void open(String name) throws ServiceException;

    void putFloat(String key, float value) throws ServiceException;

    boolean isLocked(String name) throws ServiceException;

    int getCount() throws ServiceException;

    String getIntentData(Intent intent);

    void register(String packageName) throws ServiceException;

    /**
     * A missing key throws KeyNotFoundException, which is itself a ServiceException.
     */
    float getFloat(String key) throws KeyNotFoundException;

    /**
     * The request the launching intent carries, if any.
     */
    default String parseIntent(Intent intent) throws ServiceException
    {
        // Overriders may parse further; by default the intent data is returned unchanged.
        return getIntentData(intent);
    }

    /**
     * Opens what parseIntent returned; null opens nothing.
     */
    default void processRequest(String request) throws ServiceException
    {
        // A null request does nothing; anything else goes to open.
        if (request != null)
        {
            open(request);
        }
    }
}
