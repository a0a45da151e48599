package com.helpshift.support;

/**
 * Which conversations a read from a ConversationStore returns.
 */
public final class ConversationFilter {
}
