/*
 * Turns Android motion events into engine pointer calls, each point first converted through Scale.
 * A press or release forwards only the pointer that changed. A move forwards every pointer the
 * event carries.
 */
package platforms.Android;

import android.view.MotionEvent;

import app.cache.Scale;

/**
 * Multi-touch version of CanvasTouchHandler (SDK 7 and later): each pointer reaches the engine
 * with its own pointer id.
 */
class ApiLevel7TouchHandler extends TouchHandler {
	ApiLevel7TouchHandler(Canvas canvas) {

		super(canvas);
	}

	@Override
	public void onTouch(MotionEvent event) {
		// The action index picks the pointer that went down or up; moves ignore it and loop over
		// all pointers.
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Leaves the converted point in Scale.viewport[0] and [1], which the next line
				// reads.
				Scale.setViewCenterScaled((int) event.getX(index), (int) event.getY(index), 0, 0);
				canvas.engine.onPointerPressed(Scale.viewport[0], Scale.viewport[1], event.getPointerId(index));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				Scale.setViewCenterScaled((int) event.getX(index), (int) event.getY(index), 0, 0);
				canvas.engine.onPointerReleased(Scale.viewport[0], Scale.viewport[1], event.getPointerId(index));
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++) {
					Scale.setViewCenterScaled((int) event.getX(i), (int) event.getY(i), 0, 0);
					canvas.engine.onPointerDragged(Scale.viewport[0], Scale.viewport[1], event.getPointerId(i));
				}
				break;
		}
	}
}
