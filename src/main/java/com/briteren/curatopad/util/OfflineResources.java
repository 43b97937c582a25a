/*
 * Copies the text model and the voice's speech model from the app's assets into the model
 * directory when constructed, then hands out the two absolute paths. The speech model's asset name
 * is built from the voice argument, and both paths are fixed for the object's life.
 */
package com.briteren.curatopad.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Copies the offline TTS models from assets into the model folder, once, and gives their paths.
 */
public class OfflineResources {
    private static final String TEXT_MODEL = "bd_etts_text.dat";

    private final String textModelFile;
    private final String speechModelFile;

    /**
     * @param voice the speaker, e.g. "F"; its speech model is bd_etts_speech_F.dat
     */
    public OfflineResources(Context context, String voice) throws IOException {
        AssetManager assets = context.getApplicationContext().getAssets();
        String dir = FileUtil.getModelDir(context);
        String speechModel = "bd_etts_speech_" + voice + ".dat";
        textModelFile = dir + "/" + TEXT_MODEL;
        speechModelFile = dir + "/" + speechModel;
        // The text model is copied before the speech model; an IOException from either copy
        // propagates, so no object exists with a missing file.
        FileUtil.copyAsset(assets, TEXT_MODEL, textModelFile, false);
        FileUtil.copyAsset(assets, speechModel, speechModelFile, false);
    }

    public String getTextModelFile() {
        return textModelFile;
    }

    public String getSpeechModelFile() {
        return speechModelFile;
    }
}
