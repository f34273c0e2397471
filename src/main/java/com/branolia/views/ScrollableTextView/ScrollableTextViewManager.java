/*
 * Registers the native ScrollableTextView with React Native under the name ScrollableTextView and
 * routes JavaScript props and commands to its setters. Each of the props text, background,
 * foreground and textSize maps to one setter. Commands are looked up by name in getCommandsMap and
 * dispatched by integer id in receiveCommand. It also exports one direct event, onTextChanged,
 * that the view can send.
 */
package com.branolia.views.ScrollableTextView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class ScrollableTextViewManager extends SimpleViewManager<ScrollableTextView> {
    private final static String TAG = "ScrollableTextViewManager";

    static final String REACT_CLASS = "ScrollableTextView";
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Holds only the most recently created view. receiveCommand and the prop setters act on the
     * view passed to them, not on this field.
     */
    private ScrollableTextView _textView;

    private static final String COMMAND_SET_TEXT_NAME = "setText";
    private static final String COMMAND_COLOR_NAME = "setTextColor";
    private static final String COMMAND_BACKGROUND_NAME = "setBackgroundColor";
    private static final String COMMAND_FONT_SIZE_NAME = "setFontSize";
    private static final String COMMAND_THEME_NAME = "setTheme";

    /**
     * Each id differs from the others so the switch can tell them apart. The theme id is their OR:
     * 16384 | 8192 | 32768 = 57344, which matches no single id.
     */
    private static final int EDIT_SET_TEXT = 1;
    private static final int EDIT_SET_BACKGROUND = 8192;
    private static final int EDIT_SET_TEXT_COLOR = 16384;
    private static final int EDIT_SET_FONT_SIZE = 32768;

    // theme: font-color|background-color|font-size
    private static final int EDIT_SET_THEME = EDIT_SET_TEXT_COLOR | EDIT_SET_BACKGROUND | EDIT_SET_FONT_SIZE;

    @Override
    public ScrollableTextView createViewInstance(ThemedReactContext context) {
        // Each new instance overwrites _textView.
        _textView = new ScrollableTextView(context);
        return _textView;
    }

    @Override
    public void onDropViewInstance(ScrollableTextView view) {
        super.onDropViewInstance(view);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
            // Each EditEvent is exported as name to {registrationName: name}. onTextChanged
            // therefore maps to {registrationName: "onTextChanged"}, and JavaScript receives it
            // through a prop of that name.
            for (EditEvent event : EditEvent.values()) {
                    builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
            }
        return builder.build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Pairs the command names JavaScript sends with the ids receiveCommand switches on.
        Map<String, Integer> cmdMap = MapBuilder.of(COMMAND_SET_TEXT_NAME, EDIT_SET_TEXT,
                COMMAND_THEME_NAME, EDIT_SET_THEME,
                COMMAND_BACKGROUND_NAME, EDIT_SET_BACKGROUND,
                COMMAND_COLOR_NAME, EDIT_SET_TEXT_COLOR,
                COMMAND_FONT_SIZE_NAME, EDIT_SET_FONT_SIZE);
        return cmdMap;
    }

    @Override
    public void receiveCommand(ScrollableTextView textView, int commandId, @Nullable ReadableArray args) {
        // Arguments use fixed slots: 0 for text or background colour, 1 for text colour, 2 for
        // font size. These are the same slots the theme command reads, so a text-colour command
        // needs at least two entries and a size command three. args must be non-null for every
        // listed id.
        switch (commandId) {
            case EDIT_SET_TEXT:
                textView.setText(args.getString(0));
                break;

            case EDIT_SET_BACKGROUND:
                textView.setBackground(args.getString(0));
                break;

            case EDIT_SET_TEXT_COLOR:
                textView.setForeground(args.getString(1));
                break;

            case EDIT_SET_FONT_SIZE:
                textView.setTextSize(args.getInt(2));
                break;
            case EDIT_SET_THEME:
                // Passes slots 0 and 1 as strings and slot 2 as an int in a single call.
                textView.setTheme(args.getString(0), args.getString(1), args.getInt(2));
                break;
            // Ids missing from the commands map are ignored.
            default:
                break;
        }
    }

    /**
     * Prop setters run when JavaScript sets or changes the matching prop.
     */
    @ReactProp(name = "text")
    public void setText(ScrollableTextView v, String txt) {
        v.setText(txt);
    }

    @ReactProp(name = "background")
    public void setBackground(ScrollableTextView v, String bgc) {
        v.setBackground(bgc);
    }

    @ReactProp(name = "foreground")
    public void setForeground(ScrollableTextView v, String fgc) {
        v.setForeground(fgc);
    }

    @ReactProp(name = "textSize")
    public void setTextSize(ScrollableTextView v, int s) {
        v.setTextSize(s);
    }

    /**
     * These names are what JavaScript sees; toString returns them, so the export loop above uses
     * them as keys.
     */
    private enum EditEvent {
            EVENT_TEXT_CHANGED("onTextChanged"),
            ;

            private String mName;
            EditEvent(String name) {
                    mName = name;
            }

            @Override
            public String toString() {
                    return mName;
            }
    }
}
