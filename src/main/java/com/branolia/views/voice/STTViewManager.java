/*
 * Exposes STTView to React Native JavaScript as a native UI component. Each created view is
 * registered as a lifecycle listener on its context, and it is unregistered when dropped, after
 * listening is stopped. JavaScript drives the view through string-named commands, which are mapped
 * to integer ids and dispatched in receiveCommand. It also drives the view through props, each of
 * which passes a fixed key to setParameter. Speech events are exported as direct events whose
 * registration name equals the event name.
 */
package com.branolia.views.voice;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.branolia.utils.LogUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class STTViewManager extends SimpleViewManager<STTView> {
    /**
     * Holds only the most recently created view, since each createViewInstance overwrites it; the
     * methods below act on the view they are passed.
     */
    private STTView _sttView;

    private static final String TAG = "STTViewManager";
    static final String REACT_CLASS = "STTView";

    /*
    ops type definition
     */
    private static final int SPEECH_INPUT_START = 1;
    private static final int SPEECH_INPUT_STOP = 2;
    private static final int SPEECH_SET_PARAM = 3;

    private static final String COMMAND_START_NAME = "start";
    private static final String COMMAND_STOP_NAME = "stop";
    private static final String COMMAND_SET_PARAM_NAME = "setparam";

    /**
     * toString gives the JavaScript-facing name, which the event constants use as both key and
     * registrationName; for example, EVENT_END exports "onFinished".
     */
    private enum SpeechEvent {
        EVENT_BEGIN("onBegin"),
        EVENT_END("onFinished"),
        EVENT_RESULT("onResult"),
        EVENT_VOLUME("onVolumeChanged"),
        EVENT_ERROR("onError");

        private String mName;

        private SpeechEvent(String name){
            this.mName = name;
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
    public STTView createViewInstance(ThemedReactContext context) {
        _sttView = new STTView(context);
        context.addLifecycleEventListener(_sttView);
        return _sttView;
    }

    @Override
    public void onDropViewInstance(STTView view) {
        // The view is told to stop before it stops receiving lifecycle callbacks from its context.
        view.stopListening();
        ((ThemedReactContext) view.getContext()).removeLifecycleEventListener(view);
        super.onDropViewInstance(view);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (SpeechEvent event : SpeechEvent.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }

        return builder.build();
    }

    @Override
    @Nullable
    public Map<String, Integer> getCommandsMap() {
        // These names are what JavaScript passes to dispatch a command, and the ids must match the
        // cases in receiveCommand; for example, "stop" maps to 2 and reaches stopListening.
        return MapBuilder.of(
                COMMAND_START_NAME, SPEECH_INPUT_START,
                COMMAND_STOP_NAME, SPEECH_INPUT_STOP,
                COMMAND_SET_PARAM_NAME, SPEECH_SET_PARAM);
    }

    @Override
    public void receiveCommand(STTView sttView, int commandId, @Nullable ReadableArray args) {
        if (LogUtils.APP_DBG) Log.i(TAG, "received command from JS:" + commandId);
        switch (commandId) {
            case SPEECH_INPUT_START:
                sttView.startListening();
                break;
            case SPEECH_INPUT_STOP:
                sttView.stopListening();
                break;
            case SPEECH_SET_PARAM:
                // Expects args to hold the parameter key at index 0 and its value at index 1.
                sttView.setParameter(args.getString(0), args.getString(1));
                break;
            // Unknown command ids are ignored without logging beyond the debug line above.
            default: break;
        }
    }

    /**
     * Each prop below forwards its string value to setParameter under a key identical to the prop
     * name.
     */
    @ReactProp(name = "domain")
    public void setDomain(STTView v, String domain) {
        v.setParameter("domain", domain);
    }

    @ReactProp(name = "language")
    public void setLanguage(STTView v, String language) {
        v.setParameter("language", language);
    }

    @ReactProp(name = "accent")
    public void setAccent(STTView v, String accent) {
        v.setParameter("accent", accent);
    }

    @ReactProp(name = "vad_enable")
    public void setVadEnable(STTView v, String vad_enable) {
        v.setParameter("vad_enable", vad_enable);
    }

    @ReactProp(name = "vad_bos")
    public void setVadBos(STTView v, String vad_bos) {
        v.setParameter("vad_bos", vad_bos);
    }

    @ReactProp(name = "vad_eos")
    public void setVadEos(STTView v, String vad_eos) {
        v.setParameter("vad_eos", vad_eos);
    }
}
