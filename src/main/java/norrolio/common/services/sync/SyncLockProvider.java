/*
 * A single accessor returning the java.util.concurrent Lock for sync code.
 */
package norrolio.common.services.sync;

import java.util.concurrent.locks.Lock;

public interface SyncLockProvider {

	Lock getLock();
}
