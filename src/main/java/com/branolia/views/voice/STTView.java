/*
 * A React Native view that runs an iFlytek SpeechRecognizer continuously and passes its callbacks
 * to JavaScript as view events. The constructor creates and configures the recognizer.
 * startListening clears the stop flag and starts a session with this view as listener, and
 * stopListening sets the flag again. While the flag is clear, end of speech and errors start a new
 * session, so recognition loops until stopListening. Results, errors and volume changes go out as
 * maps with a "type" key through RCTEventEmitter under this view's id, and host pause and resume
 * stop and restart the session without touching the flag.
 */
package com.branolia.views.voice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.branolia.utils.JsonParser;
import com.branolia.utils.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class STTView extends View implements RecognizerListener, LifecycleEventListener {
    private static final String TAG = "STTView";
    /**
     * Static, so it is shared by every STTView instance. Starting at 0 means a first reading of 0
     * is never sent.
     */
    private static int lastVolume = 0;
    private Context m_context = null;

    // 语音识别对象
    SpeechRecognizer mIat = null;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    /**
     * Starts true, so no callback or host resume restarts listening before the first
     * startListening call.
     */
    private boolean m_bStop = true; // 标记是否为停止状态

    public STTView(Context context) {
        super(context);

        m_context = context;

        initSpeechRecognizer();
    }

    /**
     * If createRecognizer returns null, later calls skip the recognizer: setParameter does nothing
     * and startListening only logs.
     */
    private void initSpeechRecognizer() {
        mIat = SpeechRecognizer.createRecognizer(m_context, null);

        if (null != mIat) {
            // 以下语音听写参数设置仅供参考
            mIat.setParameter("domain", "iat");
            mIat.setParameter("language","zh_cn");
            mIat.setParameter("accent","mandarin");
            mIat.setParameter("vad_enable", "1");
            // These defaults can be overridden through setParameter before the next
            // startListening.
            mIat.setParameter("vad_bos", "8000");
            mIat.setParameter("vad_eos", "8000");

            if (LogUtils.APP_DBG) Log.i(TAG, "speech recongnizer created.");
        }
        else {
            Log.e(TAG, "failed to create speech recongnizer.");
        }
    }

    @Override
    public void onResult(RecognizerResult results, boolean isLast) {
        // Each result chunk is parsed and sent on its own as it arrives, so the JavaScript side
        // sees partial texts in order.
        String text = JsonParser.parseIatResult(results.getResultString());
        if (LogUtils.APP_DBG) Log.i("Recognize Result:", text);
        WritableMap event = Arguments.createMap();
        event.putString("type", "speech_result");
        event.putString("result", text);
        // The cast requires that the view was created with a ReactContext; any other Context
        // throws ClassCastException here.
        ReactContext reactContext = (ReactContext)this.getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "onResult", event);
    }

    @Override
    public void onError(SpeechError error) {
        String errStr = error.getPlainDescription(true);
        Log.e(TAG, "error:[" + error.getErrorCode() + "," + errStr + "]");
        WritableMap event = Arguments.createMap();
        event.putString("type", "speech_error");
        event.putInt("code", error.getErrorCode());
        event.putString("description", errStr);
        ReactContext reactContext = (ReactContext)this.getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "onError", event);
        // The error event is sent first, then the session is restarted, so JavaScript sees every
        // error even while listening keeps going.
        if (false == m_bStop) {
            startListening(); // restart input listening
        }
    }

    @Override
    public void onBeginOfSpeech() {
        if (LogUtils.APP_DBG) Log.i(TAG, "speech input begin.");
        // The map is cleared here; no shown code ever adds to it.
        mIatResults.clear(); // clear recognize result cache, new speech input comes
    }

    @Override
    public void onVolumeChanged(int volume, byte[] arg) {
        // Only changes are sent. For example, readings 3, 3, 5 starting from 0 produce two events,
        // for 3 and 5.
        if (volume != lastVolume) {
            if (LogUtils.APP_DBG) Log.i(TAG, "volume changed:" + volume);
            lastVolume = volume;
            // notify speech service client to change display
            WritableMap event = Arguments.createMap();
            event.putString("type", "speech_volume");
            event.putInt("volume", volume);
            ReactContext reactContext = (ReactContext)this.getContext();
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "onVolumeChanged", event);
        }
    }

    @Override
    public void onEndOfSpeech() {
        if (LogUtils.APP_DBG) Log.i(TAG, "speech input end.");
        // Restarting on end of speech is what keeps dictation continuous across pauses in speech.
        if (false == m_bStop) {
            startListening(); // restart input listening
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        if (LogUtils.APP_DBG) Log.i(TAG, "STT event:" + eventType + "," + arg1 + "," + arg2);
    }

    public void setParameter(String name, String value) {
        if (LogUtils.APP_DBG) Log.i(TAG, "set iat parameter[" + name + "," + value + "]");
        if (null != mIat) {
            // Only these six names are passed on; any other name is logged and ignored. By Java's
            // switch rules, a null name throws NullPointerException.
            switch (name) {
                case "domain":
                    mIat.setParameter("domain", value);
                    break;
                case "language":
                    mIat.setParameter("language", value);
                    break;
                case "accent":
                    mIat.setParameter("accent", value);
                    break;
                case "vad_enable":
                    mIat.setParameter("vad_enable", value);
                    break;
                case "vad_bos":
                    mIat.setParameter("vad_bos", value);
                    break;
                case "vad_eos":
                    mIat.setParameter("vad_eos", value);
                    break;
                default:
                    Log.e(TAG, "invalid parameter:[" + name + "," + value + "]");
                    break;
            }
        }
    }

    public void startListening() {
        // The flag is cleared even when mIat is null or the start fails, so later callbacks and
        // host resume still try to restart.
        m_bStop = false;
        if (null != mIat) {
            int ret = mIat.startListening(this);
            // A nonzero return code is only logged. No event reaches JavaScript for it.
            if (ret != 0) {
                Log.e(TAG, "听写失败,错误码：" + ret);
                SpeechError se = new SpeechError(ret);
                Log.w(TAG, "错误描述:" + se.getPlainDescription(true));
            }
            else {
                if (LogUtils.APP_DBG) Log.i(TAG, "start speech listening.");
            }
        } else {
            Log.e(TAG, "null?");
        }
    }

    public void stopListening() {
        if (LogUtils.APP_DBG) Log.i(TAG, "stop speech listening.");
        // The flag is set before stopping, so any end-of-speech or error callback that follows
        // sees it and does not restart.
        m_bStop = true;
        if (null != mIat) {
            mIat.stopListening();
        }
    }

    @Override
    public void onHostResume() {
        if (LogUtils.APP_DBG) Log.i(TAG, "onHostResume");
        if (false == m_bStop) {
            if (null != mIat) {
                if (LogUtils.APP_DBG) Log.i(TAG, "start speech listening by host resume.");
                // This calls the recognizer directly, so a failing return code is neither checked
                // nor logged.
                mIat.startListening(this);
            } else {
                if (LogUtils.APP_DBG) Log.i(TAG, "speech sdk has not been initialized.");
            }
        }
    }

    @Override
    public void onHostPause() {
        if (LogUtils.APP_DBG) Log.i(TAG, "onHostPause");
        if (false == m_bStop) {
            if (null != mIat) {
                if (LogUtils.APP_DBG) Log.i(TAG, "stop speech listening by host pause.");
                // m_bStop stays false, which is how onHostResume knows to restart the session.
                mIat.stopListening();
            } else {
                if (LogUtils.APP_DBG) Log.i(TAG, "speech sdk has not been initialized.");
            }
        }
    }

    @Override
    public void onHostDestroy() {
        if (LogUtils.APP_DBG) Log.i(TAG, "onHostDestroy");
    }
}
