package com.facebook;

// Stand-in for the Facebook SDK 3.x session states: the stand-in session is only ever opened.

public enum SessionState {
  OPENED
}
