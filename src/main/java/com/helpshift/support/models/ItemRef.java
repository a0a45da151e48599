package com.helpshift.support.models;

import java.io.Serializable;

/**
 * A key and value pair, compared by both values
 */
public final class ItemRef implements Serializable {
    public String key;
    public String value;

    /**
     * Creates a new reference
     *
     * @param key the key
     * @param value the value
     */
    public ItemRef(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Equal when both key and value match, with null matching only null; hashCode is not
     * overridden to match.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof ItemRef)) {
            return false;
        }
        ItemRef itemRef = (ItemRef) obj;

        return (((key == null) ? itemRef.key == null : key
                .equals(itemRef.key)) && ((value == null) ? itemRef.value == null : value
                .equals(itemRef.value)));
    }
}
