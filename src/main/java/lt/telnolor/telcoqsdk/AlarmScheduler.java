package lt.telnolor.telcoqsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import lt.telnolor.telcoqsdk.signal.SilentLogger;

final class AlarmScheduler
{
	public static final String TAG = AlarmScheduler.class.getSimpleName();

	private PendingIntent pendingIntent;
	private Context context;
	private AlarmManager alarmManager;

	public AlarmScheduler(final Context context)
	{
		this.context = context;
		this.alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Asks the Android OS if there is an alarm scheduled
	 */
	public static boolean isAlarmScheduled(final Context context)
	{
		// FLAG_NO_CREATE returns null instead of creating an intent, so this only checks. It must
		// use the same request code 0 and intent as scheduleAlarm.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
				PendingIntent.FLAG_NO_CREATE) != null;
	}
	
	/**
	 * Schedule a repeating alarm to start the scanner service.
	 * 
	 * @param forceStart If true, the first alarm fires 60 seconds from now instead of after one interval
	 * @param rescheduling Reschedule if there is an alarm scheduled already
	 * @param intervalInMilliseconds The repeat interval in milliseconds
	 */
	public void scheduleAlarm(final boolean forceStart, final boolean rescheduling,
			final int intervalInMilliseconds)
	{
		// The two flags cannot both be true.
		if (forceStart && rescheduling)
		{
			throw new IllegalStateException("forceStart cannot be true when forceUpdate is set");
		}
		
		SilentLogger.verbose(TAG, "Configuration scan interval " + intervalInMilliseconds);
		
		// Elapsed realtime matches ELAPSED_REALTIME_WAKEUP, so wall-clock changes do not move the
		// alarm.
		final long elapsedTime = SystemClock.elapsedRealtime();
		long firstAlarmTime;
		
		if (forceStart)
		{
			// The first alarm will run 60 seconds + elapsedTime ms in the future
			firstAlarmTime = (60000) + elapsedTime;
		}
		else
		{
			// The first alarm will run intervalInMilliseconds ms + elapsedTime ms in the future
			firstAlarmTime = intervalInMilliseconds + elapsedTime;
		}
		
		// Don't start a new alarm if another one is scheduled already 
		if (!rescheduling && isAlarmScheduled(context))
		{
			// An existing alarm keeps its old interval, even if intervalInMilliseconds differs.
			SilentLogger.verbose(TAG,"Alarm is already set");
		}
		else
		{
			SilentLogger.verbose(TAG, "Alarm set");
			final Intent intentToFire = new Intent(context, AlarmReceiver.class);
			// The request code and intent are the same each time, so the existing PendingIntent is
			// reused and the new alarm replaces the old one.
			pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);

			// Inexact delivery lets the system batch and shift alarms. The wakeup type fires even
			// while the device sleeps.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstAlarmTime, intervalInMilliseconds, pendingIntent);
		}
	}
}
