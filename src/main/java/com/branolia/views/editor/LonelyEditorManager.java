/*
 * Exposes LonelyEditView to React Native as a native view registered under the name
 * "LonelyEditView". Creating a view registers it with the main activity's keyboard listener, and
 * dropping it unregisters it again. JavaScript drives the view in three ways. Props are forwarded
 * to setters on the view. Commands are resolved from names to integer ids through getCommandsMap,
 * then dispatched in receiveCommand with positional arguments. Events listed in EditEvent are
 * exported as direct events so JavaScript handlers with matching names receive them.
 */
package com.branolia.views.editor;

import com.branolia.MainActivity;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class LonelyEditorManager extends SimpleViewManager<LonelyEditView> {

    private static final String TAG = LonelyEditorManager.class.getSimpleName();

    /**
     * Holds the view built most recently; every createViewInstance call overwrites it, so with
     * several editors it refers only to the last one.
     */
    private LonelyEditView _editor;
    static final String REACT_CLASS = "LonelyEditView";

    // 编辑器事件
    private enum EditEvent {
        EVENT_TEXT_CHANGED("onTextChanged"),
        EVENT_SELECTION_CHANGED("onSelectionChanged"),
        EVENT_ENTER_PRESSED("onEnterPressed"),
        EVENT_OTHER_KEY_PRESSED("onOtherKey"),
        EVENT_STATISTIC_CHANGED("onStatisticChanged"),
        EVENT_FORMATTED("onFormatted"),
        EVENT_KEYBOARD_HIDE("onKeyboardHide"),
        EVENT_KEYBOARD_SHOW("onKeyboardShow");

        private String mName;
        EditEvent(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public LonelyEditView createViewInstance(ThemedReactContext context){
        // The new view is registered as a keyboard watcher before it is returned, so it can
        // receive keyboard show and hide notices from the start.
        _editor = new LonelyEditView(context);
        MainActivity.instance.keyboardListener.addKeyboardWatcher(_editor);
        return _editor;
    }

    @Override
    public void onDropViewInstance(LonelyEditView view) {
        // Unregisters the view before the base class drops it, mirroring the registration in
        // createViewInstance so the listener stops holding a dropped view.
        MainActivity.instance.keyboardListener.removeKeyboardWatcher(view);
        super.onDropViewInstance(view);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Builds one entry per EditEvent, with the same string used as the key and as
        // registrationName. For example, "onTextChanged" maps to {registrationName:
        // "onTextChanged"}, so a JavaScript prop named onTextChanged receives that event.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (EditEvent event : EditEvent.values()) {
            builder.put(
                    event.toString(),
                    MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {

        // Starts the map with six name-to-id pairs. The remaining pairs are added to the same map
        // with put, so the result holds all 19 commands.
        Map<String,Integer> cmdMap = MapBuilder.of(
                COMMAND_SET_TEXT_NAME, EDIT_SET_TEXT,
                COMMAND_APPEND_NAME, EDIT_APPEND,
                COMMAND_INSERT_NAME, EDIT_INSERT,
                COMMAND_CLEAR_NAME, EDIT_CLEAR,
                COMMAND_ENTER_NAME, EDIT_ENTER,
                COMMAND_BACKSPACE_NAME, EDIT_BACKSPACE);
        cmdMap.put(COMMAND_FOCUS_NAME, FOCUS_TEXT_INPUT);
        cmdMap.put(COMMAND_BLUR_NAME, BLUR_TEXT_INPUT);
        cmdMap.put(COMMAND_SET_SELECTION, SET_SELECTION);
        cmdMap.put(COMMAND_FOCUS_START, FOCUS_START);
        cmdMap.put(COMMAND_FOCUS_END, FOCUS_END);
        cmdMap.put(COMMAND_SCROLL_TO, SCROLL_TO);
        cmdMap.put(COMMAND_SCROLL_TO_LINE, SCROLL_TO_LINE);
        cmdMap.put(COMMAND_SCROLL_TO_CURSOR, SCROLL_TO_CURSOR);
        cmdMap.put(COMMAND_FIND, FIND);
        cmdMap.put(COMMAND_DISABLE_INPUT_NAME, DISABLE_SOFT_INPUT);
        cmdMap.put(COMMAND_ENABLE_INPUT_NAME, ENABLE_SOFT_INPUT);
        cmdMap.put(COMMAND_THEME_NAME, EDIT_SET_THEME);
        cmdMap.put(COMMAND_TYPESET, DO_TYPESET);

        return cmdMap;
    }

    @Override
    public void receiveCommand(LonelyEditView edtView, int commandId, @Nullable ReadableArray args) {

        // Arguments are read by position and must match each command. SET_SELECTION and SCROLL_TO
        // take two ints. FIND takes a string and a boolean. EDIT_SET_THEME takes two strings and
        // an int. DO_TYPESET takes two booleans. An id not listed here falls to default and is
        // ignored.
        switch (commandId) {
            case EDIT_SET_TEXT:
                // setText, append and insert each read a single string from index 0.
                edtView.setText(args.getString(0));
                break;
            case EDIT_APPEND:
                edtView.append(args.getString(0));
                break;
            case EDIT_INSERT:
                edtView.insert(args.getString(0));
                break;
            case EDIT_CLEAR:
                edtView.clear();
                break;
            case EDIT_ENTER:
                edtView.enter();
                break;
            case EDIT_BACKSPACE:
                edtView.backspace();
                break;
            case FOCUS_TEXT_INPUT:{
                // focus and blur share one setter, passing true or false respectively.
                edtView.setFocus(true);
                break;
            }
            case BLUR_TEXT_INPUT:{
                edtView.setFocus(false);
                break;
            }
            case SET_SELECTION:{
                edtView.setSelection(args.getInt(0), args.getInt(1));
                break;
            }
            case FOCUS_START:
                edtView.focusStart();
                break;
            case FOCUS_END:
                edtView.focusEnd();
                break;
            case SCROLL_TO:
                edtView.scrollTo(args.getInt(0), args.getInt(1));
                break;
            case SCROLL_TO_LINE:
                edtView.scrollToLine(args.getInt(0));
                break;
            case SCROLL_TO_CURSOR:
                edtView.scrollToCursor();
                break;
            case FIND:
                edtView.find(args.getString(0), args.getBoolean(1));
                break;
            case DISABLE_SOFT_INPUT:
                edtView.disableInputType();
                break;
            case ENABLE_SOFT_INPUT:
                edtView.enableInputType();
                break;
            case EDIT_SET_THEME:
                edtView.setTheme(args.getString(0),args.getString(1), args.getInt(2));
                break;
            case DO_TYPESET:
                edtView.doTypeset(args.getBoolean(0), args.getBoolean(1));
                break;
            default:
                break;
        }
    }

    @ReactProp(name = "background")
    public void setBackground(LonelyEditView v, String bgc) {
        v.setBackground(bgc);
    }

    @ReactProp(name = "foreground")
    public void setForeground(LonelyEditView v, String fgc) {
        v.setForeground(fgc);
    }

    @ReactProp(name = "textSize")
    public void setTextSize(LonelyEditView v, int s) { v.setTextSize(s);}

    @ReactProp(name = "indent")
    public void setIndent(LonelyEditView v, boolean idt) {
        v.setIndent(idt);
    }

    /**
     * Maps the boolean prop onto the same two methods that the enableSoftInput and
     * disableSoftInput commands call.
     */
    @ReactProp(name = "inputEnable")
    public void setInputEnable(LonelyEditView v, boolean enable) {
        if (enable) {
            v.enableInputType();
        } else {
            v.disableInputType();
        }
    }

    // command id
    private static final int EDIT_SET_TEXT = 0x00000001;
    private static final int EDIT_APPEND = 0x00000002;
    private static final int EDIT_INSERT = 0x00000004;
    private static final int EDIT_CLEAR = 0x00000008;
    private static final int EDIT_ENTER = 0x00000010;
    private static final int EDIT_BACKSPACE = 0x0000020;
    private static final int FOCUS_TEXT_INPUT = 0x0000100;
    private static final int BLUR_TEXT_INPUT = 0x0000200;
    private static final int SET_SELECTION = 0x0000400;
    private static final int FOCUS_START = 0x0000800;
    private static final int FOCUS_END = 0x0001000;
    private static final int SCROLL_TO = 0x0002000;
    private static final int SCROLL_TO_LINE = 0x0004000;
    private static final int SCROLL_TO_CURSOR = 0x0008000;
    private static final int FIND = 0x00010000;
    private static final int DISABLE_SOFT_INPUT = 0x01000000;
    private static final int ENABLE_SOFT_INPUT = 0x02000000;
    private static final int EDIT_SET_THEME = 0x10000000;
    private static final int DO_TYPESET = 0x20000000;

    // command name
    private static final String COMMAND_SET_TEXT_NAME = "setText";
    private static final String COMMAND_APPEND_NAME = "append";
    private static final String COMMAND_INSERT_NAME = "insert";
    private static final String COMMAND_CLEAR_NAME = "clear";
    private static final String COMMAND_ENTER_NAME = "enter";
    private static final String COMMAND_BACKSPACE_NAME = "backspace";
    private static final String COMMAND_FOCUS_NAME = "focus";
    private static final String COMMAND_BLUR_NAME = "blur";
    private static final String COMMAND_SET_SELECTION = "setSelection";
    private static final String COMMAND_FOCUS_START = "focusStart";
    private static final String COMMAND_FOCUS_END = "focusEnd";
    private static final String COMMAND_SCROLL_TO = "scrollTo";
    private static final String COMMAND_SCROLL_TO_LINE = "scrollToLine";
    private static final String COMMAND_SCROLL_TO_CURSOR = "scrollToCursor";
    private static final String COMMAND_FIND = "find";
    private static final String COMMAND_DISABLE_INPUT_NAME = "disableSoftInput";
    private static final String COMMAND_ENABLE_INPUT_NAME = "enableSoftInput";
    private static final String COMMAND_THEME_NAME = "setTheme";
    private static final String COMMAND_TYPESET = "doTypeset";
}
