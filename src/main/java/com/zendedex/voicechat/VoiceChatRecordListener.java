package com.zendedex.voicechat;

/**
 * Listener interface for recording audio for later playback.
 */
public interface VoiceChatRecordListener {

	/**
	 * Recording has started.
	 */
	public void onRecordingStarted();
	
	/**
	 * Recording has stopped.
	 */
	public void onRecordingStopped();
	
	/**
	 * Upon completing the compression process, this callback is triggered.
	 * 
	 * @param speexCompressedAudioData the encoded bytes, maintains frame breaks 
	 * for later playback.
	 * @param lengthMillis how long it takes to play back the data.
	 */
	public void onRecordingReady(byte[] speexCompressedAudioData, int lengthMillis);
	
}
