/*
 * Drives a ScrollableTextView through its manager as the JavaScript side would. The test checks
 * that props and commands reach the inner EditText's text, background, text colour and text size,
 * and that text changes come back as onTextChanged events carrying the new text.
 */
package com.branolia.views.ScrollableTextView;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branolia.R;
import com.branolia.ReactHost;
import com.facebook.react.uimanager.PixelUtil;

import org.junit.Test;

public class ScrollableTextViewTest extends ReactHost {

    @Test
    public void propsAndCommandsSetTheTextAndThemeAndChangesAreTold() {
        ScrollableTextViewManager manager = manager("ScrollableTextView");
        ScrollableTextView view = manager.createView(themed, null);
        // The EditText is the first child of the view with id scroll_view, and every assertion
        // below reads its state there.
        EditText edit = (EditText) ((ViewGroup) view.findViewById(R.id.scroll_view)).getChildAt(0);

        props(manager, view, "text", "hello", "background", "#000000", "foreground", "#ffffff", "textSize", 30);
        assertEquals("hello", lastEvent("onTextChanged").data.getString("text"));
        assertEquals(0xff000000, ((ColorDrawable) edit.getBackground()).getColor());
        assertEquals(0xffffffff, edit.getCurrentTextColor());
        // The expected size is the sp value converted to pixels and rounded up, compared within
        // 0.01.
        assertEquals(Math.ceil(PixelUtil.toPixelFromSP(30)), edit.getTextSize(), 0.01);

        command(manager, view, "setText", "world");
        assertEquals("world", lastEvent("onTextChanged").data.getString("text"));
        command(manager, view, "setBackgroundColor", "#111111");
        assertEquals(0xff111111, ((ColorDrawable) edit.getBackground()).getColor());
        // setTextColor takes three arguments and only the second, the colour, is checked here.
        command(manager, view, "setTextColor", "#000000", "#222222", 0);
        assertEquals(0xff222222, edit.getCurrentTextColor());
        // setFontSize uses only its third argument, so the two colour slots are passed as empty
        // strings.
        command(manager, view, "setFontSize", "", "", 12);
        assertEquals(Math.ceil(PixelUtil.toPixelFromSP(12)), edit.getTextSize(), 0.01);
        command(manager, view, "setTheme", "#333333", "#444444", 14);
        assertEquals(0xff333333, ((ColorDrawable) edit.getBackground()).getColor());
        assertEquals(0xff444444, edit.getCurrentTextColor());
        assertEquals(Math.ceil(PixelUtil.toPixelFromSP(14)), edit.getTextSize(), 0.01);

        // The edit goes straight into the Editable and not through the manager, so this shows that
        // typing in the field is reported too.
        edit.getText().append("!");
        assertEquals("world!", lastEvent("onTextChanged").data.getString("text"));
    }
}
