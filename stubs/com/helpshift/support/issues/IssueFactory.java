// Stand-in for the help-centre SDK's com.helpshift.support.issues.IssueFactory (the SDK is not
// served by any registry), written from its caller ConversationCreateHandler: prepares the
// screenshot of a new conversation to be sent as a message of its own.
package com.helpshift.support.issues;

import com.helpshift.support.reports.ReportSummary;
import com.helpshift.util.ContextProvider;
import com.helpshift.util.HSLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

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
        try {
            InputStream in = new FileInputStream(path);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return new ReportSummary(messageId, target.getAbsolutePath());
        } catch (IOException e) {
            HSLogger.log("HelpShiftDebug", "Screenshot copy failed, sending the original", e);
            return new ReportSummary(messageId, path);
        }
    }
}
