/*
 * Severity levels for RemoteLogger entries, mapped to Android log priorities.
 */
package norrolio.common.logger;

public enum LogLevel
{
  VERBOSE,
  DEBUG,
  INFO,
  WARN,
  ERROR,
  ASSERT
}
