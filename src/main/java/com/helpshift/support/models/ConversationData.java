/*
 * Holds one conversation's fields. When no message list was given, it loads the list from
 * ConversationStorage on first access. It also offers static lookups of a stored conversation by
 * id.
 */
package com.helpshift.support.models;

import com.helpshift.support.storage.config.SettingsMap;
import com.helpshift.support.storage.ConversationStorage;

import java.util.List;

/**
 * Models a conversation from the server
 */
public final class ConversationData {
    public final String publishId;
    public final String issueId;
    public final String profileId;
    public String path;
    public final String title;
    public final String description;
    public final String state;
    public final String author;
    public int messageCount;
    public List<ConversationItem> messages;
    public int unreadCount;
    public boolean archived;
    public final String language;

    /**
     * Creates a new conversation instance
     */
    ConversationData(String publishId, String issueId, String profileId, String title, String description, String state, String author, int messageCount, List<ConversationItem> messages, int unreadCount, boolean archived, String language, String path) {
        this.publishId = publishId;
        this.issueId = issueId;
        this.profileId = profileId;
        this.title = title;
        this.description = description;
        this.state = state;
        this.author = author;
        this.messageCount = messageCount;
        this.messages = messages;
        this.unreadCount = unreadCount;
        this.archived = archived;
        this.language = language;
        this.path = path;
    }

    public final List<ConversationItem> getMessages() {
        if (messages == null) {
            // The list is loaded lazily; if storage returns null, the next call queries storage
            // again.
            messages = ConversationStorage.getMessages(issueId);
        }
        return messages;
    }

    /**
     * Returns "" when no conversation is stored for the id, so callers cannot tell an unknown
     * conversation from an empty publish id.
     */
    public static String getPublishIdFor(String conversationId) {
        ConversationData existing = ConversationStorage.getConversation(conversationId);
        if (existing != null) {
            return existing.publishId;
        } else {
            return "";
        }
    }

    public static boolean isArchivedFor(String conversationId) {
        // The "san" setting is unboxed to boolean, so a missing entry throws NullPointerException.
        // When the setting is false, every conversation is reported as not archived.
        if (((boolean) SettingsMap.values.get("san"))) {
            ConversationData existing = ConversationStorage.getConversation(conversationId);
            return existing != null && existing.archived;
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ConversationData) {
            ConversationData convData = (ConversationData) obj;
            // Every String field is compared with equals on this object's side, so a null field
            // here throws NullPointerException. getMessages may load both message lists from
            // storage during the comparison. Counts and the archived flag are compared by value.
            return (this.publishId.equals(convData.publishId)
                    && this.issueId.equals(convData.issueId)
                    && this.title.equals(convData.title)
                    && this.description.equals(convData.description)
                    && this.state.equals(convData.state)
                    && this.author.equals(convData.author)
                    && this.messageCount == convData.messageCount
                    && this.unreadCount == convData.unreadCount
                    && this.getMessages().equals(convData.getMessages())
                    && this.archived == convData.archived
                    && this.language.equals(convData.language)
                    && this.profileId.equals(convData.profileId)
                    && this.path.equals(convData.path)
            );
        }
        return false;
    }
}
