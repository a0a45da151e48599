// Stand-in for the help-centre SDK's conversation screen (the SDK is not served by any registry),
// written from AttachmentFragment, AttachmentPresenter and the handlers of
// com.helpshift.support.handlers: the messages of the user's conversation with support, a text
// field and Send. The first message creates the profile and the conversation on the help desk
// (ProfileCreateHandler, ConversationCreateHandler); later ones are added to it. A picked
// screenshot goes to the conversation as a message of its own.
package com.helpshift.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.R;
import com.helpshift.support.contracts.AttachmentHost;
import com.helpshift.support.handlers.ProfileCreateHandler;
import com.helpshift.support.handlers.SupportHandlerHub;
import com.helpshift.support.issues.IssueFactory;
import com.helpshift.support.reports.ReportSummary;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationFragment extends HelpFragment implements SupportHandlerHub.SupportListener {
    private SupportSession session;
    private TextView messages;
    private EditText input;
    private String screenshotPath;

    public static ConversationFragment newInstance(Bundle args, AttachmentHost host) {
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(args);
        fragment.attachmentHost = host;
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__conversation_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = new SupportSession(getContext());
        SupportHandlerHub hub = SupportHandlerHub.SingletonHolder.getInstance();
        hub.store = session;
        hub.listenerRef = new WeakReference<SupportHandlerHub.SupportListener>(this);
        messages = (TextView) view.findViewById(R.id.hs__conversation_messages);
        input = (EditText) view.findViewById(R.id.hs__message_text);
        view.findViewById(R.id.hs__send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(input.getText().toString().trim());
            }
        });
        view.findViewById(R.id.hs__attach_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAttachment();
            }
        });
        showMessages();
    }

    /** The conversation of this profile the user is in: the newest stored one, or null. */
    private JSONObject conversation() {
        if (TextUtils.isEmpty(session.getProfileId())) {
            return null;
        }
        try {
            JSONArray issues = session.settings.getIssues(session.getProfileId());
            return issues.length() == 0 ? null : issues.getJSONObject(issues.length() - 1);
        } catch (JSONException e) {
            return null;
        }
    }

    private void send(String text) {
        if (text.isEmpty()) {
            return;
        }
        input.setText("");
        JSONObject conversation = conversation();
        if (conversation == null) {
            HashMap meta = new HashMap(SessionRegistry.customMeta);
            Bundle args = getArguments();
            if (args != null && args.getSerializable("meta") instanceof HashMap) {
                meta.putAll((HashMap) args.getSerializable("meta"));
            }
            session.createProfile(new ProfileCreateHandler(session, text, null, null, screenshotPath, meta,
                    SupportHandlerHub.SingletonHolder.getInstance()), failed());
            screenshotPath = null;
        } else {
            session.sendMessage(refreshed(), failed(), conversation.optString("id"), text);
        }
    }

    /** Sends the screenshot to the conversation, or with the first message when there is none yet. */
    public final void sendScreenshot(String path) {
        JSONObject conversation = conversation();
        if (conversation == null) {
            screenshotPath = path;
            return;
        }
        String issueId = conversation.optString("id");
        ReportSummary screenshot = IssueFactory.create(issueId, path, true);
        session.uploadAttachment(refreshed(), failed(), session.getProfileId(), issueId, "", "sc",
                screenshot.messageId, screenshot.filePath);
    }

    /** After a message went out: the conversation is fetched again and shown. */
    private Handler refreshed() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                session.refreshConversations(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        showMessages();
                    }
                }, null);
            }
        };
    }

    private Handler failed() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(getContext(), R.string.hs__network_error_msg, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /** Each message of the conversation on a line of its own: its author, then its text. */
    private void showMessages() {
        JSONObject conversation = conversation();
        StringBuilder text = new StringBuilder();
        JSONArray items = conversation == null ? null : conversation.optJSONArray("messages");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject message = items.optJSONObject(i);
            if (text.length() > 0) {
                text.append('\n');
            }
            JSONObject author = message.optJSONObject("author");
            text.append(author == null ? "" : author.optString("name")).append(": ")
                    .append("sc".equals(message.optString("type")) ? getString(R.string.hs__screenshot_sent) : message.optString("body"));
        }
        if (messages != null) {
            messages.setText(text);
        }
    }

    @Override
    public final void onMessage(String errorCode) {
        if (!TextUtils.isEmpty(errorCode)) {
            Toast.makeText(getContext(), errorCode, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onStatus(int status) {
    }

    /** The fragment's start and the hub's "the conversation moved on" are the same call: show it. */
    @Override
    public final void onStart() {
        super.onStart();
        showMessages();
    }

    @Override
    public final void onComplete() {
        showMessages();
    }
}
