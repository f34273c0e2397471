/*
 * Drives each Branolia native module the way JS would: preferences, toasts, the popup menu, the
 * text input window, keyboard state and screen mode. Calls go through call, or through
 * callFromBridge where the module works with views and must cope with being called off the UI
 * thread. Results come back either through the recording Callback below or through an Answer
 * promise, whose JsMap value the tests read. Popups are fetched from Robolectric's record of the
 * latest popup window.
 */
package com.branolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.branolia.modules.services.PreferencesService;
import com.branolia.utils.ScreenHelper;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ModulesTest extends ReactHost {

    /**
     * One entry per callback invocation, its arguments kept as a list, so a test can compare whole
     * calls in order, including a leading null.
     */
    private final List<List<Object>> callbacks = new ArrayList<List<Object>>();
    private final Callback callback = new Callback() {
        @Override
        public void invoke(Object... args) {
            callbacks.add(Arrays.asList(args));
        }
    };

    /** The window a popup is shown in: the activity's, or none. */
    private static IBinder token(PopupWindow popup) {
        // The content's root view carries the WindowManager params it was added with, and their
        // token is the parent window's.
        return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token;
    }

    private PopupWindow latestPopup() {
        // Robolectric keeps the last PopupWindow shown in the application; it is null when none
        // was, which popupMenuRefusesOptionsWithoutItems relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void preferencesSavedComeBackWithTheDefaultsOfTheRest() throws Exception {
        // Preferences are saved three ways, through the React method, the static setter and the
        // map form, and all three must show up in one read.
        PreferencesService prefs = module("PreferencesService");
        call(prefs, "savePreference", "EXPIRES", "3600");
        PreferencesService.setPreference(context, "LOGIN_STATUS", "on_line");
        prefs.savePreferences(Collections.singletonMap("SINA_UID", "42"));

        Answer answer = new Answer();
        call(prefs, "getReactPreferences", answer);
        JsMap map = (JsMap) answer.value;
        // Fourteen keys in all: the three saved here plus defaults for the rest, which read as
        // none, as LOGIN_SRC and COMPETE_URL show.
        assertEquals(14, map.size());
        assertEquals("3600", map.getString("EXPIRES"));
        assertEquals("on_line", map.getString("LOGIN_STATUS"));
        assertEquals("42", map.getString("SINA_UID"));
        assertEquals("none", map.getString("LOGIN_SRC"));
        assertEquals("3600", PreferencesService.getPreference(context, "EXPIRES", "none"));
        assertEquals("none", prefs.getPreferences().get("COMPETE_URL"));
    }

    @Test
    public void toastsShowWithTheGravityAsked() throws Exception {
        NativeModule toast = module("Toast");
        // The module's constants give JS the Android toast lengths under SHORT and LONG.
        Map<String, Object> constants = ((com.facebook.react.bridge.BaseJavaModule) toast).getConstants();
        assertEquals(Toast.LENGTH_SHORT, constants.get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, constants.get("LONG"));

        call(toast, "showCenter", "centered", Toast.LENGTH_SHORT);
        // Idling the main looper runs whatever is queued there before the toast is read.
        idle();
        assertEquals("centered", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        call(toast, "show", "corner", Toast.LENGTH_LONG, 10, 20);
        idle();
        // With x 10 and y 20 the toast is pinned to the top left and keeps 20 as its vertical
        // offset; the next two calls show that a zero x leaves only TOP and a zero y only LEFT.
        assertEquals(Gravity.TOP | Gravity.LEFT, ShadowToast.getLatestToast().getGravity());
        assertEquals(20, ShadowToast.getLatestToast().getYOffset());
        call(toast, "show", "left", Toast.LENGTH_LONG, 10, 0);
        idle();
        assertEquals(Gravity.LEFT, ShadowToast.getLatestToast().getGravity());
        call(toast, "show", "top", Toast.LENGTH_LONG, 0, 20);
        idle();
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());

        call(toast, "showDefault", "plain", Toast.LENGTH_SHORT);
        idle();
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupMenuCallsBackWithTheClickedItemsTag() throws Exception {
        // Two items but a single tag, so the second item has none; the call runs on a thread of
        // its own and the popup must still attach to the activity's window.
        callFromBridge(module("PopupMenu"), "showPopupWindow", map("items", array("Copy", "Paste"), "tags", array("copy"),
                "font_size", 12, "window_color", "#ff0000"), 5, 5, callback);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertSame(activity.getWindow().getDecorView().getWindowToken(), token(popup));
        // A window_color of #ff0000 becomes the background's opaque red, 0xffff0000.
        assertEquals(0xffff0000, ((ColorDrawable) popup.getBackground()).getColor());
        LinearLayout items = (LinearLayout) popup.getContentView();
        assertEquals(LinearLayout.VERTICAL, items.getOrientation());
        assertEquals(3, items.getChildCount()); // two items and a separator

        // Child 2 is Paste, after the separator at 1; having no tag, it reports its text, and the
        // click closes the popup. The callback gets null, then buttonClicked, then that value.
        items.getChildAt(2).performClick();
        assertFalse(popup.isShowing());
        assertEquals(Arrays.<Object>asList(null, "buttonClicked", "Paste"), callbacks.get(0));
    }

    @Test
    public void horizontalPopupMenu() throws Exception {
        call(module("PopupMenu"), "showPopupWindow", map("items", array("Copy", "Paste"), "tags", array("copy"),
                "layout_direction", "horizontal"), 0, 0, callback);
        LinearLayout items = (LinearLayout) latestPopup().getContentView();
        assertEquals(LinearLayout.HORIZONTAL, items.getOrientation());
        // With no font_size given, items are expected at 18 pixels of text.
        assertEquals(18f, ((TextView) items.getChildAt(0)).getTextSize(), 0.1f);
        items.getChildAt(0).performClick();
        // Copy has the first tag, so its tag, not its text, comes back.
        assertEquals(Arrays.<Object>asList(null, "buttonClicked", "copy"), callbacks.get(0));
    }

    @Test
    public void popupMenuRefusesOptionsWithoutItems() throws Exception {
        NativeModule popupMenu = module("PopupMenu");
        // Each bad options object is answered with a single message through the callback and shows
        // no popup: null options, options without items, and items that is not an array.
        call(popupMenu, "showPopupWindow", null, 0, 0, callback);
        call(popupMenu, "showPopupWindow", map("tags", array("a")), 0, 0, callback);
        call(popupMenu, "showPopupWindow", map("items", "a"), 0, 0, callback);
        assertEquals(Arrays.asList(
                Arrays.<Object>asList("options must be not null"),
                Arrays.<Object>asList("options must has key 'items'."),
                Arrays.<Object>asList("'items' of options must be an Array.")), callbacks);
        assertNull(latestPopup());
    }

    @Test
    public void textInputReturnsTheTextAndPromptsWhenBlank() throws Exception {
        // getText opens a window titled with its argument; its title, field and OK button are
        // looked up by resource id in the content.
        callFromBridge(module("TextInputWidget"), "getText", "Name", callback);
        PopupWindow popup = latestPopup();
        assertSame(activity.getWindow().getDecorView().getWindowToken(), token(popup));
        ViewGroup content = (ViewGroup) popup.getContentView();
        assertEquals("Name", ((TextView) content.findViewById(R.id.titleView)).getText().toString());

        // With the field still empty, OK shows the username prompt toast, keeps the window open
        // and calls back nothing.
        content.findViewById(R.id.okButton).performClick();
        assertEquals(activity.getString(R.string.username_prompt), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        assertTrue(callbacks.isEmpty());

        ((EditText) content.findViewById(R.id.inputTextEdit)).setText("Li Bai");
        content.findViewById(R.id.okButton).performClick();
        // Once text is entered, OK calls back with it alone and closes the window.
        assertEquals(Arrays.<Object>asList("Li Bai"), callbacks.get(0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void keyboardStateFollowsTheWindow() throws Exception {
        NativeModule keyboard = module("KeyboardUtils");
        int resize = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // The visible state is combined with ADJUST_RESIZE; after idling, getKeyboardVisibility is
        // expected to report visible.
        call(keyboard, "setInputState", WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | resize);
        idle();
        Answer answer = new Answer();
        call(keyboard, "getKeyboardVisibility", answer);
        assertEquals(true, ((JsMap) answer.value).get("visibility"));

        callFromBridge(keyboard, "hideKeyboard");
        // hideKeyboard is expected to change only the state bits, so the ADJUST_RESIZE set above
        // must still be in softInputMode.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | resize,
                activity.getWindow().getAttributes().softInputMode);
        call(keyboard, "getKeyboardVisibility", answer);
        assertEquals(false, ((JsMap) answer.value).get("visibility"));

        ShadowLog.clear();
        call(keyboard, "testInputState");
        // testInputState logs the window's current softInputMode as its first line under the
        // KeyboardUtils tag.
        assertEquals("softInputMode:" + (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | resize),
                ShadowLog.getLogsForTag("KeyboardUtils").get(0).msg);
    }

    @Test
    public void screenTogglesFullScreenAndTellsTheUsableHeight() throws Exception {
        NativeModule screen = module("ScreenHelper");
        Answer answer = new Answer();
        call(screen, "isFullScreen", answer);
        assertEquals(false, ((JsMap) answer.value).get("fullscreen"));
        // switchFullScreen flips the mode; idling runs anything it queued on the UI thread before
        // isFullScreen is asked again.
        call(screen, "switchFullScreen");
        idle();
        call(screen, "isFullScreen", answer);
        assertEquals(true, ((JsMap) answer.value).get("fullscreen"));

        call(screen, "getUsableScreenHight", answer);
        // After the call the static ScreenHelper.usableHeight must be positive and equal the
        // usableHeight the promise was resolved with.
        assertTrue(ScreenHelper.usableHeight > 0);
        assertEquals(ScreenHelper.usableHeight, ((JsMap) answer.value).getInt("usableHeight"));
    }
}
