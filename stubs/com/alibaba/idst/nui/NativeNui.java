/* Stand-in for the Alibaba NUI speech SDK (a cloud speech client no registry serves): only the members the two managers call. */
package com.alibaba.idst.nui;

import android.os.Handler;
import android.os.Looper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.INativeStreamInputTtsCallback.StreamInputTtsEvent;

/**
 * Recognition pulls 640-byte frames on its own thread and reports, as text, how many bytes it has
 * heard. Synthesis answers each text with 100 ms of 16 kHz 16-bit mono tone per character; its
 * events and audio come through the caller's looper, in the order the calls were made.
 */
public class NativeNui {
    private INativeNuiCallback callback;
    private Thread dialog;
    private volatile boolean pulling;
    private volatile int heard;
    private INativeStreamInputTtsCallback ttsCallback;
    private Handler tts;

    public NativeNui() {
    }

    public NativeNui(Constants.ModeType mode) {
    }

    private static boolean hasAppKey(String json) {
        try {
            JSONObject obj = JSON.parseObject(json);
            return obj != null && !obj.getString("app_key").isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level, boolean save) {
        if (!hasAppKey(params)) return 240001;
        this.callback = callback;
        return 0;
    }

    public int setParams(String params) {
        return 0;
    }

    public synchronized int startDialog(Constants.VadMode mode, String params) {
        if (callback == null) return 240002;
        endDialog();
        heard = 0;
        pulling = true;
        final INativeNuiCallback cb = callback;
        dialog = new Thread(() -> {
            cb.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
            cb.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED, 0, 0, null, null);
            byte[] frame = new byte[640];
            while (pulling) {
                int n = cb.onNuiNeedAudioData(frame, frame.length);
                if (n > 0) {
                    heard += n;
                    cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, 0, null, result());
                } else {
                    // Nothing to hear yet: ask again one frame (20 ms) later.
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                }
            }
        });
        dialog.start();
        return 0;
    }

    private AsrResult result() {
        AsrResult r = new AsrResult();
        r.asrResult = heard + " bytes";
        r.allResponse = "{\"payload\":{\"result\":\"" + r.asrResult + "\"}}";
        return r;
    }

    private boolean endDialog() {
        if (dialog == null) return false;
        pulling = false;
        try { dialog.join(); } catch (InterruptedException ignored) { }
        dialog = null;
        return true;
    }

    public synchronized int stopDialog() {
        if (!endDialog()) return 240003;
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, 0, 0, null, result());
        callback.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null, result());
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        return 0;
    }

    public synchronized int cancelDialog() {
        if (!endDialog()) return 240003;
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        return 0;
    }

    public int startStreamInputTts(INativeStreamInputTtsCallback callback, String ticket, String params,
            String sessionId, int level, boolean save) {
        if (!hasAppKey(ticket)) return 240004;
        cancelStreamInputTts();
        ttsCallback = callback;
        tts = new Handler(Looper.myLooper());
        report(StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED);
        return 0;
    }

    private void report(StreamInputTtsEvent event) {
        final INativeStreamInputTtsCallback cb = ttsCallback;
        tts.post(() -> cb.onStreamInputTtsEventCallback(event, "", "", 0, "", "", ""));
    }

    public int sendStreamInputTts(String text) {
        if (ttsCallback == null) return 240005;
        report(StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SENTENCE_BEGIN);
        final INativeStreamInputTtsCallback cb = ttsCallback;
        for (int i = 0; i < text.length(); i++) {
            final byte[] pcm = new byte[3200];
            double hz = 200 + text.charAt(i) % 64 * 10;
            for (int s = 0; s < pcm.length / 2; s++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * hz * s / 16000));
                pcm[2 * s] = (byte) v;
                pcm[2 * s + 1] = (byte) (v >> 8);
            }
            tts.post(() -> cb.onStreamInputTtsDataCallback(pcm));
        }
        return 0;
    }

    public int asyncStopStreamInputTts() {
        if (ttsCallback == null) return 240005;
        report(StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE);
        ttsCallback = null;
        return 0;
    }

    public int cancelStreamInputTts() {
        if (tts != null) tts.removeCallbacksAndMessages(null);
        ttsCallback = null;
        return 0;
    }

    public int release() {
        synchronized (this) {
            endDialog();
        }
        cancelStreamInputTts();
        callback = null;
        return 0;
    }
}
