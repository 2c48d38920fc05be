/*
 * Receives the outcome of a friends invite request as a success flag only.
 */
package com.ellaria.social;

public interface FacebookFriendsInviteCallback {
  public void callback(boolean success);
}
