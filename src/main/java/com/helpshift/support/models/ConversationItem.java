/*
 * Models one stored message. Each static helper loads a message by id from ConversationStorage,
 * changes one field and saves it back. setText turns null or empty text into "".
 */
package com.helpshift.support.models;

import android.text.TextUtils;

import com.helpshift.support.storage.ConversationStorage;

/**
 * Models a single message of a conversation
 */
public final class ConversationItem {

    public final String messageId;
    public final String issueId;
    public final String authorName;
    public final String authorId;
    public final String createdAt;
    public final String type;
    public final String avatarUrl;
    public final String attachmentUrl;
    public String text;
    public boolean edited;
    public boolean read;
    public boolean pending;

    /**
     * Creates a new message instance
     */
    ConversationItem(String messageId, String issueId, String authorName, String authorId,
                     String createdAt, String type, String avatarUrl, String attachmentUrl,
                     String text, boolean edited, boolean read, boolean pending) {
        this.messageId = messageId;
        this.issueId = issueId;
        this.authorName = authorName;
        this.authorId = authorId;
        this.createdAt = createdAt;
        this.type = type;
        this.avatarUrl = avatarUrl;
        this.attachmentUrl = attachmentUrl;
        this.text = text;
        this.edited = edited;
        this.read = read;
        this.pending = pending;
    }

    public static void updatePending(final String id, final boolean pending) {
        // If storage returns null for the id, the next line throws NullPointerException; the same
        // holds in updateText and markRead.
        ConversationItem message = ConversationStorage.getMessage(id);
        message.pending = pending;
        ConversationStorage.saveMessage(message);
    }

    public static void updateText(final String id, final String text) {
        ConversationItem message = ConversationStorage.getMessage(id);
        // Going through setText means a null text is saved as "".
        message.setText(text);
        ConversationStorage.saveMessage(message);
    }

    public static void markRead(String id) {
        ConversationItem message = ConversationStorage.getMessage(id);
        message.read = true;
        ConversationStorage.saveMessage(message);
    }

    public final void setText(final String text) {
        // TextUtils.isEmpty is true for both null and "", so text is never null after setText. The
        // constructor assigns text directly, so it can still be null there.
        if (TextUtils.isEmpty(text)) {
            this.text = "";
        } else {
            this.text = text;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ConversationItem) {
            ConversationItem message = (ConversationItem) obj;
            // Every String field is compared with equals on this object's side, so a null field
            // here, such as attachmentUrl, throws NullPointerException rather than returning
            // false.
            return (this.messageId.equals(message.messageId)
                    && this.issueId.equals(message.issueId)
                    && this.authorName.equals(message.authorName)
                    && this.authorId.equals(message.authorId)
                    && this.createdAt.equals(message.createdAt)
                    && this.type.equals(message.type)
                    && this.avatarUrl.equals(message.avatarUrl)
                    && this.attachmentUrl.equals(message.attachmentUrl)
                    && this.text.equals(message.text)
                    && this.edited == message.edited
                    && this.read == message.read
                    && this.pending == message.pending
            );
        }
        return false;
    }
}
