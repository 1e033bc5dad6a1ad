/*
 * Stand-in for the Facebook SDK 3 Response (see Request).
 */
package com.facebook;

public class Response {
}
