/*
 * Implements a plain-text editor view hosted by React Native. A multi-line EditText subclass sits
 * inside an inflated RelativeLayout, and the outer view offers editing, search, theming, focus and
 * keyboard methods. Key, selection, text, keyboard and result events go to JavaScript through
 * emitEvent under the outer view's id. Each text change starts a statistics pass and each
 * doTypeset call starts a reformatting pass; both take a snapshot of the text on the UI thread,
 * run on one shared single-thread executor, store their results in static fields and then publish
 * them. A typeset result is written back through a Handler, which fires the text watcher and so
 * starts another statistics pass. Vertical flings are run by a Timer whose tasks repost themselves
 * to the UI thread and scroll by a shrinking step until the velocity budget, the step or the
 * scroll bounds run out.
 */
package com.branolia.views.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dreamsoft.android.system.KeyboardLayoutListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.branolia.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the editor and also acts as its TextWatcher, editor-action listener, click listener and
 * keyboard watcher, so callbacks from the inner edit text and keyboard notifications all arrive at
 * this one object.
 */
public class LonelyEditView extends RelativeLayout implements TextWatcher, TextView.OnEditorActionListener,
        View.OnClickListener,  KeyboardLayoutListener.KeyboardWatcher {
    private static final String TAG = "LonelyEditView";
    /**
     * Holds a caret position as three values: a zero-based line number, the length of that line
     * without its newline, and the caret's offset within the line.
     */
    private class PosOfLine
    {
        int lineNo;
        int lengthOfLine;
        int posInLine;

        PosOfLine(int l, int len, int p)
        {
            lineNo = l;
            lengthOfLine = len;
            posInLine = p;
        }
    }

    private Context m_context = null;
    /**
     * Container inflated from the layout resource; initEditText adds the edit text to it.
     */
    private RelativeLayout m_layout;
    /**
     * The inner edit text that holds the document; it is created in initEditText and most methods
     * read or change it.
     */
    private LonelyEditText m_editText;
    private ScrollView m_scrollView = null;
    /**
     * Timer for the current fling. It is replaced each time a fling starts and is cancelled on
     * touch down, on cancel, or when a fling task ends.
     */
    private Timer m_flingTimer = null;

    /**
     * Cached theme values, read by initEditText when it styles the edit text. The setters compare
     * new values against them and skip the work when nothing changes. m_textSize is in sp.
     */
    private int m_backgroundColor;
    private int m_foregroundColor;
    private int m_textSize;
    /**
     * When true, Enter and clear() insert PARAGRAPH_INDENT, so each new paragraph starts indented.
     */
    private boolean m_firstLineIndent;
    private final InputMethodManager mInputMethodManager;
    /**
     * Whether a tap should show the soft keyboard. enableInputType and disableInputType toggle it,
     * and onClick reads it.
     */
    private boolean mSoftInputEnable;


    /**
     * Inflates the editor layout into this view and sets the defaults before calling initEditText,
     * because initEditText reads the colors and size to style the new edit text. The listeners are
     * attached last, once the edit text exists.
     */
    public LonelyEditView(Context context) {
        super(context);
        this.m_context = context;

        LayoutInflater.from(context).inflate(R.layout.lonely_editor, this);

        this.m_layout = (RelativeLayout) findViewById(R.id.edit_layout);
        mInputMethodManager = (InputMethodManager)
                m_context.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.m_backgroundColor = Color.parseColor("#fefefe");
        this.m_foregroundColor = Color.parseColor("#646464");
        this.m_textSize = 22;
        this.mSoftInputEnable = true;
        this.m_firstLineIndent = false;

        if (m_scrollView != null) {
            m_scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            m_scrollView.setFocusable(true);
            m_scrollView.setFocusableInTouchMode(true);

            m_scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    v.requestFocusFromTouch();

                    if (!m_editText.isFocused()) {
                        m_editText.requestFocus();
                    }

                    if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        pressX = event.getX();
                        pressY = event.getY();
                    }
                    else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            float x = event.getX();
                            float y = event.getY();

                            final int scrollY = (int) ((pressY - y));
                            int s_scrollX = m_scrollView.getScrollX();
                            int s_scrollY = m_scrollView.getScrollY();
                            int s_scrollSize = m_scrollView.getScrollBarSize();
                            int s_scrollStyle = m_scrollView.getScrollBarStyle();
                            boolean s_canScrollDown = m_scrollView.canScrollVertically(1);
                            boolean s_canScrollUp = m_scrollView.canScrollVertically(-1);

                            int e_scrollX = m_editText.getScrollX();
                            int e_scrollY = m_editText.getScrollY();
                            int e_scrollSize = m_editText.getScrollBarSize();
                            int e_scrollStyle = m_editText.getScrollBarStyle();
                            boolean e_canScrollDown = m_editText.canScrollVertically(1);
                            boolean e_canScrollUp = m_editText.canScrollVertically(-1);
                            Log.i(TAG, "scrollY:" + scrollY);
                            Log.i(TAG, "scroll view:("+s_scrollX+","+s_scrollY+","+s_scrollSize+","+s_scrollStyle+")");
                            Log.i(TAG, "edit view:("+e_scrollX+","+e_scrollY+","+e_scrollSize+","+e_scrollStyle+")");
                            Log.i(TAG, "can scroll:"+
                                    "(scroll view," + s_canScrollDown + "," + s_canScrollUp +
                                    ";edit view," + e_canScrollDown + "," + e_canScrollUp);
                            m_scrollView.scrollBy(0, scrollY);
                            pressX = -1;
                            pressY = y;
                    }
                    else {
                        final float x = event.getX();
                        final float y = event.getY();

                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            if ((int) pressX == (int) x
                                    && (int) pressY == (int) y) {
                                if (!mSoftInputEnable) {
                                    hideSoftKeyboard();
                                } else {
                                    showSoftKeyboard();
                                }
                            }
                        }
                        Log.i(TAG, "m_scrollView onTouch");
                        return false;
                    }
                    return true;
                }

            });

        }

        //edit text
        initEditText();
        m_editText.addTextChangedListener(this);
        m_editText.setOnClickListener(this);
        m_editText.setOnEditorActionListener(this);
    }

    private void initEditText() {
        m_editText = new LonelyEditText(m_context);
        // Keeps the existing input-type bits and ORs in the multi-line flag instead of replacing
        // the type.
        m_editText.setInputType(m_editText.getInputType()
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        m_editText.setGravity(Gravity.TOP | Gravity.LEFT);
        m_editText.setTextIsSelectable(true);
        m_editText.setFocusable(true);
        m_editText.setFocusableInTouchMode(true);

        m_editText.setTextColor(this.m_foregroundColor);
        m_editText.setBackgroundColor(this.m_backgroundColor);
        // setTextSize(float) reads its argument as sp, the same unit that this view's
        // setTextSize(int) converts from.
        m_editText.setTextSize(m_textSize);
        // setForegroundGravity exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_editText.setForegroundGravity(Gravity.TOP | Gravity.LEFT);
        }

        // add to layout.
        if (this.m_scrollView != null) {
            ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            m_scrollView.addView(m_editText, viewParams);
        }
        else {
            // The edit text fills the container in both directions.
            ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            m_layout.addView(m_editText, viewParams);
        }
    }

    /**
     * Returns whether the input method manager accepted the request; the callers shown here ignore
     * the result.
     */
    private boolean showSoftKeyboard() {
        return mInputMethodManager
                .showSoftInput(m_editText, 0);
    }

    private void hideSoftKeyboard() {
        mInputMethodManager.hideSoftInputFromWindow(
                m_editText.getWindowToken(),
                0);
    }

    /**
     * Drops focus from the inner edit text rather than from this layout, and also closes the
     * keyboard. setFocus(false) ends up here.
     */
    @Override
    public void clearFocus() {
        Log.i(TAG, "clear focus");
        m_editText.clearFocus();
        hideSoftKeyboard();
    }

    /**
     * View.requestFocus() with no arguments reaches this override, so setFocus(true) and framework
     * focus requests are redirected to the inner edit text. If the edit text already has focus,
     * the call returns true and leaves the keyboard alone. Otherwise the keyboard is shown even
     * when the focus request returns false.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        boolean ret;

        if (m_editText.isFocused()) {
            ret = true;
            Log.i(TAG,  "return by focused while requesting focus");
        } else {
            Log.i(TAG,  "requestFocus");
            ret = m_editText.requestFocus();
            showSoftKeyboard();
        }

        return ret;
    }

    /**
     * Applies the three theme values in order; each setter skips its work when its value is
     * unchanged.
     */
    public void setTheme(String bgc, String fgc, int textSize) {
        setBackground(bgc);
        setForeground(fgc);
        setTextSize(textSize);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse. It does so
     * before any state changes, so a bad value leaves the old color in place.
     */
    public void setBackground(String bgc) {
        Log.i(TAG,  "setBackgroundColor:" + bgc);
        int _color = Color.parseColor(bgc);
        if (this.m_backgroundColor != _color) {
            this.m_backgroundColor = _color;

            m_editText.setBackgroundColor(_color);
            if (m_scrollView != null) {
                m_scrollView.setBackgroundColor(_color);
            }
        }
    }

    /**
     * The selection is saved, the whole text is selected while the color is set, and the saved
     * range is restored afterwards, so the caret or selection ends where it started.
     */
    public void setForeground(String fgc) {
        Log.i(TAG,  "setForegroundColor:" + fgc);
        int _color = Color.parseColor(fgc);
        if (this.m_foregroundColor != _color) {
            this.m_foregroundColor = _color;

            int selStart = m_editText.getSelectionStart();
            int selEnd = m_editText.getSelectionEnd();
            m_editText.selectAll();
            m_editText.setTextColor(_color);
            m_editText.setSelection(selStart, selEnd);
        }
    }

    /**
     * fontSize is in sp. It is converted to pixels with the device scale, rounded up and applied
     * in px; for example, with a scale of 2.0, 22 sp becomes 44 px. The selection is saved and
     * restored around the change, as in setForeground.
     */
    public void setTextSize(int fontSize) {
        Log.i(TAG,  "setFontSize:" + fontSize);

        if (this.m_textSize != fontSize) {
            this.m_textSize = fontSize;

            int selStart = m_editText.getSelectionStart();
            int selEnd = m_editText.getSelectionEnd();
            m_editText.selectAll();
            m_editText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    (int) Math.ceil(PixelUtil.toPixelFromSP(fontSize)));
            m_editText.setSelection(selStart, selEnd);
        }
    }

    private void update() {
        int cursorPos = m_editText.getSelectionStart();

        m_editText.setText(m_editText.getText().toString());

        m_editText.setSelection(cursorPos);
    }

    /**
     * Replaces the whole document. This fires the text watcher, so a new statistics pass follows.
     */
    public void setText(String txt) {
        m_editText.setText(txt);
    }
    public void append(String txt) {
        m_editText.append(txt);
    }
    /**
     * Inserts at the selection start and does not replace a selected range. When the inserted text
     * is the pair of curly quotes, the caret moves one character in so it sits between them; for
     * example, inserting at 4 leaves the caret at 5.
     */
    public void insert(String txt) {
        int pos = m_editText.getSelectionStart();
        Editable editable = m_editText.getText();

        editable.insert(pos, txt);

        if (txt.equalsIgnoreCase("“”")) {
            m_editText.setSelection(pos + 1);
        }
    }
    /**
     * With first-line indent on, an emptied document still starts with the indent, so typing
     * begins an indented paragraph.
     */
    public void clear() {
        if (m_firstLineIndent) {
            m_editText.setText(PARAGRAPH_INDENT);
        }
        else {
            m_editText.setText("");
        }
    }
    /**
     * Inserts a line break at the selection start, followed by the indent when paragraphs are
     * indented. LonelyEditText.onKeyDown does the same insertion for a hardware Enter.
     */
    public void enter() {
        if (m_firstLineIndent) {
            //enter
            int pos = this.m_editText.getSelectionStart();
            Editable editable = this.m_editText.getText();

            editable.insert(pos, "\n"+PARAGRAPH_INDENT);
        }
        else {
            //enter
            int pos = this.m_editText.getSelectionStart();
            Editable editable = this.m_editText.getText();

            editable.insert(pos, "\n");
        }
    }
    /**
     * Only the one character before the selection start is removed; a selected range is left in
     * place.
     */
    public void backspace() {
        int pos = m_editText.getSelectionStart();
        Editable editable = m_editText.getText();
        // nothing to delete before the start of the text
        if (pos > 0) {
            editable.delete(pos - 1, pos);
        }
    }


    public void setFocus(boolean focus) {
        if (focus) {
            requestFocus();
        }
        else {
            clearFocus();
        }
    }
    public void setSelection(int start, int end) {
        m_editText.setSelection(start, end);
    }

    public void focusStart() {
        m_editText.setSelection(0,0);
    }

    /**
     * Puts a collapsed caret after the last character.
     */
    public void focusEnd() {
        int length = m_editText.getText().length();
        m_editText.setSelection(length, length);
    }

    /**
     * Scrolls so the start of the caret's line is visible, using the line number that getLineNo
     * derives.
     */
    public void scrollToCursor() {
        int cursorPos = m_editText.getSelectionStart();

        scrollToLine(getLineNo(cursorPos).lineNo);
    }

    public void scrollToLine(int line)
    {
        String content = m_editText.getText().toString();
        int pos = 0;
        for (int next; line > 0 && (next = content.indexOf('\n', pos)) >= 0; line--) {
            pos = next + 1;
        }
        m_editText.bringPointIntoView(pos);
    }

    /**
     * Selects the next match of target in the chosen direction and focuses the edit text. The
     * search starts from the caret and wraps around once when nothing lies ahead; when the text
     * has no match at all, nothing changes.
     */
    public void find(String target, boolean findUp) {
        int pos;

        String content = m_editText.getText().toString();
        int len = content.length();

        if(findUp)
        {
            Log.i(TAG, "find " + target + " up.");
            int cursorPos = m_editText.getSelectionStart();
            // A caret at 0 has nothing before it, so the upward search starts from the end of the
            // text instead.
            cursorPos = cursorPos>0 ? cursorPos : len;
            String tmp = content.substring(0, cursorPos);

            // Searching only the prefix finds a match that lies wholly before the caret. For
            // example, in "abcabc" with the selection start at 4, target "bc" is found at 1.
            pos = tmp.lastIndexOf(target);

            if (pos<0 ) {
                // Wraps around to the last match in the whole text.
                pos = content.lastIndexOf(target);
            }

            if(pos>=0 && pos < len) {
                m_editText.setSelection(pos, pos + target.length());
                m_editText.requestFocus();
            }
            else
            {
                Log.i(TAG, "can not find " + target);
            }
        }
        else
        {
            //find down
            Log.i(TAG, "find " + target + " down.");
            int cursorPos = m_editText.getSelectionEnd();
            // Starting from the selection end keeps a match that is already selected from being
            // found again, and at the end of the text the search restarts from 0. For example, in
            // "abcabc" with (1,3) selected, "bc" is found next at 4; from (4,6) the search wraps
            // around to 1.
            cursorPos = cursorPos < len ? cursorPos : 0;

            pos = content.indexOf(target, cursorPos);

            if (pos<0 ) {
                pos = content.indexOf(target);
            }

            if(pos>=0 && pos < len) {
                m_editText.setSelection(pos, pos + target.length());
                m_editText.requestFocus();
            }
            else
            {
                Log.i(TAG, "can not find " + target + " from " + cursorPos + " to " + len);
            }
    }
    }

    private PosOfLine getLineNo(String content, int pos) {
        int lineStart = content.lastIndexOf('\n', pos - 1) + 1;
        int lineEnd = content.indexOf('\n', pos);
        lineEnd = lineEnd < 0 ? content.length() : lineEnd;
        return new PosOfLine(content.substring(0, pos).split("\n", -1).length - 1,
                lineEnd - lineStart, pos - lineStart);
    }

    private PosOfLine getLineNo(int pos) {
        String content = this.m_editText.getText().toString();
        return getLineNo(content, pos);
    }

    /**
     * Affects only the next Enter or clear; text already in the document is not re-indented.
     */
    public void setIndent(boolean idt) {
        this.m_firstLineIndent = idt;
    }



    /**
     * Turns off the on-screen keyboard. On API 21 and later the edit text stops showing it on
     * focus, onClick now hides it, and any keyboard already open for this window is closed.
     */
    public void disableInputType(){
        mSoftInputEnable = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_editText.setShowSoftInputOnFocus(mSoftInputEnable);
        }

        mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        Log.i(TAG, "disableInputType");
    }

    /**
     * Reverses disableInputType and asks for the keyboard implicitly, a request the input method
     * may decline.
     */
    public void enableInputType(){
        mSoftInputEnable = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_editText.setShowSoftInputOnFocus(mSoftInputEnable);
        }

        mInputMethodManager.showSoftInput(m_editText, InputMethodManager.SHOW_IMPLICIT);
        Log.i(TAG, "enableInputType");
    }


    /**
     * Handles a tap on the edit text: takes focus if needed, then shows or hides the keyboard
     * according to mSoftInputEnable.
     */
    public void onClick(View v)
    {
        if( !m_editText.isFocused() )
        {
            m_editText.requestFocusFromTouch();
        }
        if(!mSoftInputEnable){
            hideSoftKeyboard();
        }
        else{
            showSoftKeyboard();
        }
    }

    /**
     * Returning true consumes every editor action, so the edit text does not handle the input
     * method's action key any further.
     */
    @Override
    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        return true;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Reports each change to JavaScript with the whole text and the changed span. code is the
     * character at the start of the change, or KEYCODE_ENTER when that character is a newline.
     * When start equals the new length, no event is sent; for example, deleting "b" from "ab"
     * gives start 1 with a length of 1.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(start < s.length()) {
            int code = s.charAt(start);
            if (code == '\n') {
                Log.i(TAG,  "enter pressed.");
                code = KeyEvent.KEYCODE_ENTER;
            }
            Log.i(TAG,  "onTextChanged:" + s.toString() +
                    ",start:" + start +
                    ",before:" + before +
                    ",count:" + count +
                    ",code:" + code);

            WritableMap event = Arguments.createMap();
            event.putString("type", "text_change");
            event.putString("text", s.toString());
            event.putInt("start", start);
            event.putInt("before", before);
            event.putInt("count", count);
            event.putInt("code", code);
            emitEvent("onTextChanged", event);

        }
    }

    /**
     * Runs after every edit, including setText from the typeset handler. It refreshes scrolling,
     * redraws, and then queues a statistics pass.
     */
    public void afterTextChanged(Editable s) {
        m_editText.computeScroll();
        m_editText.postInvalidate();
        if (m_scrollView != null)
        {
            m_scrollView.computeScroll();
            m_scrollView.postInvalidate();
        }
        this.statistic();
    }

    ///////////////////////////////////////////////////////////////
    @Override
    public void onKeyboardHide() {
        // Tells JavaScript the keyboard closed and whether the input method is in fullscreen mode.
        WritableMap event = Arguments.createMap();
        event.putString("type", "keyboardHide");
        event.putBoolean("mode", mInputMethodManager.isFullscreenMode());
        event.putString("from", "KeyboardWatcher");
        emitEvent("onKeyboardHide", event);
    }

    /**
     * Last reported keyboard height in sp. It is static, so every instance shares it.
     */
    static int heightSP = 0;
    @Override
    public void onKeyboardShow(int keyboardHeight) {
        // ratio of sp to pixels
        float r = 128.0f/PixelUtil.toPixelFromSP(128);

        // Converts the pixel height to sp with the inverse scale measured at 128 sp, rounding up.
        // For example, with a scale of 2.0, r is 0.5 and a 900 px keyboard reports 450 sp.
        heightSP = (int) Math.ceil(keyboardHeight*r);
        Log.i(TAG,  "keyboard height in pix:"+keyboardHeight+", in sp:"+heightSP);

        // A height that rounds to 0 sends no show event.
        if(heightSP>0) {
            WritableMap event = Arguments.createMap();
            event.putString("type", "keyboardShow");
            event.putBoolean("mode", mInputMethodManager.isFullscreenMode());
            event.putString("from", "KeyboardWatcher");
            event.putInt("keyboardHeight", heightSP);
            emitEvent("onKeyboardShow", event);
        }
    }
    ///////////////////////////////////////////////////////////////
    private static final  String PARAGRAPH_INDENT = "　　";
    /**
     * The full-width space that statistics count and typesetting strips; PARAGRAPH_INDENT above is
     * two of these.
     */
    private static final  char FULL_SPACE = '　';
    private static final  char HALF_SPACE = ' ';
    /**
     * Latest statistics results, written by the worker and read by publishStatistic. They are
     * static, so all instances share one set.
     */
    static int letters = 0;
    static int numbers = 0;
    static int fullWidthSpaces = 0;
    static int halfWidthSpaces = 0;
    static int chars = 0;
    static int words = 0;
    static int paragraphs = 0;
    // statistics and typesets run on this thread one at a time, in the order they are asked for
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Snapshot of the text for the worker; the next statistic() call overwrites it.
     */
    private String statisticText;
    /**
     * Queues a statistics pass; afterTextChanged calls this after each edit.
     */
    public void statistic() {
        statisticText = m_editText.getText().toString(); // the text is read on the UI thread
        worker.execute(statistician);
    }
    /**
     * Counts letters, number runs, words, non-ASCII characters, half- and full-width spaces and
     * paragraphs in one pass. Line breaks, half spaces and non-ASCII characters end any pending
     * word or number run. Digits extend a number run and end a word, and other ASCII characters
     * extend a word and count as letters. For example, "ab 12\n\ncd" gives 4 letters, 2 words, 1
     * number, 1 half space and 2 paragraphs.
     */
    Runnable statistician = new Runnable() {
        @Override
        public void run() {
            // A pass that finds the flag set returns without counting.
            if(!statistic_busy) {
                statistic_busy = true;
                String text = statisticText;
                int length = text.length();
                int _letters = 0;
                int _numbers = 0;
                int _chars = 0;
                int _words = 0;
                int _paragraphs = 0;
                int _full_spaces = 0;
                int _half_spaces = 0;
                boolean _wordChecking = false;
                boolean _numberChecking = false;
                boolean _paragraphChecking = false;
                for (int i = 0; i < length; i++) {
                    // A run of \n or \r characters counts as one paragraph break, and only once a
                    // non-break character follows it, so trailing line breaks add nothing.
                    if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
                        if (!_paragraphChecking) {
                            _paragraphChecking = true;
                        }
                        if (_wordChecking) {
                            _wordChecking = false;
                            _words++;
                        }
                        if (_numberChecking) {
                            _numberChecking = false;
                            _numbers++;
                        }
                        continue;
                    }

                    if (_paragraphChecking) {
                        _paragraphChecking = false;
                        _paragraphs++;
                    }
                    int u = text.charAt(i);
                    // Every character above ASCII counts under chars, except the full-width space,
                    // which has its own count.
                    if (u > 127 || u < 0) {
                        //中日韩文字
                        if (_wordChecking) {
                            _wordChecking = false;
                            _words++;
                        }
                        if(_numberChecking) {
                            _numberChecking = false;
                            _numbers++;
                        }
                        if(text.charAt(i) == FULL_SPACE) {
                            _full_spaces++;
                        }
                        else {
                            _chars++;
                        }
                    } else {
                        if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                            //数字
                            if (_wordChecking) {
                                _wordChecking = false;
                                _words++;
                            }
                            if(!_numberChecking) {
                                _numberChecking = true;
                            }
                        } else {
                            if (text.charAt(i) == HALF_SPACE) {
                                //空字符
                                if (_wordChecking) {
                                    _wordChecking = false;
                                    _words++;
                                }
                                if (_numberChecking) {
                                    _numberChecking = false;
                                    _numbers++;
                                }
                                _half_spaces++;
                            } else {
                                // Punctuation, tabs and other ASCII symbols also land here, so
                                // they count as letters and join words.
                                if(_numberChecking){
                                    _numberChecking = false;
                                    _numbers++;
                                }
                                if (!_wordChecking) {
                                    _wordChecking = true;
                                }
                                _letters++;
                            }
                        }
                    }
                }
                if (_wordChecking) {
                    _wordChecking = false;
                    _words++;
                }
                if(_numberChecking) {
                    _numberChecking = false;
                    _numbers++;
                }

                // Breaks separate paragraphs, so non-empty text has one more paragraph than
                // breaks; empty text has 0.
                if(length>0)
                {
                    _paragraphs = _paragraphs + 1;
                }

                letters = _letters;
                numbers = _numbers;
                fullWidthSpaces = _full_spaces;
                halfWidthSpaces = _half_spaces;
                chars = _chars;
                words = _words;
                paragraphs = _paragraphs;

                // The results are stored before publishing, so the event reads this pass's values.
                statistic_busy = false;
                publishStatistic();
            }
        }
    };
    /**
     * Set while a pass of the matching runnable is in progress.
     */
    static  boolean statistic_busy = false;
    static  boolean typeset_busy = false;

    /**
     * Fling step for an upward swipe (negative velocity), which scrolls toward the end of the
     * text. flyRate, flyStep and scrollVelocity are all negative here. The first step equals the
     * rate, a step at least two thirds the size of the rate shrinks to 0.4 of itself, and smaller
     * steps shrink by 0.8. For example, with vy -4800 and flyRate -1200, the steps are -1200,
     * -480, -384, -307 and scrollVelocity goes -3600, -3120, -2736.
     */
    class FlyUpTask extends TimerTask {
        public void run() {
            // The timer runs this on its own thread. The task re-enters through the view's message
            // queue, where this check passes and the step is taken.
            if (!UiThreadUtil.isOnUiThread()) {
                post(this); // the timer paces the fling; each step scrolls on the UI thread
                return;
            }
            // A flyRate of 0 marks a fling that has ended; runs still queued do nothing.
            if(flyRate !=0) {

                if (flyStep == 0) {
                    flyStep = flyRate;
                }
                else {
                    if (flyStep > flyRate / 3 * 2) {
                        flyStep *= 0.8;
                    }
                    else if (flyStep > flyRate / 3) {
                        flyStep *= 0.6;
                    }
                    else {
                        flyStep *= 0.4;
                    }
                }
                // Once the truncated step reaches 0 the timer is stopped, but this run still
                // finishes.
                if (flyStep == 0) {
                    try {
                        m_flingTimer.cancel();
                        m_flingTimer.purge();
                    } catch (Exception e) {
                    }
                }

                Log.i(TAG, "fling up by rate " + scrollVelocity + ", step " + flyStep +
                        ",range:" + m_editText.getVerticalScrollRange() + ",pos" + m_editText.getScrollY()
                );
                // scrollVelocity is the remaining distance budget in pixels. Subtracting the
                // negative step moves it toward zero, and once the steps add up to the size of the
                // release velocity, that last step is not scrolled.
                scrollVelocity -= flyStep;
                if (scrollVelocity >= 0) {
                    flyRate = 0;

                    try {
                        m_flingTimer.cancel();
                        m_flingTimer.purge();
                    } catch (Exception e) {
                    }
                } else {
                    m_editText.computeScroll();
                    if (m_editText.canScrollVertically(1)) {
                        int scroll_range = m_editText.getVerticalScrollRange();
                        int text_height = m_editText.getHeight();

                        // If this step would pass the last scroll position (range minus view
                        // height), the view scrolls exactly to that position and the fling stops.
                        // For example, with range 3000, height 1000, scrollY 1700 and step -480,
                        // it scrolls by 300 to 2000.
                        if (m_editText.getScrollY() - flyStep > scroll_range - text_height) {
                            int fs = scroll_range - text_height - m_editText.getScrollY();
                            Log.i(TAG, "fly up by(if):" + fs);
                            m_editText.scrollBy(0, fs);

                            flyRate = 0;

                            try {
                                m_flingTimer.cancel();
                                m_flingTimer.purge();
                            } catch (Exception e) {
                            }
                        }
                        else {
                            // Negating the negative step scrolls toward the end of the text.
                            int fs = 0 - flyStep;
                            Log.i(TAG, "fly up by(else):" + fs);
                            m_editText.scrollBy(0, fs);
                        }
                        // Clamps into [0, range] and stops the fling if the scroll landed outside
                        // it.
                        if (m_editText.getScrollY() >= scroll_range) {
                            m_editText.setScrollY(scroll_range);
                            Log.i(TAG, "scrolled to end.");
                            flyRate = 0;

                            try {
                                m_flingTimer.cancel();
                                m_flingTimer.purge();
                            } catch (Exception e) {
                            }
                        }
                        if (m_editText.getScrollY() <= 0) {
                            m_editText.setScrollY(0);

                            flyRate = 0;

                            try {
                                m_flingTimer.cancel();
                                m_flingTimer.purge();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // Nothing is left to scroll toward the end, so the fling stops.
                        flyRate = 0;

                        try {
                            m_flingTimer.cancel();
                            m_flingTimer.purge();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }



    /**
     * Fling step for a downward swipe (positive velocity), which scrolls toward the start of the
     * text. All values are positive here. The first step equals flyRate; a step of at least two
     * thirds of it shrinks to 0.4, a step between one and two thirds to 0.6, and smaller steps to
     * 0.8. For example, with vy 4800 and flyRate 1200, the steps are 1200, 480, 288, 230.
     */
    class FlyDownTask extends TimerTask {
        public void run() {
            if (!UiThreadUtil.isOnUiThread()) {
                post(this); // the timer paces the fling; each step scrolls on the UI thread
                return;
            }
            if(flyRate !=0) {

                if (flyStep == 0) {
                    flyStep = flyRate;
                }
                else {
                    if (flyStep < flyRate / 3) {
                        flyStep *= 0.8;
                    }
                    else if (flyStep < flyRate / 3 * 2) {
                        flyStep *= 0.6;
                    }
                    else {
                        flyStep *= 0.4;
                    }
                }
                if (flyStep == 0) {
                    try {
                        m_flingTimer.cancel();
                        m_flingTimer.purge();
                    } catch (Exception e) {
                    }
                }


                Log.i(TAG, "fling down by rate " + scrollVelocity + ", step " + flyStep);
                // Each step reduces the budget, and once it reaches 0 or below the fling stops
                // before that step is scrolled.
                scrollVelocity -= flyStep;
                if (scrollVelocity <= 0) {
                    flyRate = 0;

                    try {
                        m_flingTimer.cancel();
                        m_flingTimer.purge();
                    } catch (Exception e) {
                    }
                } else {
                    m_editText.computeScroll();
                    if (m_editText.canScrollVertically(-1)) {
                        // Negating the positive step scrolls toward the top; the checks below
                        // clamp the result to [0, range].
                        m_editText.scrollBy(0, 0 - flyStep);

                        if(m_editText.getScrollY()<0) {
                            m_editText.setScrollY(0);
                            flyRate = 0;
                            try {
                                m_flingTimer.cancel();
                                m_flingTimer.purge();
                            } catch (Exception e) {
                            }
                        }

                        int scroll_range = m_editText.getVerticalScrollRange();
                        if(m_editText.getScrollY()>scroll_range) {
                            m_editText.setScrollY(scroll_range);
                            flyRate = 0;
                            try {
                                m_flingTimer.cancel();
                                m_flingTimer.purge();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        flyRate = 0;

                        try {
                            m_flingTimer.cancel();
                            m_flingTimer.purge();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }


    /**
     * Current fling step; it is static and is reset on touch down so the next fling starts from
     * its rate.
     */
    static int flyStep = 0;
    static int flyDecrease = 0;
    float pressX, pressY;
    /**
     * A quarter of the release velocity, set on touch up; 0 means no fling is running.
     */
    int flyRate;
    /**
     * Release velocity in px/s, then counted down by each step as the remaining scroll budget.
     */
    int scrollVelocity;
    /**
     * Edit text that reports keys and selection changes through the outer view's emitEvent, and
     * tracks touch velocity so a timed fling can start after the finger lifts.
     */
    class LonelyEditText extends EditText {
        private VelocityTracker mVelocityTracker = null;
        public LonelyEditText(Context context) {
            super(context);
            this.requestFocus();
        }

        /**
         * Exposes the protected scroll range so the fling tasks can clamp against it.
         */
        public int getVerticalScrollRange()
        {
            return computeVerticalScrollRange();
        }

        /**
         * Enter inserts the line break here, with the indent when m_firstLineIndent is set, and
         * sends onEnterPressed. Any other key sends onOtherKey with its key code. Every key is
         * then passed on to the EditText handler.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            WritableMap data;
            if (keyCode == KeyEvent.KEYCODE_ENTER ) {
                // Action when enter pressed
                Log.i(TAG,  "Enter pressed down." );
                if (m_firstLineIndent) {
                    //enter
                    int pos = getSelectionStart();
                    Editable editable = getText();

                    editable.insert(pos, "\n"+PARAGRAPH_INDENT);
                }
                else {
                    //enter
                    int pos = getSelectionStart();
                    Editable editable = getText();

                    editable.insert(pos, "\n");
                }

                data = Arguments.createMap();
                data.putString("type", "key_press");
                data.putInt("code", KeyEvent.KEYCODE_ENTER);
                data.putString("description", "enter");
                emitEvent("onEnterPressed", data);
            } else {
                data = Arguments.createMap();
                data.putString("type", "key_press");
                data.putInt("code", keyCode);
                emitEvent("onOtherKey", data);
            }
            Log.i(TAG,  "onKeyDown:"+keyCode);
            return super.onKeyDown(keyCode, event);
        }

        ///////////////////////////////////////////////////////////////
        @Override
        protected void onSelectionChanged (int selStart, int selEnd) {
            // Fires on every caret or selection move, including those made by setSelection and
            // selectAll in this class, so find and the theme setters also produce
            // onSelectionChanged events.
            Log.i(TAG,  "Selection changed[start:" +
                    selStart + ",end:" + selEnd + "]");

            WritableMap data;
            data = Arguments.createMap();
            data.putString("type", "selection_change");
            data.putInt("start", selStart);
            data.putInt("end", selEnd);

            emitEvent("onSelectionChanged", data);
        }

        /**
         * Feeds moves into a velocity tracker that is opened on touch down. On touch up it
         * measures the vertical velocity and, if the text can scroll in the swipe's direction,
         * starts a fling timer that ticks every 32 ms. A negative velocity (finger moving up) uses
         * FlyUpTask and a positive one uses FlyDownTask. The event is always passed on to EditText
         * as well.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:{
                    Log.i(TAG, "EditText:action move.");
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                    }
                }
                break;
                case MotionEvent.ACTION_UP:{
                    Log.i(TAG, "EditText:action up.");
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                        // A unit of 1000 gives velocity in pixels per second.
                        mVelocityTracker.computeCurrentVelocity(1000);
                        float vy = mVelocityTracker.getYVelocity();
                        Log.i(TAG, "vy:" + vy);
                        // The tracker is released here, so moves after this touch up are ignored
                        // until the next touch down.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                        scrollVelocity = (int)vy;

                        // For example, a release at -4800 px/s gives a rate of -1200 and a budget
                        // of 4800 px of scrolling.
                        flyRate = scrollVelocity/4;
                        boolean canScrollDown = canScrollVertically(1);
                        boolean canScrollUp = canScrollVertically(-1);
                        int scrollPos = getScrollY();
                        Log.i(TAG, "scroll pos:"+scrollPos+",can scroll down:"+canScrollDown +",can scroll up:" + canScrollUp);

                        if (scrollVelocity < 0 && canScrollDown) {
                            Log.i(TAG, "should fling up");
                            m_flingTimer = new Timer();
                            m_flingTimer.schedule(new LonelyEditView.FlyUpTask(), 0, 32);
                        } else if (scrollVelocity > 0 && canScrollUp) {
                            Log.i(TAG, "should fling down");
                            m_flingTimer = new Timer();
                            m_flingTimer.schedule(new LonelyEditView.FlyDownTask(), 0, 32);
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_DOWN:{
                Log.i(TAG, "EditText:action down.");
                // A new touch stops any running fling and resets the step.
                mVelocityTracker = VelocityTracker.obtain();
                flyStep = 0;
                    flyDecrease = 0;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(event);
                    }
                    if (LonelyEditView.this.m_flingTimer != null) {
                        try {
                            LonelyEditView.this.m_flingTimer.cancel();
                            LonelyEditView.this.m_flingTimer.purge();
                        } catch (Exception e) {
                        }
                    }
                }
                break;
                // When the gesture is cancelled, the tracker is released and any fling stops.
                case MotionEvent.ACTION_CANCEL:{
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    flyStep = 0;
                    if (LonelyEditView.this.m_flingTimer != null) {
                        try {
                            LonelyEditView.this.m_flingTimer.cancel();
                            LonelyEditView.this.m_flingTimer.purge();
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            }

            return super.onTouchEvent(event);
        }
    }

    ///////////////////////////////////////////////////////////////
    ///////格式化排版/////////
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            m_editText.setText((String) msg.obj);
            m_editText.invalidate();
        }
    };
    /**
     * Options for the next typeset pass, set by doTypeset.
     */
    boolean typesetIndent = false;
    boolean typesetParagraphSpace = false;
    String typesetText;
    /**
     * Rebuilds the text line by line. Lines are split on \n, \r\n or \r, and lines that are empty
     * after trimming half- and full-width spaces are dropped. Each kept line gets the optional
     * indent and is followed by the separator, so the result ends with a separator whenever any
     * line is kept.
     */
    Runnable typesetter = new Runnable() {
        @Override
        public void run() {
            typeset_busy  = true;
            String content = typesetText;
            // split drops trailing empty pieces; empty text yields one empty piece, which is then
            // skipped, so the result is empty.
            String fmt[] = content.split("\n|\r\n|\r");

            int count =fmt.length;
            String prefix = "";
            if (typesetIndent) {
                prefix = PARAGRAPH_INDENT;
            }
            String paragraphSeparator = "\n";
            if(typesetParagraphSpace) {
                // With paragraph spacing, each paragraph is followed by an extra line that holds
                // only the indent.
                paragraphSeparator = "\n" + PARAGRAPH_INDENT + "\n";
            }
            formattedTxt = "";
            for (int i = 0; i < count; i++) {
                String origin = fmt[i];

                int length = origin.length();
                String line = prefix;
                String p = Trim(origin);
                int lp = p.length();
                if (lp>0) {
                // A line with no spaces of either width is copied unchanged.
                if (origin.indexOf(' ')<0 && origin.indexOf(FULL_SPACE)<0) {
                    line += origin;
                } else {
                    // Otherwise spaces are filtered. A space as the first character is dropped,
                    // and a later space of either width is kept only when the character before it
                    // has a code of 126 or below and is not a half space. For example, "  ab  cd"
                    // becomes "ab cd", and a space after a non-ASCII character is removed.
                    for (int s = 0; s < length; s++) {
                        char sub = origin.charAt(s);

                        if (s == 0) {
                            if (sub != ' ' && sub != FULL_SPACE) {
                                line += sub;
                            }
                        } else {
                            if (sub != ' ' && sub != FULL_SPACE) {
                                line += sub;
                            }
                            else {
                                char pre = origin.charAt(s - 1);

                                if (pre <= 126 && pre != ' ') {
                                    line += sub;
                                }
                            }
                        }
                    }
                }

                formattedTxt += line;
                formattedTxt += paragraphSeparator;
                }
                else {
                    Log.i(TAG, "typeset:" + "empty paragraph skipped.");
                }
            }

            typeset_busy  = false;
            publishFormatted();
        }
    };
    /**
     * Records the options and a snapshot of the text, then queues the typesetter behind any
     * pending statistics pass on the shared worker. The result replaces the document and is also
     * sent as onFormatted.
     */
    public void doTypeset(boolean indent, boolean emptyLine) {
        typesetIndent = indent;
        typesetParagraphSpace = emptyLine;
        typesetText = m_editText.getText().toString(); // the text is read on the UI thread
        worker.execute(typesetter);
    }





    ///////////////////////////////////////////////
    /**
     * Event publishers.
     */
    private void publishStatistic() {
        // Runs on the worker thread right after a statistics pass and sends the seven counts as
        // onStatisticChanged.
        WritableMap data = Arguments.createMap();

        data.putString("type", "statistic");
        data.putInt("letters", LonelyEditView.letters);
        data.putInt("numbers", LonelyEditView.numbers);
        data.putInt("chars", LonelyEditView.chars);
        data.putInt("words", LonelyEditView.words);
        data.putInt("halfWidthSpaces", LonelyEditView.halfWidthSpaces);
        data.putInt("fullWidthSpaces", LonelyEditView.fullWidthSpaces);
        data.putInt("paragraphs", LonelyEditView.paragraphs);

        emitEvent("onStatisticChanged", data);
    }


    /**
     * Result of the last typeset pass. It is static, so every instance shares it, and both
     * updateDocument and publishFormatted read it.
     */
    static String formattedTxt = "";
    /**
     * Passes the text to mHandler, so setText runs on the handler's thread instead of the worker.
     */
    private void updateDocument() {
        Message msg = mHandler.obtainMessage(0, formattedTxt); // this typeset's text, not a later one's
        mHandler.sendMessage(msg);
    }
    /**
     * Replaces the document first, then sends the formatted text to JavaScript as the result.
     */
    private void publishFormatted() {
        updateDocument();

        WritableMap data = Arguments.createMap();
        data.putString("type", "format");
        data.putString("result", formattedTxt);

        emitEvent("onFormatted", data);
    }
    /**
     * Events go out under this view's id, including those raised inside LonelyEditText. The view
     * must have been created with a ReactContext, or the cast fails.
     */
    private void emitEvent(String eventName, WritableMap data) {
        ReactContext context = (ReactContext) getContext();
        context
                .getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), eventName, data);
    }

    /////////////////////////////////////////////////
    /////////////////////////////////////////////////
    public static String TrimLeft(String str) {
        // Strips only half-width and full-width spaces from the start; tabs and line breaks stay.
        // An empty or all-space string becomes empty.
        while (str.startsWith(" ") || str.startsWith("　")) {
            str = str.substring(1);
        }
        return str;
    }
    public static String TrimRight(String str) {
        // Applies the same rule at the end of the string.
        while (str.endsWith(" ") || str.endsWith("　")) {
            str = str.substring(0, str.length()-1);
        }
        return str;
    }
    /**
     * Trims both ends, as TrimLeft followed by TrimRight would; the typesetter uses it to detect
     * blank lines.
     */
    public static String Trim(String str) {
        while (str.startsWith(" ") || str.startsWith("　")) {
            str = str.substring(1);
        }
        while (str.endsWith(" ") || str.endsWith("　")) {
            str = str.substring(0, str.length()-1);
        }
        return str;
    }
}
