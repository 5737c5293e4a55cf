package com.zendedex.voicechat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valvirel.android.kage.util.FilteredLog;

import org.xiph.speex.SpeexEncoder;

/**
 * Task that records and compresses speech. Implements Runnable.
 */
public class RecordAndEncodeTask implements Runnable {
	
	/** Simple default logging tag. */
	private static final String TAG = "RecordAndEncodeTask";
	
	/** 
	 * PCM sample rate used for recording and playback.
	 */
	static final int PCM_SAMPLE_RATE = 44100;
	
	/** 
	 * The PCM data read in is reduced by this factor before being handed to speex. Note that this is
	 * a shorter-cut way to reduce data than running a real low-pass filter on the input data. 
	 */
	static final int DOWNSAMPLE_FACTOR = PCM_SAMPLE_RATE / 8000;
	
	/** Ignored if the recording goes for less than this number of milliseconds. */
	private static final int MIN_CLIP_LENGTH_MILLIS = 200; 
	
	private volatile boolean recording = true;
	private volatile boolean canceled = false;
	private volatile boolean isDone = false;
	private int maxRecordLengthMillis;
	private VoiceChatRecordListener chatListener;
	
	/**
	 * Task that will record audio until stopped, canceled or the max length is reached. Not
	 * re-usable. Do something useful in your onRecordingReady method of your
	 * VoiceChatRecordListener implementation.
	 * 
	 * @param chatListener will receive callbacks during the recording process.
	 * @param maxRecordLengthMillis the max length in milliseconds to record.
	 */
	public RecordAndEncodeTask(VoiceChatRecordListener chatListener, int maxRecordLengthMillis) {
		this.chatListener = chatListener != null ? chatListener : new BaseVoiceChatRecordListener();
		this.maxRecordLengthMillis = maxRecordLengthMillis;
	}
	
	/**
	 * Stops recording ensuring that whatever has been recorded up until now gets processed
	 * (compressed, sent, etc). 
	 */
	public void stopRecording() {
		recording = false;
	}
	
	/**
	 * Stops recording and doesn't process/send any recorded data.
	 */
	public void cancel() {
		if (recording && ! canceled) {
			// canceled is set first so the recording thread skips onRecordingReady()
			canceled = true;
			recording = false;
		}
	}
	
	/**
	 * @return true if done recording (this task has run).
	 */
	public boolean isDone() {
		return isDone;
	}
	
	@Override
	public void run() {
		try {
			runForReal();
		}
		catch (final Exception e) {
			FilteredLog.e(TAG, "Error during record", e);
		}
		finally {
			isDone = true;
			recording = false;
		}
	}
	
	/**
	 * Does the actual work. Called from the run() method.
	 */
	private void runForReal() {

		if (canceled) {
			return;
		}

		// Min buffer to use for recording.
		final int bufferSize = AudioRecord.getMinBufferSize(PCM_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		if (bufferSize <= 0) {
			throw new RuntimeException("Failed to get min buf size. Error=" + bufferSize);
		}

		final SpeexEncoder speexEncoder = new SpeexEncoder();
		final int NARROWBAND_MODE = 0;
		final int ENCODER_QUALITY = 10;
		final int PCM_SAMPLE_RATE_DOWNSAMPLED = PCM_SAMPLE_RATE / DOWNSAMPLE_FACTOR;
		final int CHANNELS = 1;
		speexEncoder.init(NARROWBAND_MODE, ENCODER_QUALITY, PCM_SAMPLE_RATE_DOWNSAMPLED, CHANNELS);
		speexEncoder.getEncoder().setDtx(true);
		speexEncoder.getEncoder().setVad(true);
		speexEncoder.getEncoder().setVbr(true);
		speexEncoder.getEncoder().setVbrQuality(1);
		final int frameSize = speexEncoder.getFrameSize();
		
		final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, PCM_SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);

		try {
			final short[] buffer = new short[bufferSize / 2];
			
			// Downsample track
			final short[] downsampledTrack = new short[PCM_SAMPLE_RATE_DOWNSAMPLED * maxRecordLengthMillis / 1000];
			byte[] encodedBuf = new byte[downsampledTrack.length * 2 / Math.max(1, maxRecordLengthMillis / 1000)]; // a starting point, will grow if needed
			int nextOut = 0; // next output element in downsampledTrack 
			int len = 0; // length read from recorder

			recorder.startRecording();
			this.chatListener.onRecordingStarted();
			FilteredLog.d(TAG, "Recording Started");
			
			while (nextOut < downsampledTrack.length) {

				if (! recording && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
				
				// Read in data from the microphone ...
				len = recorder.read(buffer, 0, buffer.length);
				if (len < 0) {
					if (recording) {
						throw new RuntimeException("Error reading: " + len);
					} else {
						len = 0; // force exit of this loop
					}
				}
				
				if (len != 0 || recording) {
					final int outLen = downSample(buffer, len, downsampledTrack, nextOut);
					nextOut += outLen;
				}
				else {
					FilteredLog.d(TAG, "Done recording");
					break;
				}
			}

			if (canceled) {
				// No onRecordingReady call
				FilteredLog.d(TAG, "Recording canceled");
				return;
			}
			
			final int lengthMillis = (nextOut * 1000) / PCM_SAMPLE_RATE_DOWNSAMPLED;

			if (lengthMillis < MIN_CLIP_LENGTH_MILLIS) {
				FilteredLog.d(TAG, "Clip is too short - " + lengthMillis + "ms");
				return;
			}
			
			// Compress it in frameSize chunks, each prefixed by its byte length
			final long startTime = System.currentTimeMillis();
			int nextPos = 0;
			int index = 0;
			while (nextPos + frameSize <= nextOut) {
				speexEncoder.processData(downsampledTrack, nextPos, frameSize);
				final int size = speexEncoder.getProcessedDataByteSize();
				if (size > 255) {
					throw new IllegalStateException("Frame too large");
				}
				
				if (index + 1 + size > encodedBuf.length) {
					// Grow
					final byte[] temp = new byte[index + 1 + size];
					System.arraycopy(encodedBuf, 0, temp, 0, encodedBuf.length);
					encodedBuf = temp;
				}
				encodedBuf[index] = (byte) size;
				speexEncoder.getProcessedData(encodedBuf, index + 1);
				index += (1 + size);
				nextPos += frameSize;
			}
			
			// Consolidate ...
			if (index < encodedBuf.length) {
				final byte[] newData = new byte[index]; // all meaningful data
				System.arraycopy(encodedBuf, 0, newData, 0, index);
				encodedBuf = newData;
			}
				
			FilteredLog.d(TAG, "Time to encode " + (nextOut * 2) + " bytes to " + encodedBuf.length
					+ " compressed bytes; " + lengthMillis + "ms of data was " + (System.currentTimeMillis() - startTime) + "ms");
			
			recording = false;
			this.chatListener.onRecordingReady(encodedBuf, lengthMillis);
		}
		catch (final Exception e) {
			FilteredLog.e(TAG, "Error recording/encoding", e);
		}
		finally {
			FilteredLog.d(TAG, "Stopping");
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
			recorder.release();

			this.chatListener.onRecordingStopped();
		}
	}
	
	/**
	 * Downsamples the buffer by a factor of DOWNSAMPLE_FACTOR. Functionally similar to taking
	 * every Nth element, but since this averages the readings it is preferred. If needed run
	 * at least a small LPF on this data to deal with aliases.
	 * 
	 * @param source source buffer, in shorts.
	 * @param sourceLength length (number of shorts) of meaningful data in source buffer.
	 * @param destination destination buffer.
	 * @param nextOut next position in destination buffer to write to.
	 * @return number of shorts written to destination buffer.
	 */
	private int downSample(short[] source, int sourceLength, short[] destination, int nextOut) {
		int len = 0;
		int readPos = 0;
		
		while (readPos < sourceLength && nextOut < destination.length) {

			// Scale down by averaging groups of DOWNSAMPLE_FACTOR
			long sum = 0; // there will never be more than DOWNSAMPLE_FACTOR summed 
			int done = readPos + DOWNSAMPLE_FACTOR;
			int sumCount = 0;
			while (readPos < sourceLength && readPos < done) {
				final short val = source[readPos++];
				sum += val;
				sumCount++;
			}
			// avg
			final short avg = (short) (sum / sumCount);
			destination[nextOut++] = avg;
			len++;
		}
		return len;
	}


}
