package norrolio.common.logger;

/**
 * State of the RemoteLogger: not activated yet, activated, or uploading the shippable file.
 */
enum DumpState
{
	/**
	 * Only the RemoteLogger moves between these states.
	 */
	INACTIVE,
	ACTIVE,
	DUMPING
}
