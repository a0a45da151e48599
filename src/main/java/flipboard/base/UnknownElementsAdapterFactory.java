/*
 * Makes Gson wrap the adapter of every UnknownElementsHolder type and leaves all other types to
 * the other factories. On read, the object is parsed into a tree and the next adapter builds the
 * model from it. Then each member whose name no declared field takes is collected into an ordered
 * map of plain values. On write, the next adapter produces a tree, the member of the map field
 * holding those elements is dropped, and each kept element the tree lacks is added. The known
 * names and map fields of a type are found once, by reflection, when its adapter is made.
 */
package flipboard.base;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets an {@link UnknownElementsHolder} keep the JSON members it has no field for: they are
 * collected into its unknown elements when read and written back when the model is written.
 */
final class UnknownElementsAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken) {
        final Class<? super T> rawType = typeToken.getRawType();
        // Returning null tells Gson that this factory doesn't handle the type, so Gson tries the
        // next factory.
        if (!UnknownElementsHolder.class.isAssignableFrom(rawType)) {
            return null;
        }
        // The delegate is the adapter Gson finds when it skips this factory, so the model's
        // declared fields are read and written the usual way.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
        // Both lookups walk the class hierarchy once, here, rather than on every read or write.
        final Set<String> knownNames = knownNames(rawType);
        final Map<Field, String> mapFields = mapFields(rawType);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                // The whole tree is built first, so members can be removed and added before
                // anything reaches the writer.
                JsonElement tree = delegate.toJsonTree(value);
                Map<String, Object> unknown = ((UnknownElementsHolder) value).getUnknownElements();
                if (unknown != null && tree.isJsonObject()) {
                    JsonObject object = tree.getAsJsonObject();
                    // the field holding the unknown elements is not itself a member
                    for (Map.Entry<Field, String> field : mapFields.entrySet()) {
                        // The identity test picks out only the map field whose value is the very
                        // map that getUnknownElements returned. Every other map field stays in the
                        // output.
                        if (fieldValue(field.getKey(), value) == unknown) {
                            object.remove(field.getValue());
                        }
                    }
                    for (Map.Entry<String, Object> entry : unknown.entrySet()) {
                        // A member written from a declared field wins over a saved element of the
                        // same name. For example, a kept element "a" never replaces the "a" that a
                        // field wrote.
                        if (!object.has(entry.getKey())) {
                            // Values go back through the full Gson, so nested maps and lists come
                            // out as JSON objects and arrays.
                            object.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
                        }
                    }
                }
                Streams.write(tree, out);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // A JSON null becomes a null model without building a tree.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // The object is held as a tree so that the delegate can read it and then the same
                // members can be walked a second time.
                JsonElement tree = Streams.parse(in);
                T value = delegate.fromJsonTree(tree);
                // A tree that is not an object, such as an array, or a null model from the
                // delegate, gets no unknown elements.
                if (value != null && tree.isJsonObject()) {
                    Map<String, Object> unknown = null;
                    for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
                        // knownNames includes alternate names, so a member that the delegate
                        // matched by an alternate name is not also kept as unknown.
                        if (!knownNames.contains(entry.getKey())) {
                            if (unknown == null) {
                                // The map is made only when a first unknown member turns up, so
                                // setUnknownElements is never called with an empty map. Its
                                // insertion order is the input order, and write adds the elements
                                // back in that order.
                                unknown = new LinkedHashMap<>();
                            }
                            unknown.put(entry.getKey(), toValue(entry.getValue()));
                        }
                    }
                    if (unknown != null) {
                        ((UnknownElementsHolder) value).setUnknownElements(unknown);
                    }
                }
                return value;
            }
        };
    }

    /** The class's map fields that Gson writes, with their JSON member names. */
    private static Map<Field, String> mapFields(Class<?> type) {
        Map<Field, String> fields = new LinkedHashMap<>();
        // Walking up to Object takes in inherited fields, since getDeclaredFields lists only the
        // fields of one class.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static and transient fields are skipped, and only fields whose declared type is
                // a Map can hold the unknown elements.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !Map.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                // This lets fieldValue read private fields during write.
                field.setAccessible(true);
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                // The member name is the SerializedName value when one is given, and the Java
                // field name otherwise.
                fields.put(field, serializedName != null ? serializedName.value() : field.getName());
            }
        }
        return fields;
    }

    private static Object fieldValue(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            // A field that can't be read counts as not holding the map, so its member stays in the
            // output.
            return null;
        }
    }

    /** Converts a JSON element to plain values, keeping integral numbers as Long or BigInteger. */
    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toValue(item));
            }
            return list;
        }
        // Only JsonNull is left at this point, and it becomes null.
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        // Strings stay strings, so a quoted "5" is not turned into a number.
        if (!primitive.isNumber()) {
            return primitive.getAsString();
        }
        // The number's text decides its type. "42" becomes the Long 42. "12345678901234567890"
        // overflows Long and becomes a BigInteger. "1.5" or "1e3" fails both parses and becomes
        // the Double 1.5 or 1000.0.
        String text = primitive.getAsString();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return new BigInteger(text);
            } catch (NumberFormatException notInteger) {
                return primitive.getAsDouble();
            }
        }
    }

    /** The JSON member names the class's own fields take (including the unknown-elements field). */
    private static Set<String> knownNames(Class<?> type) {
        Set<String> names = new HashSet<>();
        // This walks superclasses as mapFields does, so inherited fields count as known.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                if (serializedName != null) {
                    names.add(serializedName.value());
                    // Alternate names count as known too, because the delegate reads them into the
                    // field.
                    Collections.addAll(names, serializedName.alternate());
                } else {
                    names.add(field.getName());
                }
            }
        }
        return names;
    }
}
