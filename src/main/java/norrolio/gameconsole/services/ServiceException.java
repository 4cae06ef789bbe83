package norrolio.gameconsole.services;

/**
 * A social service call failed.
 */
public class ServiceException extends Exception
{
    /**
     * Checked, so callers of SocialService methods must handle it.
     */
    public ServiceException(String message)
    {
        super(message);
    }
}
