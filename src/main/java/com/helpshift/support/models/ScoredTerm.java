/*
 * Pairs a search term with its field type as a value object for sets and map keys.
 */
package com.helpshift.support.models;

/**
 * A search term with the field type it comes from (10 body, 20 title, 30 reference title,
 * 50 synonym). Equal when text and type are equal, so a set holds each pair once.
 */
public final class ScoredTerm {
    public final String text;
    public final int type;

    public ScoredTerm(String text, int type) {
        this.text = text;
        this.type = type;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ScoredTerm)) {
            return false;
        }
        ScoredTerm other = (ScoredTerm) obj;
        // Both fields must match, so "faq" from a title (20) and "faq" from a body (10) are
        // different terms; two null texts count as equal.
        return type == other.type && (text == null ? other.text == null : text.equals(other.text));
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal terms hash alike; a null text hashes as 0.
        return 31 * (text == null ? 0 : text.hashCode()) + type;
    }
}
