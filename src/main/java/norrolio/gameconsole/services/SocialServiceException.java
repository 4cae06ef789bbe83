package norrolio.gameconsole.services;

/**
 * The social service answered with an error.
 */
public class SocialServiceException extends Exception
{
}
