/*
 * Exposes Android toast messages to React Native JavaScript as the module "Toast", exporting SHORT
 * and LONG duration constants for callers to pass back in as the duration argument. Each show
 * method builds and shows its toast on the UI thread. They differ only in placement: the platform
 * default, centered, or offset from the top and/or left edge.
 */
package com.branolia.modules.toast;

import android.view.Gravity;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.MapBuilder;

import java.util.Map;

public class ToastModule extends ReactContextBaseJavaModule {

    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    public ToastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Toast";
    }
    @Override
    public Map<String, Object> getConstants() {
        // The values are Android's own duration constants, so JavaScript code that passes
        // Toast.SHORT or Toast.LONG hands makeText a value it accepts.
        final Map<String, Object> constants = MapBuilder.newHashMap();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @ReactMethod
    public void showDefault(final String message, final int duration) {
        // Bridge calls arrive off the main thread, but a toast must be created and shown on the UI
        // thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              Toast toast = Toast.makeText(getReactApplicationContext(),message,duration);
              toast.show();
          }
        });
    }

    @ReactMethod
    public void showCenter(final String message, final int duration) {
        UiThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast toast = Toast.makeText(getReactApplicationContext(),message,duration);
            // Zero offsets keep it exactly centered.
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
          }
        });
    }

    @ReactMethod
    public void show(final String message, final int duration,final int x,final int y) {
        UiThreadUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              Toast toast = Toast.makeText(getReactApplicationContext(),message,duration);
              // Only positive offsets count. For example, x=10, y=0 anchors to the left edge at 10
              // pixels with default vertical placement. If both are zero or negative, the default
              // gravity stays.
              if(x>0&&y>0){
                  toast.setGravity(Gravity.TOP|Gravity.LEFT,x,y);
              }
              else if(x>0){
                  toast.setGravity(Gravity.LEFT,x,0);
              }
              else if(y>0){
                  toast.setGravity(Gravity.TOP,0,y);
              }
              toast.show();
          }
        });
    }
}
