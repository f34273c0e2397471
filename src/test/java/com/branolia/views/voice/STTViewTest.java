/*
 * Drives an STTView through its manager with a recognizer whose results, volume and errors the
 * test feeds in by hand. It checks that props and setparam become recognizer parameters, that
 * results, volume changes and errors reach JavaScript as events, and that listening follows the
 * start and stop commands and the host's pause and resume.
 */
package com.branolia.views.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branolia.ReactHost;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class STTViewTest extends ReactHost {
    private STTViewManager manager;
    private STTView view;

    @Before
    public void createView() {
        manager = manager("STTView");
        view = manager.createView(themed, null);
    }

    @Test
    public void propsAndSetparamReachTheRecognizer() {
        // Each prop is passed to the recognizer under the same name and as a string.
        props(manager, view, "domain", "music", "language", "en_us", "accent", "cantonese",
                "vad_enable", "0", "vad_bos", "4000", "vad_eos", "2000");
        assertEquals("music", view.mIat.getParameter("domain"));
        assertEquals("en_us", view.mIat.getParameter("language"));
        assertEquals("cantonese", view.mIat.getParameter("accent"));
        assertEquals("0", view.mIat.getParameter("vad_enable"));
        assertEquals("4000", view.mIat.getParameter("vad_bos"));
        assertEquals("2000", view.mIat.getParameter("vad_eos"));

        command(manager, view, "setparam", "vad_eos", "1000");
        assertEquals("1000", view.mIat.getParameter("vad_eos"));
        // speed is not a key the view accepts, so it is left unset and logged.
        command(manager, view, "setparam", "speed", "50");
        assertNull(view.mIat.getParameter("speed"));
        // get(0) assumes that this is the first log entry under the STTView tag in this test.
        assertEquals("invalid parameter:[speed,50]", ShadowLog.getLogsForTag("STTView").get(0).msg);
    }

    @Test
    public void listensAndSendsResultsVolumeAndErrors() {
        command(manager, view, "start");
        assertTrue(view.mIat.isListening());

        // Each ws entry lists candidate words in cw, and only the first candidate is kept, so 今天
        // and 好 join into 今天好 and 金天 is dropped.
        view.onResult(new RecognizerResult(
                "{\"ws\":[{\"cw\":[{\"w\":\"今天\"},{\"w\":\"金天\"}]},{\"cw\":[{\"w\":\"好\"}]}]}"), true);
        assertEquals("今天好", lastEvent("onResult").data.getString("result"));

        view.onVolumeChanged(17, null);
        assertEquals(17, lastEvent("onVolumeChanged").data.getInt("volume"));
        events.clear();
        // The same volume given twice sends no second event, because only changes are reported.
        view.onVolumeChanged(17, null);
        assertNull(lastEvent("onVolumeChanged"));

        view.mIat.stopListening(); // the service ends a session on an error
        view.onError(new SpeechError(10118));
        assertEquals(10118, lastEvent("onError").data.getInt("code"));
        // The session was started by command and not stopped, so the view starts listening again
        // after the error.
        assertTrue(view.mIat.isListening());

        command(manager, view, "stop");
        assertFalse(view.mIat.isListening());
        // After stop, an error does not restart listening.
        view.onError(new SpeechError(10118));
        assertFalse(view.mIat.isListening());
    }

    @Test
    public void hostPauseAndResumeStopAndRestartListening() {
        command(manager, view, "start");
        // A host pause stops listening, and resume restarts it only when the view had been
        // started.
        context.onPause();
        assertFalse(view.mIat.isListening());
        context.onResume(activity);
        assertTrue(view.mIat.isListening());

        command(manager, view, "stop");
        context.onPause();
        context.onResume(activity);
        assertFalse(view.mIat.isListening());
    }
}
