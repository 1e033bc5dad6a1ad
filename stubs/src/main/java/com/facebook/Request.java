/*
 * Stand-in for the Facebook SDK 3 Request: the "me" request answers the open session's stand-in
 * user on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * No network request is made, unlike the SDK, which fetches the user from the Graph API.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				if (session != null && session.isOpened()) {
					final String id = session.getUserId();
					user = new GraphUser() {
						@Override
						public String getId() {
							return id;
						}
					};
				}
				callback.onCompleted(user, new Response());
			}
		});
	}
}
