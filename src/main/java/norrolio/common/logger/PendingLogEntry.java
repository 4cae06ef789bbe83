package norrolio.common.logger;

import java.util.HashMap;

/*
 * This class represents a component which will store attributes and later reinvoke log() with the past values.
 * This is useful to allow the logger to be used before the call to activate()
 */
class PendingLogEntry implements Runnable
{

	/**
	 * Holds one log call made before activation; run() calls log with the same arguments once
	 * active.
	 */
	final RemoteLogger owner;
	
	final LogLevel level;
	final String tag;
	final String message;
	final HashMap extras;
	final boolean debug;
	
	PendingLogEntry(RemoteLogger owner, LogLevel level, String tag, String message, HashMap extras, boolean debug)
	{
		this.owner = owner;
		this.level = level;
		this.tag = tag;
		this.message = message;
		this.extras = extras;
		this.debug = debug;
	}
	
	@Override
	public void run()
	{
		this.owner.log(level, tag, message, extras, debug);
	}
}
