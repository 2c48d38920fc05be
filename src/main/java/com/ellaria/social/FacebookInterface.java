/*
 * Platform hook to fetch user info and invite friends; results arrive through the callbacks.
 */
package com.ellaria.social;

public interface FacebookInterface {
  public boolean getUserInfo(FacebookGetUserInfoCallback cb, boolean requestEmail);

  public void inviteFriends(FacebookFriendsInviteCallback cb);
}
