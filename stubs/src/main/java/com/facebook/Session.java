/*
 * Stand-in for the Facebook SDK 3 Session (sign-in is not rebuilt here). A session opens at once
 * as one stand-in user, whose id the system property "stub.facebook.user" sets.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.state = SessionState.OPENED;
		if (callback != null) {
			callback.call(session, session.state, null);
		}
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/**
	 * No login activity runs here, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	String getUserId() {
		return System.getProperty("stub.facebook.user", "100001");
	}
}
