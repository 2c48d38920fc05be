package com.facebook;

// Stand-in for the Facebook SDK 3.x Graph request: the "me" request answers with the session's
// local player.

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
   * Answers each request later on the main looper; with no session the user is null.
   */
  public static void executeBatchAsync(final Request... requests) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        for (Request request : requests) {
          request.callback.onCompleted(request.session != null ? request.session.user : null,
                                       new Response());
        }
      }
    });
  }
}
