/*
 * Bridges ObjectInput and ObjectOutput with protobuf lite length-delimited encoding, and supplies
 * two FormatHandlers that print event and app type numbers as enum names. writeExternal asks a
 * Protobufable for its message and writes it with a length prefix. readExternal merges one
 * delimited message into a caller-supplied builder, builds it and hands the result to restoreFrom.
 * The two methods must therefore be used as a pair on the same stream. When the object stream is
 * not itself a byte stream, a small adapter forwards each call.
 */
package com.zendedex.mp.common;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;
import com.zendedex.mp.common.ProtobufFormatter.FormatHandler;
import com.zendedex.mp.common.event.EventProtobuf.AppType;
import com.zendedex.mp.common.event.EventProtobuf.EventType;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class ProtobufUtils {

    private static final FormatHandler EVENT_TYPE_FORMAT_HANDLER = new FormatHandler() {
        @Override
        public String format(Object fieldValue) {
            Integer value = (Integer) fieldValue;
            // A value below 30 is used as an index into EventType.values(); for example, 2 prints
            // the name of the third constant. A value of 30 or more prints as the plain number. A
            // value below 30 needs a matching constant, and a negative value always throws
            // ArrayIndexOutOfBoundsException.
            return (value < 30) ? EventType.values()[value].name() : value.toString();
        }
    };

    private static final FormatHandler APP_TYPE_FORMAT_HANDLER = new FormatHandler() {
        @Override
        public String format(Object fieldValue) {
            Integer value = (Integer) fieldValue;
            // The same rule as the event handler, with 1000 as the cutoff and AppType as the enum.
            return (value < 1000) ? AppType.values()[value].name() : value.toString();
        }
    };

    private ProtobufUtils() {
    }

    public static FormatHandler getEventTypeFormatHandler() {
        return EVENT_TYPE_FORMAT_HANDLER;
    }

    public static FormatHandler getAppTypeFormatHandler() {
        return APP_TYPE_FORMAT_HANDLER;
    }

    public static <T extends MessageLite> void writeExternal(ObjectOutput out, Protobufable<T> protobufable)
            throws IOException {
        OutputStream os = getOutputStream(out);
        T proto = protobufable.createMessageLite();
        proto.writeDelimitedTo(os);
    }

    public static OutputStream getOutputStream(ObjectOutput os) {
        // ObjectOutputStream is already an OutputStream and is used directly. Any other
        // ObjectOutput is wrapped.
        return (os instanceof OutputStream) ? (OutputStream) os : new ObjectOutputToOutputStream(os);
    }

    public static InputStream getInputStream(ObjectInput in) {
        return (in instanceof InputStream) ? (InputStream) in : new ObjectInputToInputStream(in);
    }

    public static <T extends MessageLite> void readExternal(ObjectInput in, MessageLite.Builder protoBuilder,
            Protobufable<T> protobufable) throws IOException {
        readExternal(in, protoBuilder, protobufable, null);
    }

    public static <T extends MessageLite> void readExternal(ObjectInput in, MessageLite.Builder protoBuilder,
            Protobufable<T> protobufable, ExtensionRegistryLite extensionRegistry) throws IOException {
        InputStream is = getInputStream(in);
        // mergeDelimitedFrom returns false when the stream ends before a message starts, and that
        // case becomes an EOFException. Merging combines the new fields with anything already in
        // protoBuilder, so a fresh builder is expected. Without a registry, extension fields are
        // not parsed as extensions.
        boolean result = (extensionRegistry == null) ? protoBuilder.mergeDelimitedFrom(is) : protoBuilder
                .mergeDelimitedFrom(is, extensionRegistry);
        if (!result) {
            throw new EOFException("Builder.mergeDelimitedFrom() failed");
        }
        @SuppressWarnings("unchecked")
        T proto = (T) protoBuilder.build();
        protobufable.restoreFrom(proto);
    }

    public static byte[] writeDelimitedToByteArray(MessageLite proto) {
        // 1024 is only the starting capacity, and the buffer grows as needed. The in-memory stream
        // does not throw IOException in practice, so the checked exception is rewrapped as
        // unchecked.
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        try {
            proto.writeDelimitedTo(os);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return os.toByteArray();
    }

    /**
     * Forwards every read, skip, available and close call unchanged. Closing the adapter closes
     * the underlying ObjectInput.
     */
    private static final class ObjectInputToInputStream extends InputStream {

        ObjectInput delegate;

        ObjectInputToInputStream(ObjectInput delegate) {
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException {
            return delegate.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return delegate.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return delegate.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return delegate.skip(n);
        }

        @Override
        public int available() throws IOException {
            return delegate.available();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

    }

    /**
     * Forwards every write, flush and close call unchanged, so closing the adapter closes the
     * ObjectOutput.
     */
    private static final class ObjectOutputToOutputStream extends OutputStream {

        ObjectOutput delegate;

        ObjectOutputToOutputStream(ObjectOutput delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            delegate.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            delegate.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

    }

}
