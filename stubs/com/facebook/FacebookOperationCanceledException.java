package com.facebook;

// Stand-in for the Facebook SDK 3.x error for an operation the player cancelled.

public class FacebookOperationCanceledException extends FacebookException {
}
