/*
 * Starts MainActivity through ReactHost and checks what it exposes: the running instance it
 * records, the JS names of the native modules and view managers that BranoliaPackage creates, in
 * their order, and whether LogUtils.APP_DBG follows the application's debuggable flag.
 */
package com.branolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.branolia.utils.LogUtils;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends ReactHost {

    @Test
    public void startsAndHandsOutTheModulesAndViews() {
        assertSame(activity, MainActivity.instance);

        List<String> modules = new ArrayList<String>();
        List<String> views = new ArrayList<String>();
        // Only BranoliaPackage is asked for modules and views, so React Native's own packages,
        // whose classes need libraries absent on the JVM, are not created in this test.
        for (ReactPackage p : activity.getPackages()) {
            if (p instanceof BranoliaPackage) {
                for (NativeModule m : p.createNativeModules(context)) {
                    modules.add(m.getName());
                }
                for (ViewManager v : p.createViewManagers(context)) {
                    views.add(v.getName());
                }
            }
        }
        // The lists are compared in order, so adding or reordering a module or view in
        // BranoliaPackage changes what this test expects.
        assertEquals(Arrays.asList("PreferencesService", "Toast", "PopupMenu", "TextInputWidget",
                "KeyboardUtils", "ScreenHelper"), modules);
        assertEquals(Arrays.asList("ScrollableTextView", "LonelyEditView", "STTView"), views);

        assertFalse(LogUtils.APP_DBG);
        // The debuggable flag is set on the application info and a fresh MainActivity is set up
        // after it; APP_DBG is expected to be false before that startup and true after it.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(LogUtils.APP_DBG); // a debuggable build logs
    }
}
