// Stand-in for the help-centre SDK's HelpFragment (the SDK is not served by any registry), written
// from AttachmentFragment and FragmentUtils: the base of the help screens that take the user's
// input; the permission answers their requests get are passed on to them.
package com.helpshift.support;

import com.helpshift.support.contracts.AttachmentHost;
import com.helpshift.support.fragments.ToolbarFragment;

public abstract class HelpFragment extends ToolbarFragment {
    AttachmentHost attachmentHost;

    /** The user asked to attach a screenshot: the host checks the permission and opens the picker. */
    protected final void requestAttachment() {
        if (attachmentHost != null) {
            attachmentHost.onAttachmentRequested();
        }
    }
}
