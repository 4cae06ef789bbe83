/*
 * Base for touch handling: it holds the Canvas whose engine receives pointer input, and each
 * subclass maps a MotionEvent to that input in onTouch.
 */
package platforms.Android;

import android.view.MotionEvent;

abstract class TouchHandler {
	final Canvas canvas;

	TouchHandler(Canvas canvas) {
		this.canvas = canvas;
	}

	public abstract void onTouch(MotionEvent event);
}
