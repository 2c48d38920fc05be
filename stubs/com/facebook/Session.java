package com.facebook;

// Stand-in for the Facebook SDK 3.x session: signs in one local player at once, with no login
// screen. Name and id come from the system properties facebook.name and facebook.id. A login
// fails only when a test called setLoginError.

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Date;
import java.util.UUID;

public class Session {
  /** Sign-ins last 60 days. */
  private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

  private static Session activeSession;
  private static volatile FacebookException loginError;

  final GraphUser user;
  private final String accessToken;
  private final Date expirationDate;

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  private Session() {
    user = new GraphUser(System.getProperty("facebook.id", "1000"),
                         System.getProperty("facebook.name", "Local Player"));
    accessToken = UUID.randomUUID().toString().replace("-", "");
    expirationDate = new Date(System.currentTimeMillis() + LIFETIME_MS);
  }

  /**
   * Test hook: later logins fail with this error (a FacebookOperationCanceledException when the
   * player cancels), or succeed again with null.
   */
  public static void setLoginError(FacebookException error) {
    loginError = error;
  }

  /**
   * Signs the local player in as the new active session. The callback gets OPENED (or
   * CLOSED_LOGIN_FAILED with the test's error) later on the main looper, as the SDK's would.
   */
  public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                          final StatusCallback callback) {
    final Session session = new Session();
    final FacebookException error = loginError;
    activeSession = session;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.call(session, error == null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED,
                      error);
      }
    });
    return session;
  }

  public static Session getActiveSession() {
    return activeSession;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public Date getExpirationDate() {
    return expirationDate;
  }

  /**
   * Signing in opens no login activity here, so no activity result is the session's own.
   */
  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    return false;
  }
}
