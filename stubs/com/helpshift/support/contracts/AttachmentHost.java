// Stand-in for the help-centre SDK's AttachmentHost (the SDK is not served by any registry),
// written from AttachmentFragment, which implements it.
package com.helpshift.support.contracts;

import com.helpshift.support.fragments.HostFragment;

public interface AttachmentHost {
    void onAttachmentRequested();

    HostFragment getHostFragment();
}
