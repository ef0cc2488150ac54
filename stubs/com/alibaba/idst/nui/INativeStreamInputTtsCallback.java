/* Stand-in for the Alibaba NUI speech SDK (a cloud speech client no registry serves): only the members the two managers call. */
package com.alibaba.idst.nui;

public interface INativeStreamInputTtsCallback {
    enum StreamInputTtsEvent {
        STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED, STREAM_INPUT_TTS_EVENT_SENTENCE_BEGIN,
        STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE, STREAM_INPUT_TTS_EVENT_TASK_FAILED
    }

    void onStreamInputTtsEventCallback(StreamInputTtsEvent event, String taskId, String sessionId, int retCode,
            String errorMsg, String timestamp, String allResponse);

    void onStreamInputTtsDataCallback(byte[] data);

    void onStreamInputTtsLogTrackCallback(Constants.LogLevel level, String log);
}
