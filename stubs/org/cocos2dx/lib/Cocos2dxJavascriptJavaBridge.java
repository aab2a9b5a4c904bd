/*
 * Stand-in for the Cocos2d-x engine's Java-to-script bridge (the engine is not rebuilt): it logs
 * the script it is given, so a run shows what the game was told.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJS";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
