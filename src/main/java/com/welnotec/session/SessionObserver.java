/*
 * Callbacks that Session fires when its account token appears or disappears.
 */
package com.welnotec.session;

public interface SessionObserver {
	public void onLogin();
	public void onLogout();
}
