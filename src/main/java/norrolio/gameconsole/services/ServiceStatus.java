/*
 * A single query: whether the service connection is currently up.
 */
package norrolio.gameconsole.services;

public interface ServiceStatus
{
    boolean isConnected();
}
