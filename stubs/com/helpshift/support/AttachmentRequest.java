// Stand-in for the help-centre SDK's AttachmentRequest (the SDK is not served by any registry),
// written from its caller AttachmentManager, which fills the fields and runs task on its pool.
// The task fetches url into tempFile and moves it to file, telling the manager each state:
// 1 started, 3 fetched, 4 done (cachedFile holds it), 5 already there (resultFile holds it),
// -1 failed.
package com.helpshift.support;

import com.helpshift.util.ContextProvider;
import com.helpshift.util.HSLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class AttachmentRequest {
    static AttachmentManager manager;

    AttachmentListener listener;
    SupportSession storage;
    ConversationConfig settings;
    int attachmentType;
    URL url;
    String fileName;
    URL thumbnailUrl;
    String contentType;
    String fileExtension;
    int size;
    int state;
    File file;
    File tempFile;
    int requestId;
    String attachmentId;
    String attachmentKey;
    File cachedFile;
    File resultFile;

    final Runnable task = new Runnable() {
        @Override
        public final void run() {
            if (file.exists() && file.length() > 0) {
                resultFile = file;
                setState(5);
                return;
            }
            setState(1);
            try {
                try (BufferedSink out = Okio.buffer(Okio.sink(tempFile)); Source in = Okio.source(url.openStream())) {
                    out.writeAll(in);
                }
                setState(3);
                if (!tempFile.renameTo(file)) {
                    throw new IOException("Can't move " + tempFile + " to " + file);
                }
                cachedFile = file;
                setState(4);
            } catch (IOException e) {
                HSLogger.log("HelpShiftDebug", "Attachment download failed: " + url, e);
                tempFile.delete();
                setState(-1);
            }
        }
    };

    private void setState(int newState) {
        state = newState;
        manager.dispatch(this, newState, requestId);
    }

    /**
     * Where the attachment goes in the cache: kind 0 the file itself, kind 1 the partial download.
     * A thumbnail (type 8) has a file of its own.
     */
    final File getFile(int kind) {
        File dir = new File(ContextProvider.getContext().getCacheDir(), "hs-attachments");
        dir.mkdirs();
        String name = (fileName == null || fileName.isEmpty() ? Integer.toHexString(url.toString().hashCode()) + "." + fileExtension : fileName);
        if (attachmentType == 8) {
            name = "thumb_" + name;
        }
        return new File(dir, kind == 1 ? name + ".part" : name);
    }
}
