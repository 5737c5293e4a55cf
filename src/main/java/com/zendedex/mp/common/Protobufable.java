package com.zendedex.mp.common;

import com.google.protobuf.MessageLite;

/**
 * Objects that implement this interface are responsible for translating themselves to and from a
 * corresponding protobuf message.
 */
public interface Protobufable<T extends MessageLite> {

    public T createMessageLite();

    public Object restoreFrom(T proto);

}
