/*
 * Lets JavaScript query and toggle fullscreen on the window of MainActivity.instance and read a
 * cached usable height. isFullScreen reads FLAG_FULLSCREEN on the bridge thread. switchFullScreen
 * posts the shared updateThread Runnable to the UI thread, which flips that flag based on its
 * current value.
 */
package com.branolia.utils;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.branolia.MainActivity;

public class ScreenHelper extends ReactContextBaseJavaModule {
    private static final String TAG = "ScreenHelper";
    private static final String ModuleName = "ScreenHelper";

    /**
     * Shared static value. It stays 0 until other code assigns it, and getUsableScreenHight
     * reports whatever it holds at call time.
     */
    public static int usableHeight = 0;

    private Context context;

    public ScreenHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return ModuleName;
    }

    @ReactMethod
    public void getUsableScreenHight(Promise promise) {
        WritableMap eventMap = Arguments.createMap();
        // Resolves as {usableHeight: int} and never rejects.
        eventMap.putInt("usableHeight", usableHeight);
        promise.resolve(eventMap);
    }

    @ReactMethod()
    public void isFullScreen(Promise promise) {
        try {
            WindowManager.LayoutParams attrs = MainActivity.instance.getWindow().getAttributes();
            // Tests only FLAG_FULLSCREEN; FLAG_LAYOUT_NO_LIMITS is not consulted.
            Boolean state = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            Log.i(TAG, "app is fullscreen:" + state);

            WritableMap screenMap = Arguments.createMap();
            screenMap.putBoolean("fullscreen", state);
            promise.resolve(screenMap);
        } catch (Exception e) {
            // A failure, such as a null activity, rejects with the exception message.
            promise.reject(e.getMessage());
        }
    }

    // Toggles fullscreen on the UI thread
    Runnable updateThread = new Runnable() {
        @Override
        public void run() {

            WindowManager.LayoutParams attrs = MainActivity.instance.getWindow().getAttributes();
            // The branch follows the current flag, so two switchFullScreen calls in a row restore
            // the starting state.
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                // Leaving fullscreen clears FLAG_FULLSCREEN through setAttributes, then clears
                // FLAG_LAYOUT_NO_LIMITS; the else branch sets both.
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                MainActivity.instance.getWindow().setAttributes(attrs);
                MainActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                MainActivity.instance.getWindow().setAttributes(attrs);
                MainActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }
    };

    @ReactMethod
    public void switchFullScreen() {
        // The same Runnable instance is reused for every call.
        MainActivity.instance.runOnUiThread(updateThread);
    }
    
}
