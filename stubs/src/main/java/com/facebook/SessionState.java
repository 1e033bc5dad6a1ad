/*
 * Stand-in for the Facebook SDK 3 SessionState (see Session).
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED
}
