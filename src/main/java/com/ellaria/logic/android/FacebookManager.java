/*
 * Runs a Facebook login followed by either a friend-invite dialog or a current-user lookup, and
 * reports the result through the caller's callback. A request stores its callback in one of two
 * fields. A non-null field both marks a request as in progress and tells StatusChangeCallback
 * which action to run once the session opens. Every completion path, including a failed or closed
 * login, reads its field, clears it and then invokes the callback, so a new request can start from
 * within that callback.
 */
package com.ellaria.logic.android;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.ellaria.core.AppConstants;
import com.ellaria.core.DialogInfo;
import com.ellaria.logic.App;
import com.ellaria.social.FacebookFriendsInviteCallback;
import com.ellaria.social.FacebookGetUserInfoCallback;
import com.ellaria.social.FacebookInterface;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implementation of the FacebookInterface. Only one request may take place at a
 * time. Requests are initiated via calls to either
 * {@link FacebookManager#inviteFriends(FacebookFriendsInviteCallback)} or
 * {@link FacebookManager#getUserInfo(FacebookGetUserInfoCallback, boolean)} method.
 */
public class FacebookManager implements FacebookInterface {
  /**
   * Serves as the context for login and dialogs and as the source of the network check.
   */
  private IAPLauncher sourceActivity;
  private FacebookFriendsInviteCallback friendsInviteCallback = null;
  private FacebookGetUserInfoCallback getUserInfoCallback = null;

  /**
   * Constructs the manager object, specifying the source activity which is used during the Facebook permission grant process.
   */
  public FacebookManager(IAPLauncher sourceActivity) {
    this.sourceActivity = sourceActivity;
  }

  @Override
  public void inviteFriends(FacebookFriendsInviteCallback callback) {
    // A refused invite gives the caller no result, unlike getUserInfo, which returns false.
    if (okToProceed(true)) {
      friendsInviteCallback = callback;
      Session.openActiveSession(sourceActivity, true, new StatusChangeCallback());
    }
  }

  @Override
  public boolean getUserInfo(FacebookGetUserInfoCallback callback, boolean notifyOnFailure) {
    // Returns false without opening a session when a request is pending or the network is down;
    // the dialog appears only if notifyOnFailure is set.
    if (!okToProceed(notifyOnFailure)) {
      return false;
    }
    getUserInfoCallback = callback;
    Session.openActiveSession(sourceActivity, true, new StatusChangeCallback());
    return true;
  }

  private boolean okToProceed(boolean notify) {
    // A pending request is refused quietly, with no dialog whatever the value of notify.
    if (requestInProgress()) {
      return false;
    } else if (!sourceActivity.isNetworkAvailable()) {
      if (notify) {
        DialogInfo dialog = new DialogInfo(
          "I'm sorry, I cannot connect to Facebook at this time. Please try again when you have stable Internet connectivity.");
        dialog.show();
      }
      return false;
    }
    return true;
  }

  private boolean requestInProgress() {
    // Either field being set counts as busy, so invites and user lookups also block each other.
    return friendsInviteCallback != null || getUserInfoCallback != null;
  }

  private void doFriendsInvite(Session session) {
    Bundle params = new Bundle();
    params.putString("title", "Invite a Friend");
    params.putString("message", AppConstants.FACEBOOK_INVITE_MESSAGE);

    // The requests dialog is tied to the opened session, and its outcome arrives in
    // InternalFriendsInviteCallback.
    WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(sourceActivity, session, params);
    builder.setOnCompleteListener(new InternalFriendsInviteCallback());
    WebDialog dialog = builder.build();
    dialog.show();
  }

  
  private void doGetUserInfo(Session session) {
    Request request = Request.newMeRequest(session, new InternalGetUserInfoCallback());
    // Runs the me request asynchronously; the reply arrives in InternalGetUserInfoCallback.
    Request.executeBatchAsync(request);
  }
  
  private class InternalFriendsInviteCallback implements WebDialog.OnCompleteListener {
    @Override
    public void onComplete(Bundle values, FacebookException error) {
      if (friendsInviteCallback != null) {
        FacebookFriendsInviteCallback callback = friendsInviteCallback;
        friendsInviteCallback = null;
        boolean inviteSent = false;
        // A cancellation only logs, while other errors also show a dialog posted to the render
        // thread; in both cases the caller gets false.
        if (error != null) {
          if (error instanceof FacebookOperationCanceledException) {
            App.logEvent("facebookFriendInviteCancelled");
          } else {
            App.logEvent("facebookFriendInviteNetworkFailure");
            Gdx.app.postRunnable(new Runnable() {
              @Override
              public void run() {
                DialogInfo dialog = new DialogInfo("I'm sorry, there was a problem communicating with Facebook. Please try again later.");
                dialog.show();
              }
            });
          }
        } else {
          final String requestId = values.getString("request");
          // A finished dialog without a request id means nothing was sent, so it counts as
          // cancelled.
          if (requestId != null) {
            inviteSent = true;
            App.logEvent("facebookFriendInviteSent");
          } else {
            App.logEvent("facebookFriendInviteCancelled");
          }
        }
        callback.callback(inviteSent);
      }
    }
  }

  private class InternalGetUserInfoCallback implements Request.GraphUserCallback {
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCompleted(GraphUser user, Response response) {
      if (getUserInfoCallback != null) {
        FacebookGetUserInfoCallback callback = getUserInfoCallback;
        getUserInfoCallback = null;
        if (user != null) {
          String name = user.getName();
          String id = user.getId();
          // The token and its expiry come from the active session, not from the response.
          String accessToken = Session.getActiveSession().getAccessToken();
          Date time = Session.getActiveSession().getExpirationDate();
          // The expiry is formatted as ISO 8601 with milliseconds; the Z is a literal, so it is
          // accurate only because the time zone is set to UTC next.
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
          format.setTimeZone(TimeZone.getTimeZone("UTC"));
          String expiration = format.format(time);
          callback.callback(true, name, id, accessToken, expiration);
        } else {
          // A missing user reports failure with every detail null.
          callback.callback(false, null, null, null, null);
        }
      }
    }
  }

  private class StatusChangeCallback implements Session.StatusCallback {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      // This callback can run on every session state change. Work starts only once the session is
      // OPENED, and it is chosen by whichever callback field is set. A cancelled or failed login
      // ends the pending request with failure.
      if (state == SessionState.OPENED) {
        if (friendsInviteCallback != null) {
          doFriendsInvite(session);
        } else if (getUserInfoCallback != null) {
          doGetUserInfo(session);
        }
      } else if (state.isClosed() || exception != null) {
        FacebookFriendsInviteCallback inviteCallback = friendsInviteCallback;
        FacebookGetUserInfoCallback userInfoCallback = getUserInfoCallback;
        friendsInviteCallback = null;
        getUserInfoCallback = null;
        // Invite is checked first, though okToProceed lets only one field be set at a time.
        if (inviteCallback != null) {
          inviteCallback.callback(false);
        } else if (userInfoCallback != null) {
          userInfoCallback.callback(false, null, null, null, null);
        }
      }
    }
  }
}
