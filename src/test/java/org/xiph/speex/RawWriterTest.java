/*
 * Encodes three frames of a sine wave with Speex and checks that RawWriter's file holds exactly
 * the encoded packets, back to back and in order. writeHeader must add nothing, and no bytes may
 * be left over from the longer file it writes over.
 */
package org.xiph.speex;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesPacketsBackToBackWithoutHeaderOverAnOldFile() throws Exception {
        SpeexEncoder encoder = new SpeexEncoder();
        // Arguments are mode 0 (narrowband), quality 8, 8000 Hz and one channel, in the order
        // SpeexEncoder.init takes them.
        encoder.init(0, 8, 8000, 1);
        short[] pcm = new short[encoder.getFrameSize()];
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        File file = folder.newFile("clip.spx");
        Files.write(file.toPath(), new byte[1000]); // an old, longer file
        RawWriter writer = new RawWriter();
        writer.open(file.getPath());
        writer.writeHeader("comment");
        for (int frame = 0; frame < 3; frame++) {
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (8000 * Math.sin((frame * pcm.length + i) * 0.3));
            }
            encoder.processData(pcm, 0, pcm.length);
            // Each packet is built two bytes into a larger buffer, so the writer must honour the
            // offset and length it is given.
            byte[] packet = new byte[encoder.getProcessedDataByteSize() + 2];
            int len = encoder.getProcessedData(packet, 2);
            writer.writePacket(packet, 2, len);
            expected.write(packet, 2, len);
        }
        writer.close();
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
    }
}
