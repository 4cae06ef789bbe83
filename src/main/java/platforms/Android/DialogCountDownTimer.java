/*
 * Countdown that watches a loading dialog. On each tick, unless the shared done flag is already
 * set, it succeeds when the paused flag is set or the service reports connected: it sets done,
 * dismisses application.loadingDialog and runs onSuccess if one was given. If the timer finishes
 * with done still false, it dismisses the dialog and runs onTimeout. Because done is set first,
 * later ticks and onFinish do nothing.
 */
package platforms.Android;

import android.os.CountDownTimer;

import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.gameconsole.services.ServiceStatus;

class DialogCountDownTimer extends CountDownTimer {
	final GameApplication application;
	final AtomicBoolean done;
	final AtomicBoolean paused;
	final ServiceStatus service;
	final Runnable onSuccess;
	final Runnable onTimeout;

	DialogCountDownTimer(GameApplication application, long millisInFuture, long countDownInterval, AtomicBoolean done, AtomicBoolean paused, ServiceStatus service, Runnable onSuccess, Runnable onTimeout) {
		super(millisInFuture, countDownInterval);
		this.application = application;
		this.done = done;
		this.paused = paused;
		this.service = service;
		this.onSuccess = onSuccess;
		this.onTimeout = onTimeout;
	}

	@Override
	public void onFinish() {
		if (!done.get()) {
			if (application.loadingDialog != null) {
				application.loadingDialog.dismiss();
			}
			// Unlike onSuccess, onTimeout is run without a null check, so it must be supplied.
			onTimeout.run();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (!done.get()) {
			boolean isPaused = paused.get();
			// Starts as true, so if isConnected throws, the tick counts as connected and succeeds.
			boolean serviceConnected = true;
			try {
				serviceConnected = service.isConnected();
			} catch (Exception e) {
				// Swallow
			}
			// Pausing takes precedence and runs onSuccess, as does a connected service.
			if (isPaused || serviceConnected) {
				done.set(true);
				if (application.loadingDialog != null) {
					application.loadingDialog.dismiss();
				}
				if (isPaused) {
					if (onSuccess != null) {
							onSuccess.run();
						}
				}
				else if (serviceConnected) {
					if (onSuccess != null) {
						onSuccess.run();
					}
				}
			}
		}
	}
}
