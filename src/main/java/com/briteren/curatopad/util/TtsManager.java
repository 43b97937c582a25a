/*
 * Wraps a shared speech synthesizer that reads text aloud. Construction configures it in order: a
 * listener that only logs each stage, credentials, authentication in mixed mode, the offline text
 * and speech model files from OfflineResources, and finally initTts. If setting up the resources
 * throws IOException, synthesizer becomes null and speak builds it again. A failure inside speak
 * releases the synthesizer and clears the singleton, so the next getInstance constructs a new
 * manager.
 */
package com.briteren.curatopad.util;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.briteren.curatopad.CuratoPadApp;

import java.io.IOException;

/*
	需要加入百度SDK
 */
public class TtsManager {
	public static TtsManager instance;

	/**
	 * Created lazily; after speak clears instance, this builds a new manager and runs the setup
	 * again.
	 */
	public static TtsManager getInstance() {
		if (instance == null) {
			instance = new TtsManager();
		}
		return instance;
	}

	private OfflineResources resources;
	private SpeechSynthesizer synthesizer;

	public TtsManager() {
		initSynthesizer();
	}

	/**
	 * Mutates the synthesizer returned by SpeechSynthesizer.getInstance, so the settings apply to
	 * that shared object; the model paths are set before initTts, which runs last.
	 */
	private void initSynthesizer() {
		try {
			synthesizer = SpeechSynthesizer.getInstance();
			synthesizer.setContext(CuratoPadApp.getContext());
			// Every callback only logs, so callers are never told when speech ends or fails.
			synthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
				@Override
				public void onSynthesizeStart(String utteranceId) {
					Logger.logVerbose("tts", "onSynthesizeStart:" + utteranceId);
				}

				@Override
				public void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
					Logger.logVerbose("tts", "onSynthesizeDataArrived:" + utteranceId + ";" + progress);
				}

				@Override
				public void onSynthesizeFinish(String utteranceId) {
					Logger.logVerbose("tts", "onSynthesizeFinish:" + utteranceId);
				}

				@Override
				public void onSpeechStart(String utteranceId) {
					Logger.logVerbose("tts", "onSpeechStart:" + utteranceId);
				}

				@Override
				public void onSpeechProgressChanged(String utteranceId, int progress) {
					Logger.logVerbose("tts", "onSpeechProgressChanged:" + utteranceId + ";" + progress);
				}

				@Override
				public void onSpeechFinish(String utteranceId) {
					Logger.logVerbose("tts", "onSpeechFinish:" + utteranceId);
				}

				@Override
				public void onError(String utteranceId, SpeechError speechError) {
					Logger.logVerbose("tts", "onError:" + utteranceId + ";" + "SpeechError:" + speechError);
				}
			});
			synthesizer.setAppId("YOUR_APP_ID");
			synthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");
			synthesizer.auth(TtsMode.MIX);
			resources = new OfflineResources(CuratoPadApp.getContext(), "F");
			synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, resources.getTextModelFile());
			synthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, resources.getSpeechModelFile());
			Logger.logVerbose("tts", "离线资源路径：" + resources.getTextModelFile() + ":" + resources.getSpeechModelFile());
			synthesizer.initTts(com.baidu.tts.client.TtsMode.MIX);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.logError("tts", "【error】:copy files from assets failed." + e.getMessage());
			synthesizer = null; // speak initializes again
		}
	}

	/**
	 *  播放
	 *  */
	public void speak(String text) {
		// If setup fails again, synthesizer stays null, the call below throws into the catch, and
		// nothing is spoken.
		if (synthesizer == null) {
			initSynthesizer(); // 重新初始化
		}
		try {
			synthesizer.speak(text); // 播放
		} catch (Exception e) {
			Logger.logVerbose("tts", "语音合成失败！");
			e.printStackTrace();
			if (synthesizer != null) {
				synthesizer.release(); //释放资源
			}
			// This object keeps its released synthesizer; only callers that fetch getInstance
			// again get a fresh manager.
			instance = null; // 重新初始化
		}
	}
}
