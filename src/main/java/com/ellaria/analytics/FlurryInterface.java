/*
 * Analytics hook for logging errors and named events, optionally with string parameters.
 */
package com.ellaria.analytics;

import java.util.Map;

public interface FlurryInterface {
    public void logError(String errorId, String message, String throwable);
    public void logEvent(String eventName);
    public void logEvent(String eventName, Map<String, String> map);
}
