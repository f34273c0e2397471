/*
 * Exposes to React Native JavaScript a native module, registered as "PopupMenu", whose
 * showPopupWindow builds a PopupWindow of tappable text items at given screen coordinates. The
 * call moves to the UI thread and validates the options map. It then copies the item texts and
 * optional tags into fields and builds a horizontal or vertical LinearLayout of TextViews
 * separated by one-pixel lines. Errors invoke the callback with a single message string. A tap
 * dismisses the window and invokes the callback with null, "buttonClicked" and the item's tag.
 * Each call overwrites the shared fields with its own window and views.
 */
package com.branolia.modules.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.branolia.R;

public class PopupMenu extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "PopupMenu";

    private static final String TAG = REACT_CLASS;

    /**
     * Option keys read from the map passed by JavaScript: items must be an array of strings, and
     * tags is an optional parallel array of strings.
     */
    static final String ITEM_TEXT = "items";
    static final String ITEM_TAG = "tags";
    static final String FONT_SIZE = "font_size";
    static final String MARGIN = "margin";
    static final String STYLE = "style";
    static final String TEXT_COLOR = "text_color";
    static final String WINDOW_COLOR = "window_color";

    /**
     * Options 的 horizontal 表示水平布局；"vertical" 表示垂直布局。
     */
    static final String LAYOUT_DIRECTION = "layout_direction";
    /**
     * Only an exact, case-sensitive match of "horizontal" selects the horizontal layout; any other
     * value, such as "Vertical" or "grid", falls through to the vertical one.
     */
    static final String DIRECTION_HORIZONTAL = "horizontal";
    static final String DIRECTION_VERTICAL = "vertical";

    /**
     * this const is action of callback.
     */
    static final String ACTION_BUTTON_CLICKED = "buttonClicked";

    RelativeLayout frameLayout;
    LinearLayout horizontalLayout;
    LinearLayout verticalLayout;
    Activity activity;
    Context context;
    /**
     * Rebuilt on every call, so these hold the views and values of the most recent popup only; the
     * click listeners rely on the locals they captured at build time instead.
     */
    TextView[] menuItems;
    String[] itemText;
    String[] itemTags;
    int fontSize;
    int textColor;
    PopupWindow popupWindow;

    public PopupMenu(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void showPopupWindow(final ReadableMap options, final int x, final int y, final Callback callback) {
        // Bridge calls arrive off the main thread, so the method re-posts itself with the same
        // arguments to the UI thread and returns; every view below is created and shown there.
        if(!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPopupWindow(options, x, y, callback);
                }
            });
            return;
        }
        // Without a current activity there is nothing to inflate into, so the callback gets an
        // error message as its only argument and no popup is shown.
        activity = getCurrentActivity();
        if(activity == null) {
            if(callback != null)
                callback.invoke("no activity to show the popup in.");
            return;
        }
        if(options == null) {
            if(callback != null)
                callback.invoke("options must be not null");
            return;
        }

        // The literal "items" is the same key as ITEM_TEXT.
        if(!options.hasKey("items")) {
            if(callback != null)
                callback.invoke("options must has key 'items'.");
            return;
        }

        if(ReadableType.Array != options.getType(ITEM_TEXT)) {
            if(callback != null)
                callback.invoke("'items' of options must be an Array.");
            return;
        }
        
        ReadableArray itemTxtAry = options.getArray(ITEM_TEXT);
        // An empty array is accepted: the menu is then built with no items and no separators.
        final int len = itemTxtAry.size();
        itemText = new String[len];

        int i;
        for(i = 0; i < len; i ++) {
            itemText[i] = itemTxtAry.getString(i);
        }

        // Defaults to empty so that every item falls back to its own text as its tag; a missing or
        // non-array tags value is ignored without an error.
        itemTags = new String[0];
        if(options.hasKey(ITEM_TAG)) {
            if(ReadableType.Array == options.getType(ITEM_TAG)) {
                ReadableArray itemTagAry = options.getArray(ITEM_TAG);
                int tag_len = itemTagAry.size();
                // Extra tags are dropped. With 3 items and 5 tags only the first 3 are kept; with
                // 3 items and 1 tag, items 2 and 3 use their text as their tag.
                if(tag_len > len)
                    tag_len = len;
                itemTags = new String[tag_len];

                for(i = 0; i < tag_len; i ++) {
                    itemTags[i] = itemTagAry.getString(i);
                }
            }
        }

        if(options.hasKey(FONT_SIZE)) {
            fontSize = options.getInt(FONT_SIZE);
        } else {
            // The single-argument setTextSize reads this value as scaled pixels, so the default 18
            // follows the user's font scale.
            fontSize = 18;
        }

        // Click listeners capture this final local, so a later call that replaces popupWindow does
        // not redirect taps on this menu to the newer window.
        final PopupWindow popup = popupWindow = new PopupWindow(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        final View _view;
        if(options.hasKey(LAYOUT_DIRECTION)) {
            Log.i(TAG, options.getString(LAYOUT_DIRECTION));
            if(options.getString(LAYOUT_DIRECTION).equals(DIRECTION_HORIZONTAL)) {//init the horizontal popup window view.
                Log.i(TAG, "init horizontal menu");
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _view = inflater.inflate(R.layout.popup_menu_horizontal, null);

                horizontalLayout = (LinearLayout) _view.findViewById(R.id.horizontalContentLayout);
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

                final int cnt = itemText.length;
                menuItems = new TextView[cnt];
                final ViewGroup.LayoutParams menuItemLayoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // One pixel wide and as tall as the row, so each separator forms a vertical rule
                // between neighbouring items.
                final ViewGroup.LayoutParams separatorLayoutParams =
                        new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                for(i = 0; i < cnt; i ++) {
                    menuItems[i] = new TextView(activity);
                    menuItems[i].setText(itemText[i]);
                    menuItems[i].setTextSize(fontSize);
                    menuItems[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    menuItems[i].setPadding(9, 9, 9, 9);
                    menuItems[i].setClickable(true);

                    final String tag;
                    // Items beyond the tag array report their own text; with items ["A","B"] and
                    // tags ["x"], a tap on B reports "B".
                    if(i < itemTags.length) {
                        tag = itemTags[i];
                    } else {
                        tag = itemText[i];
                    }

                    menuItems[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a null callback a tap leaves the popup open; otherwise the
                            // popup is dismissed before the result is reported.
                            if(callback != null) {
                                popup.dismiss();
                                callback.invoke(null, ACTION_BUTTON_CLICKED, tag);
                            }
                        }
                    });

                    horizontalLayout.addView(menuItems[i]);

                    // Separators go only between items: 3 items give 2 separators, and a single
                    // item gets none.
                    if(i < cnt - 1) {
                        View separator = new View(activity);
                        separator.setBackgroundColor(Color.rgb(169, 169, 169));
                        horizontalLayout.addView(separator, separatorLayoutParams);
                    }
                }
            } else {                  //init the vertical popup window view.
                Log.i(TAG, "init vertical menu");
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _view = inflater.inflate(R.layout.popup_menu_vertical, null);

                verticalLayout = (LinearLayout) _view.findViewById(R.id.verticalContentLayout);

                final int cnt = itemText.length;
                menuItems = new TextView[cnt];
                final ViewGroup.LayoutParams menuItemLayoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Full width and one pixel tall, so each separator forms a horizontal rule between
                // stacked items.
                final ViewGroup.LayoutParams separatorLayoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                for(i = 0; i < cnt; i ++) {
                    menuItems[i] = new TextView(activity);
                    menuItems[i].setText(itemText[i]);
                    menuItems[i].setTextSize(fontSize);
                    menuItems[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    menuItems[i].setPadding(9, 9, 9, 9);
                    menuItems[i].setClickable(true);

                    final String tag;
                    if(i < itemTags.length) {
                        tag = itemTags[i];
                    } else {
                        tag = itemText[i];
                    }

                    menuItems[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(callback != null) {
                                popup.dismiss();
                                callback.invoke(null, ACTION_BUTTON_CLICKED, tag);
                            }
                        }
                    });

                    verticalLayout.addView(menuItems[i], menuItemLayoutParams);

                    if(i < cnt - 1) {
                        View separator = new View(activity);
                        separator.setBackgroundColor(Color.rgb(169, 169, 169));
                        verticalLayout.addView(separator, separatorLayoutParams);
                    }
                }
            }
        } else {//init the vertical popup window view.
            // Having no layout_direction key gives the same vertical menu as any value other than
            // "horizontal".
            Log.i(TAG, "init vertical menu by default");
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _view = inflater.inflate(R.layout.popup_menu_vertical, null);

            verticalLayout = (LinearLayout) _view.findViewById(R.id.verticalContentLayout);

            final int cnt = itemText.length;
            menuItems = new TextView[cnt];
            final ViewGroup.LayoutParams menuItemLayoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final ViewGroup.LayoutParams separatorLayoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            for(i = 0; i < cnt; i ++) {
                menuItems[i] = new TextView(activity);
                menuItems[i].setText(itemText[i]);
                menuItems[i].setTextSize(fontSize);
                menuItems[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                menuItems[i].setPadding(9, 9, 9, 9);
                menuItems[i].setClickable(true);

                // The same tag fallback as in the other branches: the tag at the same index if
                // there is one, otherwise the item text.
                final String tag = i < itemTags.length ? itemTags[i] : itemText[i];

                menuItems[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callback != null) {
                            popup.dismiss();
                            callback.invoke(null, ACTION_BUTTON_CLICKED, tag);
                        }
                    }
                });

                verticalLayout.addView(menuItems[i], menuItemLayoutParams);

                if(i < cnt - 1) {
                    View separator = new View(activity);
                    separator.setBackgroundColor(Color.rgb(169, 169, 169));
                    verticalLayout.addView(separator, separatorLayoutParams);
                }
            }
        }

        popupWindow.setContentView(_view);

        Drawable drawable;
        if(options.hasKey(WINDOW_COLOR)) {
            // Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB; an unparseable string
            // throws here, before the popup is shown.
            drawable = new ColorDrawable(Color.parseColor(options.getString(WINDOW_COLOR)));
        } else {
            drawable = new ColorDrawable(Color.TRANSPARENT);
        }
        popupWindow.setBackgroundDrawable(drawable);

        // Being focusable and outside-touchable lets a tap outside the window, or the back key,
        // dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Touches that reach the root view without being consumed by a clickable item, for example
        // on padding or separators, dismiss the popup; returning true consumes them.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(popup.isShowing()){
                    popup.dismiss();
                }
                return true;
            }
        });

        // With NO_GRAVITY, x and y are offsets from the top-left corner; they are used as given,
        // with no conversion from JavaScript units.
        popupWindow.showAtLocation(_view, Gravity.NO_GRAVITY, x, y);
    }
}
