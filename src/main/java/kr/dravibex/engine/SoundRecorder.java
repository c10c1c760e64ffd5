/*
 * Records microphone audio to dravibex.data in the app files folder. AmplitudeSamplingTask reads
 * the recorder's peak amplitude every 200 ms, after a 1 s delay, and reports it as a MIC level.
 * stop stops and releases the recorder, deletes the file and cancels the timer.
 */
package kr.dravibex.engine;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class SoundRecorder
{
	private String outputDir ;
	//The timer takes a sample of amplitude once every 200 millisecs.
	private Timer timer;
	private TimerTask sampleTask;
	private final String fileName = "/dravibex.data";
	private final long maxDurationMs = 60000L;
	/**
	 * Package-private so AmplitudeSamplingTask can read the listener and the recorder.
	 */
	ValueListener listener;
	MediaRecorder recorder;
	
	public SoundRecorder(Context context, ValueListener listener)
	{
		super();
		this.listener = listener;
		this.outputDir = context.getFilesDir().getAbsolutePath().toString();
	}
	
	/**
	 * Start recording.
	 */
	public final void start() {
		File directory = new File(outputDir);
		if(!directory.exists()){
			directory.mkdirs();
		}
		// If setup throws, recorder is left null yet sampling still starts; the task then reads an
		// amplitude of 0, which clamps to level 0.
		if(recorder == null) {
			try {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				recorder.setMaxDuration((int) this.maxDurationMs);
				recorder.setOutputFile(this.outputDir + fileName);
	
				recorder.prepare();
				recorder.start();
	
			} catch (Exception e) {
				recorder = null;
			}
		}
		
		timer = new Timer();
		sampleTask = new AmplitudeSamplingTask(this);
		timer.schedule(sampleTask, 1000, 200);
	}
		
	/**
	 * Stop recording.
	 */
	public final void stop() {
		if(recorder!=null) {
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
				//  it is called before start()
	
			}
			catch (RuntimeException e) {
				//  no valid audio data has been received
			}
			catch (Exception e) {
			}
			// Exceptions from stop() are swallowed, so release, file deletion and timer cancel
			// still run.
			recorder.release();
			recorder = null;
		}
		
		File fileObj = new File(this.outputDir + fileName);
		if(fileObj.exists()){
			fileObj.delete();
		}
		
		if(timer!=null)
			timer.cancel();
	}	
	
}
