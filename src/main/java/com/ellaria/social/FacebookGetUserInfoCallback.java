/*
 * Receives a user-info result: a success flag, the fbId, first and last name, and email.
 */
package com.ellaria.social;

public interface FacebookGetUserInfoCallback {
	public void callback(boolean success, String fbId, String firstName,
			String lastName, String emailAddress);
}
