// Stand-in for the help-centre SDK's AttachmentPresenter (the SDK is not served by any registry),
// written from AttachmentFragment: puts the conversation screen in the conversation container and
// hands it the screenshot the user picked.
package com.helpshift.support.controllers;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.helpshift.R;
import com.helpshift.support.ConversationFragment;
import com.helpshift.support.SupportSession;
import com.helpshift.support.contracts.AttachmentHost;
import com.helpshift.support.util.FragmentUtils;

public final class AttachmentPresenter {
    public FragmentManager fragmentManager;
    public boolean started;
    public String pendingImagePath;
    public String pendingImageExtra;
    private final AttachmentHost host;
    private final Bundle args;
    private final SupportSession session;

    public AttachmentPresenter(AttachmentHost host, FragmentManager fragmentManager, Bundle args, SupportSession session) {
        this.host = host;
        this.fragmentManager = fragmentManager;
        this.args = args;
        this.session = session;
    }

    public final void launchInitialFragment() {
        ConversationFragment conversation = ConversationFragment.newInstance(args, host);
        FragmentUtils.replaceFragment(fragmentManager, R.id.conversation_fragment_container, conversation, true);
    }

    public final void onImagePicked(String imagePath, String extra) {
        ConversationFragment conversation = FragmentUtils.getConversationFragment(fragmentManager);
        if (conversation != null) {
            conversation.sendScreenshot(imagePath);
        }
    }
}
