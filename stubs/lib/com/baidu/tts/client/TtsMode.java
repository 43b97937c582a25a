/*
 * Stand-in for the Baidu TTS SDK's mode (com.baidu.tts.client), which no registry serves.
 */
package com.baidu.tts.client;

public enum TtsMode {
    /**
     * Only MIX here, unlike the SDK, which also has ONLINE.
     */
    MIX
}
