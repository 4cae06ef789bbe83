/*
 * Dialog cancel listener whose only effect is to set the shared AtomicBoolean to true, so code
 * holding the same flag can see the cancel. Nothing here ever clears it.
 */
package platforms.Android;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

class CancelFlagListener implements DialogInterface.OnCancelListener {
	final GameApplication application;
	final AtomicBoolean cancelled;

	CancelFlagListener(GameApplication application, AtomicBoolean cancelled) {
		this.application = application;
		this.cancelled = cancelled;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		cancelled.set(true);
	}
}
