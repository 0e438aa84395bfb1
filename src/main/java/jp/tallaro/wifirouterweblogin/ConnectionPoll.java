/*
 * Base for a started service that runs one task per start and can re-arm itself: onStartCommand
 * runs execTask, and scheduleNextTime sets an elapsed-time wake-up alarm that starts this same
 * service class again getIntervalMS() milliseconds later. startResident and stopResident take any
 * Context, and every alarm PendingIntent is built the same way, so the cancel in stopResident
 * matches the alarm that was set.
 */
package jp.tallaro.wifirouterweblogin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * Service that runs a resident periodic task: each start runs execTask(), and scheduleNextTime()
 * sets an alarm that starts the service again getIntervalMS() later.
 */
public abstract class ConnectionPoll extends Service {

	protected abstract long getIntervalMS();

	protected abstract void execTask();

	protected abstract void makeNextPlan();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		execTask();
		// START_STICKY asks the system to recreate the service if its process is killed, in which
		// case it may be started again with a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private PendingIntent makeAlarmIntent(Context context) {
		// Request code 0, no extras and flags 0 give an equal PendingIntent on each call, which
		// lets cancel find the alarm set earlier.
		return PendingIntent.getService(context, 0, new Intent(context, this.getClass()), 0);
	}

	public void startResident(Context context) {
		context.startService(new Intent(context, this.getClass()));
	}

	protected void scheduleNextTime() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// set replaces any alarm already holding an equal PendingIntent, so at most one next run
		// is pending.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getIntervalMS(), makeAlarmIntent(this));
	}

	public void stopResident(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(makeAlarmIntent(context));
		context.stopService(new Intent(context, this.getClass()));
	}
}
