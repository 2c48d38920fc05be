package com.facebook.widget;

// Stand-in for the Facebook SDK 3.x web dialog (app requests): shows nothing and answers "not
// sent" (values without "request"), unless a test called setSendInvites(true).

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {
  private static volatile boolean sendInvites = false;

  private final OnCompleteListener listener;

  public interface OnCompleteListener {
    void onComplete(Bundle values, FacebookException error);
  }

  private WebDialog(OnCompleteListener listener) {
    this.listener = listener;
  }

  /** Test hook: whether later dialogs send their invite. */
  public static void setSendInvites(boolean send) {
    sendInvites = send;
  }

  /**
   * Answers later on the main looper, as the dialog closing would.
   */
  public void show() {
    final Bundle values = new Bundle();
    if (sendInvites) {
      values.putString("request", UUID.randomUUID().toString());
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onComplete(values, null);
        }
      }
    });
  }

  public static class RequestsDialogBuilder {
    private OnCompleteListener listener;

    public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
    }

    public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
      this.listener = listener;
      return this;
    }

    public WebDialog build() {
      return new WebDialog(listener);
    }
  }
}
