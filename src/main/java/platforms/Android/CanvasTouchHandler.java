/*
 * Turns Android touches into engine pointer calls. Each event's raw position is first passed to
 * Scale.setViewCenterScaled, and the coordinates handed on are read back from Scale.viewport[0]
 * and [1], always with pointer 0. Down, up and move map to pressed, released and dragged, and
 * other actions are ignored.
 */
package platforms.Android;

import android.view.MotionEvent;

import app.cache.Scale;

class CanvasTouchHandler extends TouchHandler {
	CanvasTouchHandler(Canvas canvas) {

		super(canvas);
	}

	@Override
	public void onTouch(MotionEvent event) {
		Scale.setViewCenterScaled((int) event.getX(), (int) event.getY(),0, 0);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				canvas.engine.onPointerPressed(Scale.viewport[0], Scale.viewport[1], 0);
				break;
			case MotionEvent.ACTION_UP:
				canvas.engine.onPointerReleased(Scale.viewport[0], Scale.viewport[1], 0);
				break;
			case MotionEvent.ACTION_MOVE:
				canvas.engine.onPointerDragged(Scale.viewport[0], Scale.viewport[1], 0);
				break;
		}
	}
}
