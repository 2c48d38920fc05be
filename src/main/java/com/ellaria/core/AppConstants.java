/*
 * App-wide settings held in mutable static fields whose defaults the app may overwrite at startup,
 * plus helpers that derive store and download addresses from BUILD_TARGET and APP_VERSION. The
 * constructor switches I18NBundle to simple formatting for all bundles, so creating an instance
 * has a global effect.
 */
package com.ellaria.core;

import com.badlogic.gdx.utils.I18NBundle;

public class AppConstants
{
    // defaults which can be replaced by the app at startup
    public static boolean ATTEMPT_DATA_IMPORT = false;
    public static boolean DEBUG = false;
    public static BuildTarget BUILD_TARGET = BuildTarget.OEM;
    public static int INITIAL_PUZZLE_PACK = 1;
    public static String APP_NAME= "MyAppName";
    public static String APP_VERSION = "0.0";
    public static String[] ENCRYPTED_GOOGLE_IAP_KEY = {};
    public static String FLURRY_ID = "";
    public static String ENCRYPTED_REMOTE_DATA_PASSWORD = "slnzkklcchmHaOQXAUUIAlYJlbTLDNadbBAESqEQ";
    public static String FACEBOOK_INVITE_MESSAGE = "";
    public static String PARSE_APP_ID = "";
    public static String PARSE_REST_ID = "";
    public static boolean USE_CLOUD = false;

    public AppConstants()
    {
        I18NBundle.setSimpleFormatter(true);// don't use locale-specific number formatting
    }

    public static String Remote_Download_Url(final String filename)
    {
        // The base comes from the logic.packsUrl system property or a built-in default, followed
        // by the lower-cased target, the file name and a version query. For example, target
        // GOOGLE, file pack1.zip and version 1.2 give base + google/pack1.zip?v=1.2.
        return System.getProperty("logic.packsUrl", "http://packs.puzzlevendor.example/1/com.example.logicpuzzles/") + BUILD_TARGET.toString().toLowerCase() + "/" + filename + "?v=" + APP_VERSION;
    }

    public static String App_Store_Url()
    {
        String s = "";
        // Only AMAZON, GOOGLE and IOS map to a store link; BN, SAMSUNG and the default OEM return
        // an empty string.
        switch (BUILD_TARGET)
        {
            case AMAZON:
                s = "amzn://apps/android?p=com.example.logicpuzzles";
                break;
            case GOOGLE:
                s = "market://details?id=com.example.logicpuzzles&referrer=utm_source%3Dappupdate";
                break;
            case IOS:
                s = "itms-apps://itunes.apple.com/app/idYOUR_APP_ID";
                break;
        }

        return s;
    }
}
