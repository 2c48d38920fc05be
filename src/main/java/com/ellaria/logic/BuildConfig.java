package com.ellaria.logic;

public final class BuildConfig {
  // The pieces of the Google billing public key, joined after Util.decrypt. No key is shipped.
  public static final String[] ENCRYPTED_GOOGLE_IAP_KEY = {};
}
