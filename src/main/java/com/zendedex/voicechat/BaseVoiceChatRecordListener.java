package com.zendedex.voicechat;

/**
 * Empty implementation of the VoiceChatRecordListener. Subclass from this to only get the 
 * callbacks that you are interested in.
 */
public class BaseVoiceChatRecordListener implements VoiceChatRecordListener {

	@Override
	public void onRecordingStarted() {
	}

	@Override
	public void onRecordingStopped() {
	}

	@Override
	public void onRecordingReady(byte[] data, int durationMillis) {
	}

}
