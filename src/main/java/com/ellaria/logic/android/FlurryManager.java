/*
 * Forwards the analytics interface's event and error calls straight to the static FlurryAgent
 * methods, keeping no state; AndroidLauncher installs an instance each time its activity starts.
 */
package com.ellaria.logic.android;

import com.ellaria.analytics.FlurryInterface;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryManager implements FlurryInterface {

  @Override
  public void logEvent(String event) {
    FlurryAgent.logEvent(event);
  }

  @Override
  public void logEvent(String event, Map<String, String> parameters) {
    FlurryAgent.logEvent(event, parameters);
  }

  @Override
  public void logError(String errorId, String message, String errorClass) {
    FlurryAgent.onError(errorId, message, errorClass);
  }

}
