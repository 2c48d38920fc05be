package com.ellaria.standin;

// Stand-in for the Facebook sign-in on the desktop, which has no Facebook SDK: signs in one local
// player at once, named by the system properties facebook.name and facebook.id as the SDK
// stand-in under com.facebook does on Android. An invite is never sent.

import com.ellaria.social.FacebookFriendsInviteCallback;
import com.ellaria.social.FacebookGetUserInfoCallback;
import com.ellaria.social.FacebookInterface;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

public class LocalFacebook implements FacebookInterface {
  @Override
  public boolean getUserInfo(FacebookGetUserInfoCallback callback, boolean notifyOnFailure) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    callback.callback(true, System.getProperty("facebook.name", "Local Player"), System.getProperty("facebook.id", "1000"),
                      UUID.randomUUID().toString().replace("-", ""),
                      format.format(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
    return true;
  }

  @Override
  public void inviteFriends(FacebookFriendsInviteCallback callback) {
    callback.callback(false);
  }
}
