package kr.dravibex.engine;

import android.media.MediaRecorder;

import java.util.TimerTask;

/**
 * Runs every 200 ms after a 1 s delay. Each run turns the peak amplitude since the last call into
 * a 0-100 level.
 */
final class AmplitudeSamplingTask extends TimerTask {

	final SoundRecorder recorder;
	AmplitudeSamplingTask(final SoundRecorder recorder) {
		this.recorder = recorder;
	}
	
	@Override
	public final void run() {
		ValueListener listener = this.recorder.listener;
		// stop() may stop and drop the recorder on another thread meanwhile; its reading is then 0.
		MediaRecorder mic = this.recorder.recorder;
		double amplitude = 0.0;
		try {
			amplitude = mic != null ? mic.getMaxAmplitude() : 0.0;
		} catch (RuntimeException e) {
		}
		// 진폭을 dB로 변환한 뒤 40~75 범위로 제한하고 0~100 비율로 환산한다.
		double level = Math.log10(amplitude / 51805.5336 / 0.0002) * 20.0;
		if (level <= 40.0) {
			level = 40.0;
		} else if (level >= 75.0) {
			level = 75.0;
		}
		listener.onValue("MIC", String.valueOf((level - 40.0) / 35.0 * 100.0));
	}
}
