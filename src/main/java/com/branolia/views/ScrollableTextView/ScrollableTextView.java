/*
 * A React Native view that wraps a multi-line, selectable EditText inside the ScrollView of an
 * inflated layout and reports every text edit to JavaScript as an onTextChanged event addressed by
 * this view's id. The theme setters parse color strings and size values, skip work when the value
 * is unchanged, and keep the user's selection across color and size changes.
 */
package com.branolia.views.ScrollableTextView;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.branolia.R;

public class ScrollableTextView extends RelativeLayout implements TextWatcher {

    private final static String TAG = "ScrollableTextView";

    private Context m_context = null;
    private ScrollView m_scrollView = null;
    private EditText m_editText;
    private int m_foregroundColor;
    private int m_backgroundColor;
    /**
     * Starts at 22 to match the initial EditText size, so a later setTextSize(22) is skipped as
     * unchanged.
     */
    private int m_textSize;

    public ScrollableTextView(Context context) {

        super(context);

        this.m_context = context;

        // The layout is attached to this view and must contain scroll_view, because addView below
        // uses it without a null check.
        LayoutInflater.from(context).inflate(R.layout.scroll_text_view, this);

        m_scrollView = (ScrollView) findViewById(R.id.scroll_view);
        m_textSize = 22;

        m_editText = new EditText(m_context);
        // ORing into the existing input type keeps the default text class while allowing line
        // breaks.
        m_editText.setInputType(m_editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        m_editText.setGravity(Gravity.TOP | Gravity.LEFT);
        m_editText.setTextIsSelectable(true);
        m_editText.setFocusable(true);
        m_editText.setFocusableInTouchMode(true);
        // The one-argument overload takes sp, whereas setTextSize below passes pixels.
        m_editText.setTextSize(m_textSize);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_editText.setForegroundGravity(Gravity.TOP | Gravity.LEFT);
        }

        // WRAP_CONTENT height lets the EditText grow taller than the viewport so the ScrollView
        // can scroll it.
        ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_scrollView.addView(m_editText, viewParams);
        // Registered after setup and before any text is set, so construction emits no event.
        m_editText.addTextChangedListener(this);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For example, typing "a" after "hi" sends text "hia", start 2, before 0, count 1.
        WritableMap event = Arguments.createMap();
        event.putString("type", "text_change");
        event.putString("text", s.toString());
        event.putInt("start", start);
        event.putInt("before", before);
        event.putInt("count", count);
        this.emitEvent("onTextChanged", event);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Color.parseColor throws on an unrecognized string, so a bad background color stops the
     * foreground and size from being applied.
     */
    public void setTheme(String bgc, String fgc, int textSize) {
        setBackground(bgc);
        setForeground(fgc);
        setTextSize(textSize);
    }

    public void setBackground(String bgc) {
        Log.i(TAG, "setBackgroundColor:" + bgc);

        int _color = Color.parseColor(bgc);
        // The field starts at 0, so a first call with fully transparent "#00000000" changes
        // nothing.
        if (m_backgroundColor != _color) {
            m_backgroundColor = _color;

            m_editText.setBackgroundColor(_color);
            if (m_scrollView != null) {
                m_scrollView.setBackgroundColor(_color);
            }
        }
    }

    public void setForeground(String fgc) {
        Log.i(TAG, "setForegroundColor:" + fgc);

        int _color = Color.parseColor(fgc);
        if (m_foregroundColor != _color) {
            m_foregroundColor = _color;

            // The selection is saved before selectAll and restored afterward, so the caret does
            // not move.
            int selStart = m_editText.getSelectionStart();
            int selEnd = m_editText.getSelectionEnd();
            m_editText.selectAll();
            m_editText.setTextColor(_color);
            m_editText.setSelection(selStart, selEnd);
        }
    }

    public void setTextSize(int fontSize) {
        Log.i(TAG, "setFontSize:" + fontSize);

        if (m_textSize != fontSize) {
            m_textSize = fontSize;

            int selStart = m_editText.getSelectionStart();
            int selEnd = m_editText.getSelectionEnd();
            m_editText.selectAll();

            // Converts sp to pixels and rounds up; at a scale of 2, a size of 22 becomes 44 px.
            m_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.ceil(PixelUtil.toPixelFromSP(fontSize)));
            m_editText.setSelection(selStart, selEnd);
        }
    }

    public void setText(String txt) {
        m_editText.setText(txt);
    }

    private void emitEvent(String eventName, WritableMap event) {
	    // The view must be created with a ReactContext, or this cast throws. receiveEvent routes
	    // the event by getId(), so the view needs the id React assigned it.
	    ReactContext reactContext = (ReactContext) getContext();
	    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(),
			    eventName,
			    event);
    }
}
