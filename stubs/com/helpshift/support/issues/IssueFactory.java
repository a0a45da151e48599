// Stand-in for the help-centre SDK's com.helpshift.support.issues.IssueFactory (the SDK is not
// served by any registry), written from its caller ConversationCreateHandler: prepares the
// screenshot of a new conversation to be sent as a message of its own.
package com.helpshift.support.issues;

import com.helpshift.support.reports.ReportSummary;
import com.helpshift.util.ContextProvider;
import com.helpshift.util.HSLogger;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class IssueFactory {
    /**
     * A new message id in the conversation for the screenshot at path. With copy, the screenshot
     * is first copied into the app's files, so the upload doesn't depend on the original staying;
     * if the copy fails, the original is sent.
     */
    public static ReportSummary create(String issueId, String path, boolean copy) {
        String messageId = issueId + "_screenshot_" + UUID.randomUUID();
        if (!copy) {
            return new ReportSummary(messageId, path);
        }
        File dir = new File(ContextProvider.getContext().getFilesDir(), "hs-screenshots");
        dir.mkdirs();
        File target = new File(dir, messageId + "_" + new File(path).getName());
        try (BufferedSink out = Okio.buffer(Okio.sink(target)); Source in = Okio.source(new File(path))) {
            out.writeAll(in);
            return new ReportSummary(messageId, target.getAbsolutePath());
        } catch (IOException e) {
            HSLogger.log("HelpShiftDebug", "Screenshot copy failed, sending the original", e);
            return new ReportSummary(messageId, path);
        }
    }
}
