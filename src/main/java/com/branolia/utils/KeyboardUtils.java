/*
 * Exposes to React Native JavaScript a module named KeyboardUtils that reads and rewrites the
 * soft-input mode of the window owned by the static MainActivity.instance, which must be set
 * before any method here is called. Reads happen on the calling bridge thread. hideKeyboard and
 * setInputState post their window writes to the UI thread with runOnUiThread. The inputMode field
 * carries the state from setInputState into the Runnable it posts.
 */
package com.branolia.utils;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.branolia.MainActivity;

public class KeyboardUtils extends ReactContextBaseJavaModule {

    private static final String TAG = "KeyboardUtils";
    
    private static final String ModuleName = "KeyboardUtils";
    private Context context;
    /**
     * Last state passed to setInputState; it starts as SOFT_INPUT_STATE_UNCHANGED and is read by
     * the posted Runnable.
     */
    private int inputMode; // WindowManager.LayoutParams.SOFT_INPUT_STATE_* value

    public KeyboardUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        this.inputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
    }

    @Override
    public String getName() {
        return ModuleName;
    }

    /**
     * Plain Java overload used by the bridge method below. It returns true when the state bits
     * hold 4 (STATE_VISIBLE) or 5 (STATE_ALWAYS_VISIBLE), because both share that bit while 1, 2
     * and 3 do not. It reads the requested mode, not what is on screen.
     */
    public Boolean getKeyboardVisibility() {
        WindowManager.LayoutParams attrs = MainActivity.instance.getWindow().getAttributes();
        Log.i(TAG, "LayoutParams:" + attrs.softInputMode);
        return (attrs.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) != 0;
    }

    @ReactMethod
    public void getKeyboardVisibility(Promise promise) {
        // Any exception, such as a null MainActivity.instance, rejects the promise with its
        // message instead of reaching the bridge.
        try {
            Boolean visibility = getKeyboardVisibility();
            Log.i(TAG, "Keyboard visibility:" + visibility);

            InputMethodManager mInputMethodManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            Boolean active = mInputMethodManager.isActive();
            Log.i(TAG, "Keyboard active:" + active);

            // Only the visibility flag is sent back, as {visibility: boolean}.
            WritableMap keyboardMap = Arguments.createMap();
            keyboardMap.putBoolean("visibility", visibility);
            promise.resolve(keyboardMap);
        } catch (Exception e) {
            promise.reject(e.getMessage());
        }
    }

    @ReactMethod()
    public void hideKeyboard() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attrs = MainActivity.instance.getWindow().getAttributes();
                // Keeps the adjust bits and clears only the state bits. For example, 0x14
                // (ADJUST_RESIZE with STATE_VISIBLE) becomes 0x10 and is then written as 0x12 with
                // STATE_HIDDEN.
                int adjust = attrs.softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
                // This is an exact match, so STATE_ALWAYS_VISIBLE and every other state are left
                // unchanged.
                if ((attrs.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE) == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                    MainActivity.instance.getWindow().setSoftInputMode(adjust | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    attrs.softInputMode = adjust | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
                }
            }
        });
    }

    @ReactMethod
    public void setInputState(int state) {
        // Stored before posting, and the Runnable reads the field when it runs. If a second call
        // lands before the first run, both runs apply the newer value.
        this.inputMode = state;
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attrs = MainActivity.instance.getWindow().getAttributes();
                // The whole mode is replaced, adjust bits included, by the raw integer from
                // JavaScript.
                MainActivity.instance.getWindow().setSoftInputMode(inputMode);
                attrs.softInputMode = inputMode;
                Log.i(TAG, "softInputMode:" + inputMode);
            }
        });
    }

    @ReactMethod
    public void testInputState() {
        // Logs the current mode on the calling thread; nothing is returned to JavaScript.
        WindowManager.LayoutParams attrs = MainActivity.instance.getWindow().getAttributes();
        Log.i(TAG, "softInputMode:" + attrs.softInputMode);
    }
}
