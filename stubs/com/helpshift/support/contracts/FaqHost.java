// Stand-in for the help-centre SDK's FaqHost (the SDK is not served by any registry), written from
// FaqFlowFragment, which implements it.
package com.helpshift.support.contracts;

import com.helpshift.support.fragments.HostFragment;

public interface FaqHost {
    HostFragment getHostFragment();

    FaqPresenterHost getPresenterHost();
}
