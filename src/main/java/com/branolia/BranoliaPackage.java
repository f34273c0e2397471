/*
 * Supplies React Native with the app's native modules and view managers. MainActivity lists it
 * after MainReactPackage, and the bridge calls each create method with the application context.
 * Every call constructs new instances, and the package declares no JavaScript modules.
 */
package com.branolia;

import com.branolia.modules.services.PreferencesService;
import com.branolia.modules.toast.ToastModule;
import com.branolia.modules.widgets.PopupMenu;
import com.branolia.modules.widgets.TextInputWidget;
import com.branolia.utils.KeyboardUtils;
import com.branolia.utils.ScreenHelper;
import com.branolia.views.ScrollableTextView.ScrollableTextViewManager;
import com.branolia.views.editor.LonelyEditorManager;
import com.branolia.views.voice.STTViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own package: its native modules and view managers for React Native.
 */
public class BranoliaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it. Each of the six
        // modules receives the context when it is constructed.
        return Arrays.<NativeModule>asList(
                new PreferencesService(reactContext),
                new ToastModule(reactContext),
                new PopupMenu(reactContext),
                new TextInputWidget(reactContext),
                new KeyboardUtils(reactContext),
                new ScreenHelper(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The three view managers take no context and are built fresh on each call, like the
        // modules.
        return Arrays.<ViewManager>asList(
                new ScrollableTextViewManager(),
                new LonelyEditorManager(),
                new STTViewManager());
    }
}
