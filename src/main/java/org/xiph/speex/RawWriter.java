package org.xiph.speex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class allows the user to write a file of raw speex packets.
 */
public class RawWriter extends AudioFileWriter {
    private OutputStream out;

    /**
     * Throws NullPointerException if called before open.
     */
    public void close() throws IOException {
        out.close();
    }

    public void open(File file) throws IOException {
        // Removes any old file, so the output starts empty.
        file.delete();
        out = new FileOutputStream(file);
    }

    public void open(String filePath) throws IOException {
        open(new File(filePath));
    }

    /**
     * Raw output has no header, so the comment is dropped.
     */
    public void writeHeader(String comment) throws IOException {
        // do nothing
    }

    public void writePacket(byte[] data, int offset, int len)
            throws IOException {
        // Packets go back to back with no length or framing between them.
        out.write(data, offset, len);
    }
}
