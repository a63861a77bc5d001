/*
 * Logs errors under one fixed tag, prefixing the caller's tag.
 */
package com.belralio.mechatlibrary.utils;

import android.util.Log;

public class LogE {
    public static void e(String TAG,String msg){
        Log.e("MC SDK",TAG+" "+msg);
    }
}
