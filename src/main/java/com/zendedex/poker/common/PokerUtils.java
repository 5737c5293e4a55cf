/*
 * Holds shared protobuf helpers for poker messages: an extension registry with every poker
 * extension registered, and two formatter handlers that turn integer event and app types into enum
 * names. Event types under 30 come from the common event enum and higher ones from the poker enum,
 * and the event type handler reuses getEventTypeString for this.
 */
package com.zendedex.poker.common;

import com.google.protobuf.ExtensionRegistryLite;
import com.zendedex.mp.common.ProtobufFormatter;
import com.zendedex.mp.common.event.EventProtobuf;

public class PokerUtils {

    public static final ExtensionRegistryLite POKER_PROTOBUF_REGISTRY;

    public static final ProtobufFormatter.FormatHandler EVENT_TYPE_FORMAT_HANDLER;
    public static final ProtobufFormatter.FormatHandler APP_TYPE_FORMAT_HANDLER;

    static {
        POKER_PROTOBUF_REGISTRY = ExtensionRegistryLite.newInstance();
        PokerProtobuf.registerAllExtensions(POKER_PROTOBUF_REGISTRY);

        EVENT_TYPE_FORMAT_HANDLER = new ProtobufFormatter.FormatHandler() {
            @Override
            public String format(Object value) {
                return getEventTypeString((Integer) value);
            }
        };

        APP_TYPE_FORMAT_HANDLER = new ProtobufFormatter.FormatHandler() {
            @Override
            public String format(Object value) {
                Integer val = (Integer) value;
                // Below 1000 the value is used as an ordinal into the common AppType values,
                // exactly 1000 is the poker app, and anything else prints as its number, e.g. 1234
                // gives "1234".
                if (val < 1000) {
                    return EventProtobuf.AppType.values()[val].name();
                }
                else if (val == 1000) {
                    return PokerProtobuf.PokerAppType.APP_POKER.name();
                } else {
                    return val.toString();
                }
            }
        };
    }

    private PokerUtils() {
    }

    public static String getEventTypeString(EventProtobuf.Event event) {
        return getEventTypeString(event.getType());
    }

    public static String getEventTypeString(int type) {
        if (type < 30) {
            // common coms event
            return EventProtobuf.EventType.valueOf(type).name();
        } else {
            PokerProtobuf.PokerEventType pokerEventType = PokerProtobuf.PokerEventType.valueOf(type);
            // An undefined poker type such as 57 falls back to its digits, "57".
            return (pokerEventType == null ? String.valueOf(type) : pokerEventType.name());
        }
    }
}
