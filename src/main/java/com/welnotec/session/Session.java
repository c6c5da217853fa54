/*
 * Keeps the account token, client token and the account's id, nick, password and gender both in
 * memory and in a private SharedPreferences file, behind a singleton that is created on first use.
 * Every setter writes the fields and commits the preferences, so the constructor can read the same
 * values back after a restart. Changes to the account token go through refresh, which tells the
 * registered SessionObserver instances about login and logout transitions. The client token never
 * affects that status.
 */
package com.welnotec.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MyApp;
import com.welnotec.models.Gender;
import com.welnotec.models.Token;
import com.welnotec.utils.Settings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class for Tokens storage
 */
public class Session {
	private static final String PREF_NAME = "session";

	private static final String PREF_ACCOUNT_TOKEN = "token_account";
	private static final String PREF_CLIENT_TOKEN = "token_client";
	private static final String PREF_ACCOUNT_ID = "account_id";
	private static final String PREF_USER_NICK = "user_nick";
	private static final String PREF_USER_PASSWORD = "user_password";
	private static final String PREF_USER_GENDER = "user_gender";
	private static final String TAG = "Session";

	private final Context context;
	private SharedPreferences preferences;
	private Token accountToken = null;
	private Token clientToken = null;
	private List<SessionObserver> observers = new ArrayList<>();
	/**
	 * Null until the constructor's refresh runs. After that it holds the last status reported to
	 * observers, so refresh can detect changes.
	 */
	private Boolean loggedStatus;

	private int userId;
	private String userNick, userPassword;
	private Gender gender;

	private Session(final Context context) {
		this.context = context;

		{
			preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// A missing key yields the string "null", which Gson parses to a null Token, so an
			// absent token comes back as null.
			accountToken = new Gson().fromJson(preferences.getString(PREF_ACCOUNT_TOKEN, "null"), Token.class);
			clientToken = new Gson().fromJson(preferences.getString(PREF_CLIENT_TOKEN, "null"),	Token.class);
			userId = preferences.getInt(PREF_ACCOUNT_ID, 0);
			userNick = preferences.getString(PREF_USER_NICK, null);
			userPassword = preferences.getString(PREF_USER_PASSWORD, null);
			gender = Gender.getGenderByName(preferences.getString(PREF_USER_GENDER, null));

			/* Drop the stored account if any of its credentials is missing */
			if(userNick == null || userPassword == null || userId == 0) {
				accountToken = null;
				userNick = null;
				userPassword = null;
				userId = 0;
			}

			// A token is kept only if both its access and refresh values are present. Otherwise it
			// is dropped in memory, and for the account token this makes the first refresh report
			// logged out.
			if(accountToken != null && (accountToken.refreshToken == null || accountToken.accessToken == null)) {
				accountToken = null;
				Crashlytics.log(Log.INFO, TAG, "Cleared account token because one of token value was null");
			}

			if(clientToken != null && (clientToken.refreshToken == null || clientToken.accessToken == null)) {
				clientToken = null;
				Crashlytics.log(Log.INFO, TAG, "Cleared client token because one of token value was null");
			}

			Crashlytics.setUserIdentifier(String.valueOf(userId));
			Crashlytics.setUserName(userNick);

			// Sets loggedStatus from the restored account token. No observer is registered yet, so
			// nobody is notified, but notifyObserver relies on loggedStatus being non-null from
			// here on.
			refresh();
		}
	}

	private static Session instance;

	public static Session getInstance() {
		if(instance == null) {
			instance = new Session(MyApp.getInstance().getApplicationContext());
		}

		return instance;
	}

	/**
	 * Full login that replaces all account data at once. gender must not be null, because its
	 * name() is stored. refresh runs before Settings is marked logged in, so observers get onLogin
	 * first.
	 */
	public void setAccountToken(Token accountToken, int userId, String userNick, String userPassword, Gender gender) {
		this.accountToken = accountToken;
		this.userId = userId;
		this.userNick = userNick;
		this.userPassword = userPassword;
		this.gender = gender;

		Crashlytics.setUserIdentifier(String.valueOf(userId));
		Crashlytics.setUserName(userNick);

		{
			Editor e = preferences.edit();
			e.putString(PREF_ACCOUNT_TOKEN, new Gson().toJson(accountToken));
			e.putInt(PREF_ACCOUNT_ID, userId);
			e.putString(PREF_USER_NICK, userNick);
			e.putString(PREF_USER_PASSWORD, userPassword);
			e.putString(PREF_USER_GENDER, gender.name());
			e.commit();
		}

		refresh();
		Settings.getInstance(context).setIsLogged(true);
	}

	/**
	 * Replaces only the token and keeps the id, nick, password and gender. null is rejected here;
	 * removeAccountToken is the call that ends the session.
	 */
	public void setAccountToken(Token accountToken) {
		if(accountToken == null) throw new RuntimeException("accountToken must be not null");
		this.accountToken = accountToken;
		{
			Editor e = preferences.edit();
			e.putString(PREF_ACCOUNT_TOKEN, new Gson().toJson(accountToken));
			e.commit();
		}

		refresh();
	}

	/**
	 * There is no refresh here, because the client token plays no part in the logged status.
	 * Passing null stores JSON null, which reads back as null.
	 */
	public void setClientToken(Token clientToken) {
		this.clientToken = clientToken;
		{
			Editor e = preferences.edit();
			e.putString(PREF_CLIENT_TOKEN, new Gson().toJson(clientToken));
			e.commit();
		}
	}

	public Token getAccountToken() {
		return accountToken;
	}

	public Token getClientToken() {
		return clientToken;
	}

	/**
	 * Removes the token, id, nick and password keys and clears the crash-report user. Through
	 * refresh it sends onLogout if the session was logged in.
	 */
	public void removeAccountToken() {
		this.accountToken = null;
		{
			preferences.edit().remove(PREF_ACCOUNT_TOKEN).remove(PREF_ACCOUNT_ID).remove(PREF_USER_NICK).remove(PREF_USER_PASSWORD).commit();
			Crashlytics.setUserName(null);
			Crashlytics.setUserIdentifier(null);
		}

		refresh();
	}

	public void removeClientToken() {
		this.clientToken = null;
		preferences.edit().remove(PREF_CLIENT_TOKEN).commit();
	}

	/**
	 * Observers hear only about changes. Example: while logged in, setAccountToken(Token) with a
	 * renewed token leaves the status true, so nobody is called. A later removeAccountToken flips
	 * it to false, and each observer gets onLogout.
	 */
	public void refresh() {
		boolean newLoggedStatus = accountToken != null;
		// The != compares Boolean references. It works because Boolean.valueOf and the autoboxing
		// below both yield the cached TRUE and FALSE objects, and a null loggedStatus always
		// counts as a change.
		if(Boolean.valueOf(newLoggedStatus) != loggedStatus) {
			if(loggedStatus = newLoggedStatus) {
				for (final SessionObserver observer : observers) observer.onLogin();
			} else {
				for (final SessionObserver observer : observers) observer.onLogout();
			}
		}
	}

	private void notifyObserver(SessionObserver observer) {
		if(loggedStatus) {
			observer.onLogin();
		} else {
			observer.onLogout();
		}
	}

	/**
	 * The list allows duplicates, so an observer added twice is notified twice. With
	 * notifyAfterAdd, the new observer at once gets the callback that matches the current status.
	 */
	public void addSessionObserver(final SessionObserver observer, boolean notifyAfterAdd) {
		observers.add(observer);
		if(notifyAfterAdd) notifyObserver(observer);
	}

	public void removeSessionObserver(final SessionObserver observer) {
		observers.remove(observer);
	}

	public int getUserId() {
		return userId;
	}

	public String getUserNick() {
		return userNick;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public Gender getGender() {
		return gender;
	}
}
