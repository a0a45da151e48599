/*
 * Records, at construction, the type argument that a subclass passes to this class, so a JSON
 * reader can build generic collections. Afterwards getType only reads that stored type back.
 */
package flipboard.base;

import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Carries a generic type to the JSON reader. A subclass (named or anonymous) keeps its type
 * argument at runtime, e.g. {@code new SuggestionListTypeToken<List<FeedItem>>() {}}; an
 * instance of this class itself stands for the saved search suggestions, a list of strings.
 */
public class SuggestionListTypeToken<T> {

    private final Type type;

    public SuggestionListTypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // An anonymous subclass for List<FeedItem> has the generic superclass
        // SuggestionListTypeToken<List<FeedItem>>, so argument 0 is List<FeedItem>. The class
        // itself, or a raw subclass, falls back to List<String>.
        if (getClass() != SuggestionListTypeToken.class && superclass instanceof ParameterizedType) {
            type = $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        } else {
            type = TypeToken.getParameterized(List.class, String.class).getType();
        }
    }

    public Type getType() {
        return type;
    }
}
