package com.flurry.android;

// Stand-in for the Flurry analytics SDK: keeps every event and error it is given in memory (for
// tests to read) and writes them to the Android log. Nothing is sent anywhere.

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
  private static final String TAG = "FlurryAgent";

  /** Names of the logged events, oldest first. */
  public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
  /** Ids of the reported errors, oldest first. */
  public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

  private FlurryAgent() {
  }

  public static void onStartSession(Context context, String apiKey) {
    Log.i(TAG, "session started, key " + apiKey);
  }

  public static void onEndSession(Context context) {
    Log.i(TAG, "session ended");
  }

  public static void logEvent(String event) {
    events.add(event);
    Log.i(TAG, "event " + event);
  }

  public static void logEvent(String event, Map<String, String> parameters) {
    events.add(event);
    Log.i(TAG, "event " + event + " " + parameters);
  }

  public static void onError(String errorId, String message, String errorClass) {
    errors.add(errorId);
    Log.i(TAG, "error " + errorId + ": " + message + " (" + errorClass + ")");
  }
}
