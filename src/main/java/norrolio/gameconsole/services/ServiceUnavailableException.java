package norrolio.gameconsole.services;

/**
 * The social service cannot be reached.
 */
public class ServiceUnavailableException extends Exception
{
}
