/*
 * Runnable with two behaviours chosen by an int. Action 0 runs a wrapped Runnable. Any other
 * action asks the system for a named service and calls that service's sendCurrentWifiDigestInfo
 * method through ReflectionUtils.
 */
package app.push;

import android.content.Context;

import logging.Logger;

/**
 * Runs one of several jobs chosen by action; target must have the type that action expects, or the
 * cast throws ClassCastException.
 */
public final class GuardedTask implements Runnable {

	public final int action;

	public final Object target;

	public GuardedTask (Object target,int action) {

		this.action = action;
		this.target = target;
	}

	@Override
	public final void run() {

		switch (this.action) {

			// Any Throwable from the wrapped runnable is logged under the current thread's name
			// and swallowed, so it never reaches the uncaught-exception handler.
			case 0:
				try {

					((Runnable)this.target).run();

					return;
				}
				catch (Throwable error) {

					Logger.error(Thread.currentThread().getName(),error);

					return;
				}

			// Any other action expects a Context; every failure here is only logged.
			default:

				try {

					Logger.info("try to trigger the wifi digest broadcast.");

					// getSystemService returns null when no service has that name, and the
					// reflective call is then skipped.
					Object service = ((Context)this.target).getSystemService("MiuiWifiService");

					if (service != null) {

						ReflectionUtils.call(service,"sendCurrentWifiDigestInfo");
					}

				} catch (Throwable error) {

					Logger.info("Wi-Fi","Failed to trigger DIGEST_INFORMATION_CHANGED broadcast, because: " + error);
				}
		}
	}
}
