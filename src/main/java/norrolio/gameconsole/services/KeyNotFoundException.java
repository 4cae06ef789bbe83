/*
 * A ServiceException for a missing key, carrying only its message; SocialService.getFloat declares
 * it.
 */
package norrolio.gameconsole.services;

public class KeyNotFoundException extends ServiceException
{
    public KeyNotFoundException(String message)
    {
        super(message);
    }
}
