/*
 * Renders a protobuf lite message as one readable line of the form "Name { field: value, list: [a,
 * b] }" by reflecting over its runtime class. The instance keeps two pieces of state: the
 * extensions gathered by registerExtensions and the per-field handlers from registerFormatHandler.
 * format reads both, so registration has to happen first, and only registered extensions are ever
 * printed. format walks the declared fields and then the extensions, handing each to
 * buildRegularField or buildRepeatedField. Those two share addComma and formatFieldValue, and
 * nested messages recurse back into format.
 */
package com.zendedex.mp.common;

import com.google.protobuf.GeneratedMessageLite.ExtendableMessage;
import com.google.protobuf.GeneratedMessageLite.GeneratedExtension;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ProtobufFormatter {

    /**
     * Checked against every extendable message that format prints. An extension appears in the
     * output only if it was registered here.
     */
    private Set<Extension> extensions = new HashSet<Extension>();
    /**
     * Keyed by message class plus field name, so a handler applies to one field of one message
     * type. Registering the same key again replaces the earlier handler.
     */
    private Map<FormatHandlerKey, FormatHandler> formatHandlerMap = new HashMap<FormatHandlerKey, FormatHandler>();

    @SuppressWarnings("rawtypes")
    public ProtobufFormatter registerExtensions(Class<?> extensionHolderClass) {
        // getFields sees only public fields, inherited ones included. Each static field whose type
        // is a GeneratedExtension is stored under its Java field name, which format later prints
        // as the label. A field that cannot be read is skipped without notice.
        for (Field field : extensionHolderClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                if (GeneratedExtension.class.isAssignableFrom(field.getType())) {
                    try {
                        GeneratedExtension extension = (GeneratedExtension) field.get(null);
                        extensions.add(new Extension(field.getName(), extension));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return this;
    }

    public ProtobufFormatter registerFormatHandler(Class<? extends MessageLite> protoClass, String fieldName,
            FormatHandler handler) {
        formatHandlerMap.put(new FormatHandlerKey(protoClass, fieldName), handler);
        return this;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public String format(MessageLite message) {
        StringBuilder builder = new StringBuilder();
        Class protoClass = message.getClass();
        builder.append(protoClass.getSimpleName()).append(" { ");
        // Used as a mutable int shared with the helpers. It holds the builder length at the last
        // separator decision, which is how addComma knows whether anything was written since.
        AtomicInteger lastFieldEnd = new AtomicInteger(builder.length());

        for (Field field : protoClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                String fieldName = field.getName();
                // Only instance fields whose names end in an underscore count as message fields,
                // and the memoized caches and bitField masks are excluded. Stripping the
                // underscore gives the field name that is printed.
                if (!fieldName.equals("memoizedIsInitialized") && !fieldName.equals("memoizedSerializedSize") &&
                        !fieldName.startsWith("bitField") && fieldName.endsWith("_")) {
                    fieldName = fieldName.substring(0, fieldName.length() - 1);
                    // Capitalises the name to form the accessors. For example, "score_" becomes
                    // "score", which yields "getScoreList" for a list or "hasScore" and "getScore"
                    // otherwise.
                    String methodPrefix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
                    if (List.class.isAssignableFrom(field.getType())) {
                        List<?> value = (List<?>) invokeNoArgMethod(message, "get" + methodPrefix + "List");
                        // Repeated fields are printed even when empty, as "[]". Singular fields
                        // below are printed only when they are set.
                        buildRepeatedField(builder, protoClass, fieldName, value, lastFieldEnd);
                    } else {
                        // Each singular field needs a public no-arg has accessor. If the lookup
                        // fails, invokeNoArgMethod returns null, and unboxing that null throws
                        // NullPointerException.
                        Boolean has = (Boolean) invokeNoArgMethod(message, "has" + methodPrefix);
                        if (has) {
                            Object value = invokeNoArgMethod(message, "get" + methodPrefix);
                            buildRegularField(builder, protoClass, fieldName, value, lastFieldEnd);
                        }
                    }
                }
            }
        }

        // In protobuf lite, hasExtension throws IllegalArgumentException for a repeated extension
        // and for an extension of another message type. The catch therefore retries the extension
        // as repeated. If getExtensionCount also throws, the extension does not belong to this
        // message and is skipped.
        if (message instanceof ExtendableMessage) {
            ExtendableMessage extendableMsg = (ExtendableMessage) message;
            for (Extension extension : extensions) {
                try {
                    if (extendableMsg.hasExtension(extension.extension)) {
                        Object value = extendableMsg.getExtension(extension.extension);
                        // Extensions are labelled with their holder field name, and handlers for
                        // them are looked up under the containing message class and that name.
                        buildRegularField(builder, protoClass, extension.name, value, lastFieldEnd);
                    }
                } catch (IllegalArgumentException e) {
                    int count;
                    try {
                        count = extendableMsg.getExtensionCount(extension.extension);
                    } catch (IllegalArgumentException e2) {
                        continue;
                    }
                    List<Object> values = new ArrayList<Object>(count);
                    for (int i = 0; i < count; i++) {
                        values.add(extendableMsg.getExtension(extension.extension, i));
                    }
                    buildRepeatedField(builder, protoClass, extension.name, values, lastFieldEnd);
                }
            }
        }

        return builder.append(" }").toString();
    }

    private void addComma(StringBuilder builder, AtomicInteger lastFieldEnd) {
        // The builder is unchanged only before the first field, which is why the first field gets
        // no leading ", ". The recorded length is then moved past any separator that was just
        // added.
        if (builder.length() != lastFieldEnd.intValue()) {
            builder.append(", ");
        }
        lastFieldEnd.set(builder.length());
    }

    private void buildRegularField(StringBuilder builder, Class<? extends MessageLite> protoClass, String fieldName,
            Object value, AtomicInteger lastFieldEnd) {
        addComma(builder, lastFieldEnd);
        builder.append(fieldName).append(": ");
        builder.append(formatFieldValue(protoClass, fieldName, value));
    }

    private void buildRepeatedField(StringBuilder builder, Class<? extends MessageLite> protoClass, String fieldName,
            List<?> values, AtomicInteger lastFieldEnd) {
        addComma(builder, lastFieldEnd);
        builder.append(fieldName).append(": [");
        String fieldDelim = "";
        for (Object value : values) {
            builder.append(fieldDelim);
            builder.append(formatFieldValue(protoClass, fieldName, value));
            fieldDelim = ", ";
        }
        builder.append("]");
    }

    private String formatFieldValue(Class<? extends MessageLite> protoClass, String fieldName, Object value) {
        // Lookup order: a registered handler wins, then nested messages recurse, then toString is
        // used. For a repeated field, each element goes through the handler on its own.
        FormatHandler handler = formatHandlerMap.get(new FormatHandlerKey(protoClass, fieldName));
        if (handler != null) {
            return handler.format(value);
        } else if (value instanceof MessageLite) {
            return format((MessageLite) value);
        } else {
            return value.toString();
        }
    }

    /**
     * Any reflection failure returns null: no such public method, access denied, or an exception
     * thrown by the accessor.
     */
    private Object invokeNoArgMethod(Object o, String name) {
        try {
            Method method = o.getClass().getMethod(name);
            return method.invoke(o);
        } catch (Exception e) {
            return null;
        }
    }

    public interface FormatHandler {
        public String format(Object fieldValue);
    }

    private static final class FormatHandlerKey {
        Class<? extends MessageLite> messageClass;
        String fieldName;

        FormatHandlerKey(Class<? extends MessageLite> messageClass, String fieldName) {
            this.messageClass = messageClass;
            this.fieldName = fieldName;
        }

        @Override
        public int hashCode() {
            // Equality needs both the class and the name, and the hash combines both with XOR.
            return messageClass.hashCode() ^ fieldName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FormatHandlerKey)) {
                return false;
            }
            FormatHandlerKey other = (FormatHandlerKey) obj;
            return messageClass.equals(other.messageClass) && fieldName.equals(other.fieldName);
        }
    }

    @SuppressWarnings("rawtypes")
    private static final class Extension {
        String name;
        GeneratedExtension extension;

        public Extension(String name, GeneratedExtension extension) {
            this.name = name;
            this.extension = extension;
        }

        @Override
        public int hashCode() {
            return name.hashCode() ^ extension.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Extension)) {
                return false;
            }
            Extension other = (Extension) o;
            // The extension object is compared by identity. Registering the same holder class
            // twice therefore adds no duplicates to the set.
            return name.equals(other.name) && (extension == other.extension);
        }
    }

}
