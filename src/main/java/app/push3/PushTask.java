package app.push3;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.logging.Logger;

/**
 * Runs one of several jobs chosen by action; target must have the type that action expects, or the
 * cast throws ClassCastException.
 */
public final class PushTask implements Runnable {

	public final int action;

	public final Object target;

	public PushTask (Object func,int switcher) {

		this.action = switcher;
		this.target = func;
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

					Logger.logError(Thread.currentThread().getName(),error);

					return;
				}

			case 1:

				StatsJob job = (StatsJob)this.target;

				Context ctx = (Context)job.context;

				ConfigManager configManager = ConfigManager.getInstance(ctx);

				com.xiaomi.push.service.c0_2 sampler = com.xiaomi.push.service.c0_2.c(ctx);

				SharedPreferences prefs = ctx.getSharedPreferences("mipush_extra",0);

				long now = System.currentTimeMillis();

				long firstTry = prefs.getLong("first_try_ts",now);

				// first run: remember when collection was first attempted
				if (firstTry == now) {
					prefs.edit().putLong("first_try_ts",now).commit();
				}

				// collect only once two days have passed since the first attempt
				if (Math.abs(now - firstTry) >= 172800000L) {
					
					job.collect(sampler,configManager,false);

					if (sampler.n(ConfigKeys.StorageCollectionSwitch.getValue(),true)) {
						// The interval is never below 60, whatever the configured frequency; the
						// fallback is 86400.
						int interval = Math.max(60, sampler.a(ConfigKeys.StorageCollectionFrequency.getValue(), 86400));
						JobInfo jobInfo = new JobInfo();
						jobInfo.interval = interval;
						jobInfo.context = ctx;
						configManager.scheduleJob(jobInfo, interval, 0);
					}

					StatsRecorder.record(ctx);

					if (sampler.n(ConfigKeys.ActivityTSSwitch.getValue(), false)) {
						try {
							Application app = ctx instanceof Application ? (Application) ctx : (Application) ctx.getApplicationContext();
							String ts = String.valueOf(System.currentTimeMillis() / 1000L);
							ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
							tracker.context = ctx;
							tracker.timestamp = ts;
							app.registerActivityLifecycleCallbacks(tracker);
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
					job.collect(sampler,configManager,true);
				}

				return;

			case 2: Orientation.getInstance().update((String)this.target, true);
				return;

			// Any other action expects a Context; every failure here is only logged.
			default:

				try {

					Logger.logInfo("try to trigger the wifi digest broadcast.");

					Object service = ((Context)this.target).getSystemService("MiuiWifiService");

					if (service != null) {

						ReflectionUtils.invoke(service,"sendCurrentWifiDigestInfo");
					}

				} catch (Throwable error) {

					Logger.logTagged("Wi-Fi","Failed to trigger DIGEST_INFORMATION_CHANGED broadcast, because: " + error);
				}
		}
	}
}
