package com.facebook;

// Stand-in for the Facebook SDK 3.x session states: the stand-in session is opened, or its login
// fails when a test asked for that.

public enum SessionState {
  OPENED, CLOSED_LOGIN_FAILED;

  public boolean isClosed() {
    return this == CLOSED_LOGIN_FAILED;
  }
}
