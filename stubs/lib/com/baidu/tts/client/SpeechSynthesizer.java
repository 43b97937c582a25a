/*
 * Stand-in for the Baidu TTS SDK's SpeechSynthesizer (com.baidu.tts.client), which no registry
 * serves. Speech synthesis is not rebuilt. The SDK's auth is a licence check made with the app's
 * placeholder keys: this stand-in always refuses it, so initTts and speak report an error to the
 * listener and speak nothing.
 */
package com.baidu.tts.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    /** Error code for a refused licence. */
    public static final int ERROR_AUTH = -1;

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private SpeechSynthesizerListener listener;
    private boolean authorized = false;
    private int utterances = 0;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public void setAppId(String appId) {
    }

    /**
     * The app id and keys are ignored here, whereas the SDK keeps them for its licence check; auth
     * refuses whatever they are.
     */
    public void setApiKey(String apiKey, String secretKey) {
    }

    /** The licence check: refused, whatever the keys. */
    public boolean auth(TtsMode mode) {
        authorized = false;
        return authorized;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public int initTts(TtsMode mode) {
        return authorized ? 0 : refuse("init");
    }

    public int speak(String text) {
        return authorized ? 0 : refuse(String.valueOf(utterances++));
    }

    public int release() {
        params.clear();
        return 0;
    }

    private int refuse(String utteranceId) {
        if (listener != null) {
            listener.onError(utteranceId, new SpeechError(ERROR_AUTH, "auth failed: no licence"));
        }
        return ERROR_AUTH;
    }
}
