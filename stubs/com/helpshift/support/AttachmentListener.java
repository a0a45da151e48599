// Stand-in for the help-centre SDK's AttachmentListener (the SDK is not served by any registry),
// written from its caller AttachmentManager: told on the main thread how an attachment download
// ended.
package com.helpshift.support;

import java.io.File;

public interface AttachmentListener {
    /** The download failed; no file came. */
    void onRequestFinished(int requestId, String attachmentId, String attachmentKey, int attachmentType);

    /** The attachment is in file. */
    void onFileResult(File file, int requestId, String attachmentId, String attachmentKey, int attachmentType);
}
