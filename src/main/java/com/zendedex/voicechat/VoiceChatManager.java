package com.zendedex.voicechat;

import android.os.SystemClock;

import com.valvirel.android.kage.util.FilteredLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * High level controller type object that manages recording and playing back audio,
 * in speex format, compressed.
 */
public class VoiceChatManager {
	
	/** Simple default logging tag. */
	private static final String TAG = "VoiceChatManager";
	
	private static VoiceChatManager instance = new VoiceChatManager();

	/**
	 * Obtains a reference to the one and only VoiceChatManager for this process.
	 * 
	 * @return singleton.
	 */
	public static VoiceChatManager getInstance() {
		return instance;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Instance
	
	private ThreadPoolExecutor threadPool;
	
	/** The current record task, if any; replaced by each startPTT call. */
	private RecordAndEncodeTask recordAndEncodeTask = null;
	
	/** Modified when tasks are created and destroyed due to completion or cancellation. */
	private List<DecodeAndPlayTask> playTasks;
	
	/** Singleton c'tor. */
	private VoiceChatManager() {
		threadPool = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 20, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new ThreadFactory() {
					final AtomicInteger threadNumber = new AtomicInteger(1);
					@Override
					public Thread newThread(Runnable runnable) {
						return new Thread(runnable, TAG + threadNumber.getAndIncrement());
					}
				});
		
		playTasks = Collections.synchronizedList(new LinkedList<DecodeAndPlayTask>());		
	}
	
	/**
	 * Should be called when the game .. pauses/backgrounds.
	 */
	public void pause() {
		
		// Stops recording
		if (isRecording()) {
			this.recordAndEncodeTask.cancel();
		}
		
		// Stops playback
		stopAllPlayback();
	}
	
	/**
	 * Stops active playback. Cleans up resources. May be slow to actually stop indirectly 
	 * denoted playback (buffered data could continue to be played back for some time until
	 * the associated AudioTracks unwind).
	 */
	public void stopAllPlayback() {
		synchronized (playTasks) {
			final Iterator<DecodeAndPlayTask> iter = playTasks.iterator();
			while (iter.hasNext()) {
				final DecodeAndPlayTask playback = iter.next();
				iter.remove();
				playback.stop();
			}
		}
	}
	
	/**
	 * Queues the given audio for decoding and playback on a pool thread.
	 * 
	 * @param speexEncodedAudioData the speex encoded audio, as produced by a record task.
	 */
	public void playback(byte[] speexEncodedAudioData) {
		final DecodeAndPlayTask decodeAndPlayTask = new DecodeAndPlayTask(speexEncodedAudioData);
		decodeAndPlayTask.setRunWhenDone(new Runnable() {
			@Override
			public void run() {
				playTasks.remove(decodeAndPlayTask);
				FilteredLog.d(TAG, "playback finished " + decodeAndPlayTask);
			}
		});
		playTasks.add(decodeAndPlayTask);
		FilteredLog.d(TAG, "playback -> queueing " + decodeAndPlayTask);
		this.threadPool.execute(decodeAndPlayTask);
		FilteredLog.d(TAG, "threadPool active=" + threadPool.getActiveCount());
	}
	
	/**
	 * Enters recording mode: starts recording immediately, canceling and waiting for any
	 * record task still running.
	 */
	public void startPTT(VoiceChatRecordListener chatListener, int maxUtteranceLength) {
		if (isRecording()) {
			this.recordAndEncodeTask.cancel();
			
			// Wait for thread ...
			FilteredLog.d(TAG, "Cancelling existing record task");
			while (! this.recordAndEncodeTask.isDone()) {
				SystemClock.sleep(100);
			}
			FilteredLog.d(TAG, "Existing record task canceled");
		}
		
		final RecordAndEncodeTask newJob = new RecordAndEncodeTask(chatListener, maxUtteranceLength);
		this.threadPool.execute(newJob);
		recordAndEncodeTask = newJob;
	}
	
	/**
	 * @return true if currently in recording state.
	 */
	public boolean isRecording() {
		return recordAndEncodeTask != null && ! recordAndEncodeTask.isDone();
	}
	
	/**
	 * Leaves recording mode and stops recording; what was recorded so far is still processed.
	 */
	public void stopPTT() {
		if (recordAndEncodeTask != null) {
			recordAndEncodeTask.stopRecording();
		}
	}

}
