/* Stand-in for the Alibaba NUI speech SDK (a cloud speech client no registry serves): only the members the two managers call. */
package com.alibaba.idst.nui;

public class Constants {
    public enum NuiEvent {
        EVENT_TRANSCRIBER_STARTED, EVENT_ASR_PARTIAL_RESULT, EVENT_SENTENCE_END, EVENT_VAD_START,
        EVENT_VAD_END, EVENT_TRANSCRIBER_COMPLETE, EVENT_ASR_ERROR, EVENT_MIC_ERROR
    }

    public enum AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    public enum LogLevel {
        LOG_LEVEL_VERBOSE, LOG_LEVEL_NONE;

        public static int toInt(LogLevel level) {
            return level.ordinal();
        }
    }

    public enum VadMode { TYPE_P2T }

    public enum ModeType { MODE_STREAM_INPUT_TTS }

    public enum NuiVprEvent { }
}
