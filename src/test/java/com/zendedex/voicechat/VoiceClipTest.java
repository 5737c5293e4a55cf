/*
 * Feeds Robolectric's shadow microphone a sine tone and records a one-second clip with
 * RecordAndEncodeTask, run on the test thread. The clip is then decoded with DecodeAndPlayTask,
 * also on the test thread. The decoded sample count is read back from the decoder's debug log, so
 * the log level is raised just for the decode.
 */
package com.zendedex.voicechat;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.Log;

import com.valvirel.android.kage.util.FilteredLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A clip recorded and Speex-encoded by RecordAndEncodeTask decodes, in DecodeAndPlayTask, to the same length. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // voice chat needs none of the app
public class VoiceClipTest {

    @Test
    public void recordedToneDecodesToClipLength() {
        // The phase is kept in an array so the anonymous source can advance it, which keeps the
        // sine continuous from one read to the next.
        final double[] phase = {0};
        // The microphone hears a 440 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(phase[0]));
                    phase[0] += 2 * Math.PI * 440 / RecordAndEncodeTask.PCM_SAMPLE_RATE;
                }
                // Every read is answered in full, with all requested samples.
                return size;
            }
        });
        final byte[][] clip = new byte[1][];
        final int[] clipMillis = new int[1];
        new RecordAndEncodeTask(new BaseVoiceChatRecordListener() {
            @Override
            public void onRecordingReady(byte[] data, int lengthMillis) {
                clip[0] = data;
                clipMillis[0] = lengthMillis;
            }
        }, 1000).run();
        assertNotNull("no clip recorded", clip[0]);
        assertEquals(1000, clipMillis[0]);

        FilteredLog.setLevel(Log.DEBUG);
        new DecodeAndPlayTask(clip[0]).run();
        FilteredLog.setLevel(Log.WARN);
        int decoded = -1;
        // If several entries match, the last one read wins; if none matches, decoded stays -1 and
        // fails the range check.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DecodeAndPlayTask")) {
            Matcher m = Pattern.compile("decodedSize=(\\d+)").matcher(item.msg);
            if (m.find()) {
                decoded = Integer.parseInt(m.group(1));
            }
        }
        // 8820 samples a second after downsampling; the last partial 160-sample frame is not encoded.
        int expected = clipMillis[0] * (RecordAndEncodeTask.PCM_SAMPLE_RATE / RecordAndEncodeTask.DOWNSAMPLE_FACTOR) / 1000;
        // With 8820 samples a second and a 1000 ms clip, expected is 8820. The 55 whole 160-sample
        // frames give 8800, inside the accepted range of 8661 to 8820.
        assertTrue("decoded " + decoded + " of " + expected, decoded > expected - 160 && decoded <= expected);
    }
}
