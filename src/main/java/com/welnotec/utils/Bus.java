/*
 * Otto bus bound to the main thread whose post can be called from any thread: posts from other
 * threads go to a Handler and are replayed on the main thread. getInstance returns null until init
 * runs.
 */
package com.welnotec.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.squareup.otto.ThreadEnforcer;

public class Bus extends com.squareup.otto.Bus {
	private static Bus instance;

	private Bus() { super(ThreadEnforcer.MAIN, "main"); }

	public static Bus getInstance() {
		return instance;
	}

	public static void init() {
		if(!(Looper.getMainLooper().equals(Looper.myLooper()))) throw new IllegalArgumentException("Must be called from main thread");
		instance = new Bus();
	}

	/**
	 * This Handler takes the looper of the thread that constructs the Bus, which init requires to
	 * be the main thread.
	 */
	public final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			post(msg.obj);
			return true;
		}
	});

	@Override
	public void post(Object event) {
		if(Looper.getMainLooper().equals(Looper.myLooper())) {
			super.post(event);
		} else {
			handler.obtainMessage(0, event).sendToTarget();
		}
	}
}
