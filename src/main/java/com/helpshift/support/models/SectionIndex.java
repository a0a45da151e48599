package com.helpshift.support.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Maps keys to lists of item references
 */
public final class SectionIndex implements Serializable {
    /**
     * Public and mutable; the map passed in is stored as it is.
     */
    public Map<String, List<ItemRef>> sections;

    /**
     * Creates a new index
     *
     * @param sections item references grouped by key
     */
    public SectionIndex(Map<String, List<ItemRef>> sections) {
        this.sections = sections;
    }
}
