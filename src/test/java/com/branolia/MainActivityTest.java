package com.branolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends ReactHost {

    @Test
    public void startsAndHandsOutTheModulesAndViews() {
        assertSame(activity, MainActivity.instance);

        List<String> modules = new ArrayList<String>();
        List<String> views = new ArrayList<String>();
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
        assertEquals(Arrays.asList("PreferencesService", "Toast", "PopupMenu", "TextInputWidget",
                "KeyboardUtils", "ScreenHelper"), modules);
        assertEquals(Arrays.asList("ScrollableTextView", "LonelyEditView", "STTView"), views);
    }
}
