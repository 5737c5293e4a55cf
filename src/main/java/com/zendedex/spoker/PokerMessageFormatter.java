/*
 * Formats a protobuf I18NMessage into display text using Android string resources. The message's
 * numeric type is resolved to an enum name, trying poker types first and then general types, and
 * that name is looked up as a string resource. The resource holds a java.text.MessageFormat
 * pattern, which is filled from the message's typed arguments. Nested message arguments are
 * formatted by recursion. A "{n,number,chips}" placeholder makes an int64 argument pass through
 * ChipUtils.formatChips instead.
 */
package com.zendedex.spoker;

import android.content.Context;

import com.zendedex.mp.common.event.EventProtobuf;
import com.zendedex.poker.common.PokerProtobuf;

import java.text.MessageFormat;
import java.util.Date;

public class PokerMessageFormatter {
    /**
     * Shared empty array used for messages that have no arguments, so no array is allocated for
     * them.
     */
    private static final Object[] NO_ARGS = new Object[0];
    private Context context;

    // Enum used to differentiate the various number conversion formats
    private enum FormatOverrideType {
        NumberOfChips,
    }

    public PokerMessageFormatter(Context context) {
        this.context = context;
    }

    public String format(EventProtobuf.I18NMessage msg) {
        return format(msg, false);
    }

    /**
     * When nullIfMissing is false, the caller always gets text: an unknown type gives "<message:
     * N>" and a type without a string resource gives the bare enum name. When it is true, both
     * cases return null.
     */
    public String format(EventProtobuf.I18NMessage msg, boolean nullIfMissing) {
        String name = null;
        int messageTypeVal = msg.getMessageType();

        // A number defined in both enums resolves to the poker name, because PokerMessageType is
        // tried first.
        PokerProtobuf.PokerMessageType pokerType = PokerProtobuf.PokerMessageType.valueOf(messageTypeVal);
        if(pokerType == null) {
            EventProtobuf.I18NMessageType plainType = EventProtobuf.I18NMessageType.valueOf(messageTypeVal);
            if(plainType != null) {
                name = plainType.name();
            }
        }
        else {
            name = pokerType.name();
        }

        if(name == null) {
            if(nullIfMissing) {
                return null;
            }

            return "<message: " + messageTypeVal + ">";
        }

        // getIdentifier returns 0 when no string resource has exactly the enum constant's name.
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if(resId == 0) {
            if(nullIfMissing) {
                return null;
            }

            return name;
        }

        String format = context.getString(resId);
        FormatOverrideType[] overrideTypes = new FormatOverrideType[10];

        // Replace "{n,number,chips}" with "{n}" and remember to format that arg as chips
        for(int argIdx = 0; argIdx < 10; argIdx++) {
            String chipsPattern = "{" + argIdx + ",number,chips}";
            if(format.contains(chipsPattern)) {
                format = format.replace(chipsPattern, "{" + argIdx + "}");
                overrideTypes[argIdx] = FormatOverrideType.NumberOfChips;
            }
        }

        int numArgs = msg.getArgsCount();
        Object[] formatArgs;
        if(numArgs == 0) {
            formatArgs = NO_ARGS;
        }
        else {
            formatArgs = new Object[numArgs];
        }

        // Each argument takes the first field it has, in this order; an argument with none of them
        // leaves null in formatArgs. Timestamps become Date, so date and time patterns can format
        // them.
        for(int i = 0; i < numArgs; i++) {
            EventProtobuf.I18NMessageArg arg = msg.getArgs(i);
            if(arg.hasTimestampUtcMillisArg()) {
                Date date = new Date(arg.getTimestampUtcMillisArg());
                formatArgs[i] = date;
            }
            else if(arg.hasMillisArg()) {
                formatArgs[i] = arg.getMillisArg();
            }
            else if(arg.hasDoubleArg()) {
                formatArgs[i] = arg.getDoubleArg();
            }
            else if(arg.hasInt64Arg()) {
                if(FormatOverrideType.NumberOfChips.equals(overrideTypes[i])) {
                    formatArgs[i] = ChipUtils.formatChips(arg.getInt64Arg());
                }
                else {
                    formatArgs[i] = arg.getInt64Arg();
                }
            }
            else if(arg.hasNestedMessageArg()) {
                // Uses the overload that never returns null, so a nested message with an unknown
                // type still contributes its fallback text.
                String formatted = format(arg.getNestedMessageArg());
                formatArgs[i] = formatted;
            }
            else if(arg.hasStringArg()) {
                formatArgs[i] = arg.getStringArg();
            }
        }

        // Single quotes in the resource are MessageFormat quote characters, so a literal
        // apostrophe must be written twice.
        String formatted = MessageFormat.format(format, formatArgs);
        return formatted;
    } // format
}
