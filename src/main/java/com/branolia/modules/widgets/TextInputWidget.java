/*
 * Exposes to React Native a native module, registered as "TextInputWidget", whose getText shows a
 * popup holding a title, a text field and an OK button. The method re-runs itself on the UI thread
 * and inflates its layout through the current activity. It keeps the most recent window and views
 * in fields. The callback receives the entered text only when it is not blank.
 */
package com.branolia.modules.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.branolia.R;

public class TextInputWidget extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "TextInputWidget";

    private static final String TAG = REACT_CLASS;

    Context context;
    Activity activity;
    PopupWindow popupWindow;
    TextView titleView;
    EditText textEdt;
    Button okBtn;

    public TextInputWidget(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void getText(final String title, final Callback callback) {
        // Posting to the main thread first keeps layout inflation and window display off the
        // bridge thread.
        if(!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getText(title, callback);
                }
            });
            return;
        }
        activity = getCurrentActivity();
        // With no current activity the call returns without ever invoking the callback.
        if(activity == null)
            return;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View _view = inflater.inflate(R.layout.text_innput, null);

        titleView = (TextView) _view.findViewById(R.id.titleView);
        titleView.setText(title);

        textEdt = (EditText) _view.findViewById(R.id.inputTextEdit);
        final EditText input = textEdt;
        // The click listener captures these final locals, so each OK button reads its own field
        // and closes its own window even after a later call replaces the fields.
        final PopupWindow popup = popupWindow = new PopupWindow(_view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        okBtn = (Button) _view.findViewById(R.id.okButton);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = input.getText().toString();
                // Whitespace-only input counts as empty: a toast is shown and the popup stays
                // open. Otherwise the untrimmed text is passed as the callback's sole argument.
                if(txt.trim().length() <= 0) {
                    Toast.makeText(context, R.string.username_prompt, Toast.LENGTH_LONG).show();
                } else if(callback != null) {
                    callback.invoke(txt);
                    popup.dismiss();
                }
            }
        });

        Drawable drawable = new ColorDrawable(Color.parseColor("#64646464"));
        popupWindow.setBackgroundDrawable(drawable);

        popupWindow.setFocusable(true);
        // Touches outside the window do not dismiss it; pressing OK with non-blank text and a
        // non-null callback does.
        popupWindow.setOutsideTouchable(false);

        // Shown at offset 0,0 from the top-left corner.
        popupWindow.showAtLocation(_view, Gravity.NO_GRAVITY, 0, 0);
    }
}
