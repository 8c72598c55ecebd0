package com.mobvista.msdk.base.utils;

import android.util.Log;

// Stand-in for the Mobvista ad SDK's log utility: the members its multipart body calls, written to the log.
public final class e {
  public static void b(String tag, String msg, Throwable tr) {
    Log.w(tag, msg, tr);
  }

  public static void c(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
  }

  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }
}
