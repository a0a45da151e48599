// Stand-in for the help-centre SDK's ReportSummary (the SDK is not served by any registry),
// written from its caller ConversationCreateHandler: the message a screenshot is sent as, and the
// file sent.
package com.helpshift.support.reports;

public final class ReportSummary {
    public final String messageId;
    public final String filePath;

    public ReportSummary(String messageId, String filePath) {
        this.messageId = messageId;
        this.filePath = filePath;
    }
}
