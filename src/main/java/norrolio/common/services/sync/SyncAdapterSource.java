/*
 * Supplies the sync adapters as a raw, untyped collection.
 */
package norrolio.common.services.sync;

import java.util.Collection;

public interface SyncAdapterSource {

	Collection getAdapters();
}
