/*
 * Wraps a PowerManager wake lock so that acquire, release and reference counting run under the
 * object's lock, and logs an error whenever acquire is called while the lock is already held. When
 * the static debug flag is on, each release that finds the lock held adds the time since the
 * latest acquire to a per-tag total and to a total shared by all tags, both kept in a FilePrefs
 * file created on first use.
 */
package norrolio.common;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import norrolio.common.net.FilePrefs;
import norrolio.common.net.PrefsEditor;

public class WakeLockMonitor{

	public static boolean debug = false;
	
	private android.os.PowerManager.WakeLock wakeLock;
	private String tag;
	private Context context;
	private long acquiredAt = 0;
	private FilePrefs stats;
	
	public WakeLockMonitor(Context context, String tag){
		this(context, tag, PowerManager.PARTIAL_WAKE_LOCK);
	}
	
	public WakeLockMonitor(Context context, String tag, int flags){	
		this.tag = tag;
		this.context = context;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Without a power service wakeLock stays null, and acquire, release and
		// setReferenceCounted then do nothing.
		if (pm != null){
			wakeLock = pm.newWakeLock(flags, this.tag);
		}
	}
	
	public synchronized void acquire(){
		if (wakeLock != null){
			if (wakeLock.isHeld()){
				Log.e("MonitoredPartialWakeLock", String.format("WakeLock %s acquired AGAIN", tag));
			}
			wakeLock.acquire();
			// acquiredAt is set in every mode, so switching debug on while the lock is held still
			// gives the right held time.
			acquiredAt = System.currentTimeMillis();
			if (debug){
				markAcquired(); 
			}
		}
	}

    public synchronized void setReferenceCounted(boolean counted){
        if (wakeLock != null){
            wakeLock.setReferenceCounted(counted);
        }
    }
	
	public synchronized void release(){
		// Release happens only while the lock is held, so an extra release call does nothing.
		if (wakeLock != null && wakeLock.isHeld()){
			if (debug){
				logHeldTime();
			}
			wakeLock.release();
		}
	}
	
	private void markAcquired(){
		acquiredAt = System.currentTimeMillis();
		Log.d("MonitoredPartialWakeLock", String.format("WakeLock %s acquired", tag));
	}
	
	private void logHeldTime(){
		if (stats == null){
			stats = new FilePrefs(context, "MonitoredPartialWakeLock");
		}
		long oldTotalTime = stats.getLong(tag, 0L);
		long oldAllHeldTime = stats.getLong("totalTimeAllHeld", 0L);
		PrefsEditor editor = stats.edit();
		// Held time runs from the latest acquire: acquired at 10000 ms and released at 75000 ms
		// gives 65000 ms, logged as 65 sec by integer division.
		long timeHeld = System.currentTimeMillis() - acquiredAt;
		long totalTime = oldTotalTime + timeHeld;
		editor.putLong(tag, totalTime);
		long allHeldTime;
		synchronized(WakeLockMonitor.class){
			allHeldTime = oldAllHeldTime + timeHeld;
			editor.putLong("totalTimeAllHeld", allHeldTime);
		}
		Log.d("MonitoredPartialWakeLock", String.format("WakeLock %s held for: %d sec (Total time held: %d sec, All time held: %d sec)", 
				tag, timeHeld/1000, totalTime/1000, allHeldTime/1000));
		editor.commit();
	}
}
