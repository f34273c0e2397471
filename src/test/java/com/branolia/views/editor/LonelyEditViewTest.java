/*
 * Drives a LonelyEditView through its manager and checks the editing commands, the text
 * statistics, find with wrap-around, scrolling and flinging, typesetting, key handling, soft
 * input, theming and keyboard show and hide events. Each test starts from a fresh editor that is
 * added to the activity at 300 by 200 pixels. State is read straight from the inner EditText,
 * while events reach the test through the host's event list. Typesetting results come back on
 * another thread, so those tests wait for the event and then idle the main looper before they read
 * the text.
 */
package com.branolia.views.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.branolia.R;
import com.branolia.ReactHost;
import com.facebook.react.uimanager.PixelUtil;

import org.junit.Before;
import org.junit.Test;

public class LonelyEditViewTest extends ReactHost {
    /**
     * Two full-width spaces, the indent that the editor puts at the start of a paragraph.
     */
    private static final String INDENT = "　　";

    private LonelyEditorManager manager;
    private LonelyEditView view;
    private EditText edit;

    @Before
    public void createEditor() {
        manager = manager("LonelyEditView");
        view = manager.createView(themed, null);
        // Adding the view to the activity gives it a window, which the focus, soft input and
        // keyboard checks rely on.
        activity.addContentView(view, new ViewGroup.LayoutParams(300, 200));
        edit = (EditText) ((ViewGroup) view.findViewById(R.id.edit_layout)).getChildAt(0);
    }

    private InputMethodManager imm() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private String text() {
        return edit.getText().toString();
    }

    @Test
    public void editsAndTellsTheTextAndItsStatistics() throws Exception {
        command(manager, view, "setText", "ab 12");
        assertEquals("ab 12", lastEvent("onTextChanged").data.getString("text"));
        command(manager, view, "append", "\n中文　x");
        JsMap stats = awaitEvent("onStatisticChanged").data;
        assertEquals(2, stats.getInt("words"));
        assertEquals(1, stats.getInt("numbers"));
        assertEquals(2, stats.getInt("chars"));
        assertEquals(1, stats.getInt("fullWidthSpaces"));
        assertEquals(1, stats.getInt("halfWidthSpaces"));
        assertEquals(2, stats.getInt("paragraphs"));

        // Backspace with the cursor at the start has nothing before it to delete, so the text
        // stays the same.
        command(manager, view, "focusStart");
        command(manager, view, "backspace");
        assertEquals("ab 12\n中文　x", text());
        // After the pair of quotes is inserted, the cursor sits at 1, between them.
        command(manager, view, "insert", "“”");
        assertEquals(1, edit.getSelectionStart());
        command(manager, view, "focusEnd");
        // With the cursor at the end, backspace removes the trailing x.
        command(manager, view, "backspace");
        assertEquals("“”ab 12\n中文　", text());

        // While indent is on, enter adds a newline and then INDENT, and clear leaves INDENT in
        // place of an empty text.
        props(manager, view, "indent", true);
        command(manager, view, "enter");
        assertEquals("“”ab 12\n中文　\n" + INDENT, text());
        command(manager, view, "clear");
        assertEquals(INDENT, text());
        props(manager, view, "indent", false);
        // With indent off, clear empties the text and enter gives a bare newline.
        command(manager, view, "clear");
        command(manager, view, "enter");
        assertEquals("\n", text());
    }

    @Test
    public void findsForwardAndBackWrappingAround() {
        command(manager, view, "setText", "one two one two");
        // Trace in "one two one two": from 5, a forward find for one selects 8 to 11. A second
        // forward find finds nothing after it and wraps to 0.
        command(manager, view, "setSelection", 5, 5);
        command(manager, view, "find", "one", false);
        assertEquals(8, edit.getSelectionStart());
        JsMap selection = lastEvent("onSelectionChanged").data;
        assertEquals(8, selection.getInt("start"));
        assertEquals(11, selection.getInt("end"));
        command(manager, view, "find", "one", false);
        assertEquals(0, edit.getSelectionStart());
        // A true flag searches backward. From 0 there is no two before the cursor, so the search
        // wraps to the last one at 12 and then moves back to 4.
        command(manager, view, "find", "two", true);
        assertEquals(12, edit.getSelectionStart());
        command(manager, view, "find", "two", true);
        assertEquals(4, edit.getSelectionStart());

        command(manager, view, "focus");
        assertTrue(edit.isFocused());
        // Soft input is enabled after focus so that the keyboard shows, and blur hides it again.
        command(manager, view, "enableSoftInput");
        assertTrue(shadowOf(imm()).isSoftInputVisible());
        command(manager, view, "blur");
        assertFalse(shadowOf(imm()).isSoftInputVisible());
    }

    @Test
    public void scrollsToALineAndToTheCursor() throws Exception {
        StringBuilder lines = new StringBuilder("line 0");
        for (int i = 1; i < 100; i++) {
            lines.append("\nline ").append(i);
        }
        command(manager, view, "setText", lines.toString());
        // The measure and layout give the EditText real line heights, without which scrolling
        // would have nothing to move.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 200);

        command(manager, view, "scrollToLine", 80);
        int line80 = edit.getScrollY();
        assertTrue(line80 > 0);
        command(manager, view, "scrollToLine", 0);
        assertEquals(0, edit.getScrollY());
        command(manager, view, "setSelection", lines.indexOf("line 80") + 3, lines.indexOf("line 80") + 3);
        edit.scrollTo(0, 0);
        command(manager, view, "scrollToCursor");
        assertEquals(line80, edit.getScrollY());
        // scrollTo moves the outer view and not the EditText, so its scrollY is read from view.
        command(manager, view, "scrollTo", 0, 40);
        assertEquals(40, view.getScrollY());

        edit.scrollTo(0, 0); // a fling scrolls the text on the UI thread, step by step
        long t = SystemClock.uptimeMillis();
        // An upward swipe from y 150 to y 50 within 20 ms starts a fling.
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 50, 0));
        int flung = edit.getScrollY();
        // While the main looper is not idled the scroll stays where the touch left it, even after
        // sleeping.
        Thread.sleep(100);
        assertEquals(flung, edit.getScrollY());
        // Running the pending main-thread work lets the fling steps advance the scroll.
        idle();
        assertTrue(edit.getScrollY() > flung);
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 10, 50, 0));
    }

    @Test
    public void typesetsParagraphsOnItsOwnThread() throws Exception {
        command(manager, view, "setText", "  a b\n\n中 文 ");
        // The first flag indents paragraphs. The result drops the leading and trailing spaces, the
        // empty line and the space between 中 and 文, and it ends each paragraph with a newline.
        command(manager, view, "doTypeset", true, false);
        String formatted = INDENT + "a b\n" + INDENT + "中文\n";
        assertEquals(formatted, awaitEvent("onFormatted").data.getString("result"));
        // The result event can come before the text is set, and the text is only replaced once the
        // main looper runs.
        idle();
        assertEquals(formatted, text());
        // The old onFormatted event is cleared so that awaitEvent cannot return the first result.
        events.clear();
        // The second flag adds a line holding only INDENT after each paragraph, and with the first
        // flag false no paragraph is indented.
        command(manager, view, "doTypeset", false, true);
        assertEquals("a b\n" + INDENT + "\n中文\n" + INDENT + "\n",
                awaitEvent("onFormatted").data.getString("result"));

        StringBuilder lines = new StringBuilder();
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            lines.append("line ").append(i).append('\n');
            spaced.append("line ").append(i).append('\n').append(INDENT).append('\n');
        }
        command(manager, view, "setText", lines.toString());
        command(manager, view, "doTypeset", true, false);
        command(manager, view, "doTypeset", false, true); // asked again at once: the last asking wins, unmixed
        // The loop polls for up to about five seconds, idling each time so that a result waiting
        // for the main thread gets applied.
        for (int i = 0; i < 500 && !text().equals(spaced.toString()); i++) {
            Thread.sleep(10);
            idle();
        }
        // The expected text matches only the second asking: no paragraph indent, and a line of
        // INDENT after each line.
        assertEquals(spaced.toString(), text());
    }

    @Test
    public void enterBreaksTheLineAndOtherKeysAreTold() {
        props(manager, view, "indent", true);
        command(manager, view, "setText", "ab");
        command(manager, view, "setSelection", 1, 1);
        // A real Enter key press at offset 1 breaks "ab" and indents the new line, just as the
        // enter command does. The key code is also reported through onEnterPressed.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("a\n" + INDENT + "b", text());
        assertEquals(KeyEvent.KEYCODE_ENTER, lastEvent("onEnterPressed").data.getInt("code"));
        // Keys other than Enter are reported through onOtherKey with their code.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(KeyEvent.KEYCODE_A, lastEvent("onOtherKey").data.getInt("code"));
    }

    @Test
    public void softInputAndTheme() {
        command(manager, view, "disableSoftInput");
        assertFalse(edit.getShowSoftInputOnFocus());
        command(manager, view, "enableSoftInput");
        assertTrue(edit.getShowSoftInputOnFocus());
        // Setting the inputEnable prop to false turns off the soft input on focus, just as
        // disableSoftInput does.
        props(manager, view, "inputEnable", false);
        assertFalse(edit.getShowSoftInputOnFocus());

        props(manager, view, "background", "#000000", "foreground", "#ffffff", "textSize", 30);
        assertEquals(0xff000000, ((ColorDrawable) edit.getBackground()).getColor());
        assertEquals(0xffffffff, edit.getCurrentTextColor());
        assertEquals(Math.ceil(PixelUtil.toPixelFromSP(30)), edit.getTextSize(), 0.01);
        command(manager, view, "setTheme", "#111111", "#222222", 16);
        assertEquals(0xff111111, ((ColorDrawable) edit.getBackground()).getColor());
        assertEquals(0xff222222, edit.getCurrentTextColor());
        assertEquals(Math.ceil(PixelUtil.toPixelFromSP(16)), edit.getTextSize(), 0.01);
    }

    @Test
    public void keyboardShowAndHideReachJsWhileTheEditorIsShown() {
        View decor = activity.getWindow().getDecorView();
        int height = decor.getHeight();
        // Doubling the decor height and dispatching a global layout is what the editor reports as
        // the keyboard showing.
        decor.layout(0, 0, decor.getWidth(), height * 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        JsMap shown = lastEvent("onKeyboardShow").data;
        // The height is converted back from pixels with the scale of 128 sp and rounded up. For
        // example, at 2 pixels per sp a 400 pixel rise gives 200.
        assertEquals((int) Math.ceil(height * 128.0f / PixelUtil.toPixelFromSP(128)), shown.getInt("keyboardHeight"));

        decor.layout(0, 0, decor.getWidth(), height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("keyboardHide", lastEvent("onKeyboardHide").data.getString("type"));

        // After the view is dropped, the same layout change must no longer send an event, so its
        // layout listener is expected to be gone.
        manager.onDropViewInstance(view);
        events.clear();
        decor.layout(0, 0, decor.getWidth(), height * 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNull(lastEvent("onKeyboardShow"));
    }
}
