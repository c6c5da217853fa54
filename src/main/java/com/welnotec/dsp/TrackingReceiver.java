/*
 * Receives the install-referrer broadcast, can hand it to this app's other receivers for the same
 * action, and then passes it to DspLib for parsing and tracking. Whether it hands the broadcast on
 * is read from a "broadcast" meta-data entry on this receiver's manifest declaration. It defaults
 * to true when that entry cannot be read.
 */
package com.welnotec.dsp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Should be called from Manifest. example:
 * 
 * <receiver android:name="com.welnotec.dsp.TrackingReceiver" android:exported="true">
 * <intent-filter>
 * <action android:name="com.android.vending.INSTALL_REFERRER" />
 * </intent-filter>
 * <meta-data android:name="broadcast" android:value="false" />
 * </receiver>
 * 
 */

public class TrackingReceiver extends BroadcastReceiver {
	private static String TAG = "DSPTrackingReceiver";
	private static final String CONF_BROADCAST = "broadcast";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "TrackingReceiver called");
		// Forwarding runs first and synchronously, before DspLib sees the intent.
		boolean broadcastRebroadcast = getBroadcastConfiguration(context);
		if (broadcastRebroadcast) {
			rebroadcast(context, intent);
		}
		DspLib.getInstance().onReceive(context, intent);
	}

	/**
	 * rebroadcast intent to other receivers
	 * 
	 */
	private void rebroadcast(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		Intent finalIntent = new Intent("com.android.vending.INSTALL_REFERRER");
		// Lists every receiver on the device registered for the referrer action; the loop keeps
		// only those in this app's package.
		List<ResolveInfo> broadcastReceivers = pm.queryBroadcastReceivers(finalIntent, 0);
		for (ResolveInfo resolveInfo : broadcastReceivers) {
			String action = intent.getAction();
			if (resolveInfo.activityInfo.packageName.equals(context.getPackageName())
					&& "com.android.vending.INSTALL_REFERRER".equals(action)) {
				// Skipping this class keeps the receiver from calling itself recursively.
				if (!getClass().getName().equals(resolveInfo.activityInfo.name)) {
					Log.i(TAG, "trigger onReceive: class: " + resolveInfo.activityInfo.name);
					try {
						// Each receiver is built by reflection with its no-argument constructor
						// and called directly within this onReceive. A failure in one is logged,
						// and the loop goes on to the next.
						BroadcastReceiver broadcastReceiver = (BroadcastReceiver) Class.forName(
								resolveInfo.activityInfo.name).newInstance();
						broadcastReceiver.onReceive(context, intent);
					} catch (Throwable t) {
						Log.e(TAG, "error in BroadcastReceiver " + resolveInfo.activityInfo.name, t);
					}
				}
			}
		}
	}

	/**
	 * Check broadcast option in AndroidManifest.xml <meta-data android:name="broadcast" android:value="true" /> if this
	 * is defined that means that this receiver will re-broadcast intent to other receivers. If this will not be defined
	 * then some other receiver will be notified.
	 * 
	 */
	private boolean getBroadcastConfiguration(Context context) {
		boolean broadcastRebroadcast = true;
		try {
			ActivityInfo ai = context.getPackageManager().getReceiverInfo(
					new ComponentName(context, TrackingReceiver.class),
					PackageManager.GET_META_DATA);
			// getBoolean returns false when the key is absent, so a meta-data bundle without the
			// entry turns rebroadcasting off. The default true applies only when the lookup
			// throws, for example when there is no meta-data at all.
			broadcastRebroadcast = ai.metaData.getBoolean(CONF_BROADCAST);
		} catch (Exception e) {
			Log.i(TAG, "Using DEFAULT: broadcast=true");
		}
		return broadcastRebroadcast;
	}
}
