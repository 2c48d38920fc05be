package com.facebook;

// Stand-in for the Facebook SDK 3.x Graph response; callers read nothing from it.

public class Response {
}
