// Stand-in for the video SDK's logger, which no registry serves: hands on to android.util.Log.
package com.gensee.utils;

import android.util.Log;

public class GenseeLog
{
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
