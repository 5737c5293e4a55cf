/*
 * Builds Event protobuf messages from an integer type, an optional app type and at most one
 * extension. Every overload funnels into the four-argument generic method and passes null for
 * whatever the caller left out. The overloads that take a MessageLite.Builder call build() on it
 * first.
 */
package com.zendedex.mp.common;

import com.google.protobuf.GeneratedMessageLite.GeneratedExtension;
import com.google.protobuf.MessageLite;
import com.zendedex.mp.common.event.EventProtobuf.Event;
import com.zendedex.mp.common.event.EventProtobuf.Event.Builder;

public class EventUtils {

    private EventUtils() {
    }

    public static Event buildEvent(int type) {
        return buildEvent(type, (Integer) null, (GeneratedExtension<Event, Object>) null, (MessageLite) null);
    }

    public static Event buildEvent(int type, int appType) {
        return buildEvent(type, appType, (GeneratedExtension<Event, Object>) null, (MessageLite) null);
    }

    public static <Type> Event buildEvent(int type, GeneratedExtension<Event, Type> extension,
            MessageLite.Builder value) {
        // The builder is built here, so the event holds a snapshot of the builder's state at this
        // call.
        return buildEvent(type, null, extension, (Type) value.build());
    }

    public static <Type> Event buildEvent(int type, GeneratedExtension<Event, Type> extension, Type value) {
        return buildEvent(type, null, extension, value);
    }

    public static <Type> Event buildEvent(int type, Integer appType, GeneratedExtension<Event, Type> extension,
            MessageLite.Builder value) {
        return buildEvent(type, appType, extension, (Type) value.build());
    }

    public static <Type> Event buildEvent(int type, Integer appType, GeneratedExtension<Event, Type> extension,
            Type value) {
        // The app type and the extension are set only when they are non-null. A null leaves that
        // field unset rather than set to some default.
        Builder builder = Event.newBuilder().setType(type);
        if (appType != null) {
            builder.setAppType(appType);
        }
        if (extension != null) {
            builder.setExtension(extension, value);
        }
        return builder.build();
    }

}
