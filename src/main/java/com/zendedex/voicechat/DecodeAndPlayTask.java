package com.zendedex.voicechat;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valvirel.android.kage.util.FilteredLog;

import java.io.StreamCorruptedException;

import org.xiph.speex.SpeexDecoder;

/**
 * Task that decodes a speex compressed byte stream and plays the decoded sounds.
 */
public class DecodeAndPlayTask implements Runnable {
	
	/** Simple default logging tag. */
	private static final String TAG = "DecodeAndPlayTask";
	
	private byte[] encodedBuf;
	private volatile boolean shouldStop = false;
	private AudioTrack player;
	private Runnable runWhenDone;
	
	/**
	 * Creates an auto-play task that will run and exit when playback is complete.
	 * 
	 * @param encodedBuf the audio buffer; compressed, in speex format.
	 */
	public DecodeAndPlayTask(byte[] encodedBuf) {
		this.encodedBuf = encodedBuf;
	}

	/**
	 * Sets a Runnable that will be run when the playback finishes.
	 * 
	 * @param runWhenDone will run, in the background thread, when playback finishes and the 
	 * decode and play thread exits.
	 */
	public void setRunWhenDone(Runnable runWhenDone) {
		this.runWhenDone = runWhenDone;
	}

	/**
	 * Stops active playback (if any), this call generally executes quickly but, due to the
	 * nature of data buffering in AudioTrack, may have a noticeable delay before actual
	 * playback stops. This is an asynchronous call, no waiting for the thread to exit.
	 */
	public void stop() {
		this.shouldStop = true;
		
		if (player != null) {
			FilteredLog.d(TAG, "Force Stopping playback: " + player);
			try {
				player.pause();
				player.flush();
			}
			catch (final Exception e) {
				// ignore, best effort
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			runForReal();
		}
		catch (final Exception e) {
			FilteredLog.e(TAG, "Error during playback", e);
		}
		finally {
			if (runWhenDone != null) {
				runWhenDone.run();
			}
		}
	}
	
	/**
	 * Does the actual work, called from the run() method.
	 */
	private void runForReal() {
		
		// Create player with the minimum buffer size
		final int bufferSize = AudioTrack.getMinBufferSize(RecordAndEncodeTask.PCM_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		player = new AudioTrack(AudioManager.STREAM_MUSIC, RecordAndEncodeTask.PCM_SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STATIC);
		
		// Full volume
		final float maxVolume = AudioTrack.getMaxVolume();
		player.setStereoVolume(maxVolume, maxVolume);

		// Decode the entire buffer
		final SpeexDecoder speexDecoder = new SpeexDecoder();
		final int NARROWBAND_MODE = 0;
		speexDecoder.init(NARROWBAND_MODE, RecordAndEncodeTask.PCM_SAMPLE_RATE / RecordAndEncodeTask.DOWNSAMPLE_FACTOR, 1, false);
		
		FilteredLog.d(TAG, "encodedBuf=" + encodedBuf.length);
		
		try {
			final long startTime = System.currentTimeMillis();
			short[] decodedBuf = new short[RecordAndEncodeTask.PCM_SAMPLE_RATE * 2]; // grown as needed, shrunk to fit below
			
			int nextOut = 0;
			int index = 0;
			while (index < encodedBuf.length) {
				
				// Each frame is prefixed by its unsigned byte length
				final int size = encodedBuf[index++] & 0xff;
				if (size > encodedBuf.length - index) {
					FilteredLog.e(TAG, "Error processing stream", new StreamCorruptedException("Truncated frame at " + index));
					return;
				}
				try {
					speexDecoder.processData(encodedBuf, index, size);
				}
				catch (final StreamCorruptedException e) {
					FilteredLog.e(TAG, "Error processing stream", e);
					return;
				}
				final int outSize = speexDecoder.getProcessedDataByteSize() / 2;
				if (outSize > decodedBuf.length - nextOut) {
					// Grow
					final short[] temp = new short[Math.max(decodedBuf.length * 2, nextOut + outSize)];
					System.arraycopy(decodedBuf, 0, temp, 0, nextOut);
					decodedBuf = temp;
				}
				speexDecoder.getProcessedData(decodedBuf, nextOut);
				nextOut += outSize;
				index += size;
			}
			
			// Resize ...
			if (nextOut < decodedBuf.length) {
				final short[] temp = new short[nextOut];
				System.arraycopy(decodedBuf, 0, temp, 0, nextOut);
				decodedBuf = temp;
			}

			final long endTime = System.currentTimeMillis();
			FilteredLog.d(TAG, "Time to decode=" + (endTime - startTime) + "ms. decodedSize=" + nextOut);
			
			/**
			 * Size to write to the player at once, in (short) units, rounded down to a multiple of
			 * RecordAndEncodeTask.DOWNSAMPLE_FACTOR so that each read chunk upsamples to exactly it.
			 */
			final int writeSize = (bufferSize / 2) / RecordAndEncodeTask.DOWNSAMPLE_FACTOR * RecordAndEncodeTask.DOWNSAMPLE_FACTOR;
			final int readSize = writeSize / RecordAndEncodeTask.DOWNSAMPLE_FACTOR;
			final short[] upsampled = new short[writeSize];
			
			player.play();
			for (int i = 0; !shouldStop && i < decodedBuf.length; i += readSize) {
				final int len = upsample(decodedBuf, i, readSize < (decodedBuf.length - i) ? readSize : decodedBuf.length - i, upsampled);
				player.write(upsampled, 0, len);
			}
			
			if (shouldStop) {
				player.pause();
				player.flush(); // throws away any buffered data
			}
		}
		finally {
			FilteredLog.d(TAG, "Stopping");
			if (player.getState() == AudioTrack.STATE_INITIALIZED) {
				player.stop();
			}
			player.release();
		}
	}
	
	/**
	 * Upsamples, scaling the buffer by RecordAndEncodeTask.DOWNSAMPLE_FACTOR.
	 * 
	 * @param source source data, in shorts.
	 * @param offset first element of source to upsample.
	 * @param length number of source elements to upsample.
	 * @param destination destination data, in shorts, filled from the start.
	 * @return the number of elements (shorts) upsampled to in the destination buffer.
	 */
	private int upsample(short[] source, int offset, int length, short[] destination) {
		int result = 0;
		int index = (length - 1) * RecordAndEncodeTask.DOWNSAMPLE_FACTOR;
		for (int i = offset + length - 1; i >= offset; i--) {
			for (int j = index; j < index + RecordAndEncodeTask.DOWNSAMPLE_FACTOR; j++) {
				destination[j] = source[i];
				result++;
			}
			index -= RecordAndEncodeTask.DOWNSAMPLE_FACTOR;
		}
		return result;
	}
	
}
