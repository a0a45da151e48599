// Stand-in for the help-centre SDK's FaqPresenter (the SDK is not served by any registry), written
// from FaqFlowFragment and the FAQ screens: the FAQ sections and questions the help desk serves
// (fetched once, kept for the run and indexed by SearchIndex), the search, and the screens that
// open a section or a question in the list container.
package com.helpshift.support.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.helpshift.R;
import com.helpshift.support.ListItem;
import com.helpshift.support.SearchIndex;
import com.helpshift.support.SearchResult;
import com.helpshift.support.SupportSession;
import com.helpshift.support.contracts.FaqHost;
import com.helpshift.support.contracts.FaqPresenterHost;
import com.helpshift.support.faqs.QuestionListFragment;
import com.helpshift.support.fragments.QuestionFragment;
import com.helpshift.support.fragments.SectionFragment;
import com.helpshift.support.util.ConversationPoller;
import com.helpshift.support.util.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FaqPresenter implements FaqPresenterHost {
    /** The sections of the run, as the help desk sent them; null until fetched. */
    private static JSONArray sections;
    /** Every question, in the order SearchIndex numbers them. */
    private static final List<JSONObject> questions = new ArrayList<JSONObject>();

    public final FaqHost host;
    public FragmentManager fragmentManager;
    public final Bundle args;
    public final boolean largeScreen;
    public boolean started;
    public final ConversationPoller poller;
    private final SupportSession session;

    public FaqPresenter(FaqHost host, Context context, FragmentManager fragmentManager, Bundle args) {
        this.host = host;
        this.fragmentManager = fragmentManager;
        this.args = args == null ? new Bundle() : args;
        this.largeScreen = context.getResources().getBoolean(R.bool.is_screen_large);
        this.session = new SupportSession(context);
        this.poller = new ConversationPoller(new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), session);
    }

    /** Runs whenLoaded once the sections are here (at once when they are). */
    public final void loadSections(final Runnable whenLoaded) {
        if (sections != null) {
            whenLoaded.run();
            return;
        }
        session.fetchFaqs(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                keep(((JSONObject) ((Map) msg.obj).get("response")).optJSONArray("sections"));
                whenLoaded.run();
            }
        }, null);
    }

    private static synchronized void keep(JSONArray fetched) {
        sections = fetched == null ? new JSONArray() : fetched;
        questions.clear();
        ArrayList<SearchResult> documents = new ArrayList<SearchResult>();
        for (int i = 0; i < sections.length(); i++) {
            JSONArray faqs = sections.optJSONObject(i).optJSONArray("faqs");
            for (int j = 0; faqs != null && j < faqs.length(); j++) {
                JSONObject faq = faqs.optJSONObject(j);
                questions.add(faq);
                documents.add(new SearchResult(faq.optString("publish_id"), faq.optString("title"),
                        faq.optString("body"), Collections.<String>emptyList()));
            }
        }
        SearchIndex.buildIndex(documents);
    }

    /** The sections as list rows. */
    public final List<ListItem> sectionItems() {
        List<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            items.add(new ListItem(i, section.optString("publish_id"), section.optString("title"), section.optString("publish_id")));
        }
        return items;
    }

    /** The questions of one section as list rows. */
    public final List<ListItem> questionItems(String sectionPublishId) {
        List<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section.optString("publish_id").equals(sectionPublishId)) {
                JSONArray faqs = section.optJSONArray("faqs");
                for (int j = 0; faqs != null && j < faqs.length(); j++) {
                    JSONObject faq = faqs.optJSONObject(j);
                    items.add(new ListItem(j, faq.optString("publish_id"), faq.optString("title"), sectionPublishId));
                }
            }
        }
        return items;
    }

    /** The questions that match the typed words, best first. */
    public final List<ListItem> searchItems(String query) {
        List<ListItem> items = new ArrayList<ListItem>();
        for (HashMap match : SearchIndex.search(query, SearchIndex.FilterType.ALL)) {
            JSONObject faq = questions.get(Integer.parseInt((String) match.get("f")));
            items.add(new ListItem(items.size(), faq.optString("publish_id"), faq.optString("title"), faq.optString("section_id")));
        }
        return items;
    }

    /** The question with this publish id, or null. */
    public static JSONObject question(String publishId) {
        for (JSONObject faq : questions) {
            if (faq.optString("publish_id").equals(publishId)) {
                return faq;
            }
        }
        return null;
    }

    @Override
    public final void openSection(String sectionPublishId) {
        Bundle sectionArgs = new Bundle(args);
        sectionArgs.putString("sectionPublishId", sectionPublishId);
        FragmentUtils.addFragment(fragmentManager, R.id.list_fragment_container, SectionFragment.newInstance(sectionArgs), null);
    }

    @Override
    public final void openQuestion(String questionPublishId) {
        Bundle questionArgs = new Bundle(args);
        questionArgs.putString("questionPublishId", questionPublishId);
        FragmentUtils.addFragment(fragmentManager, R.id.list_fragment_container, QuestionFragment.newInstance(questionArgs, 0), null);
    }

    /** The list shows the questions matching the text, or the sections again when it is empty. */
    @Override
    public final void search(String query) {
        Fragment shown = fragmentManager.findFragmentById(R.id.list_fragment_container);
        if (shown instanceof QuestionListFragment) {
            ((QuestionListFragment) shown).showQuery(query);
        } else {
            Bundle listArgs = new Bundle(args);
            listArgs.putString("searchQuery", query);
            FragmentUtils.addFragment(fragmentManager, R.id.list_fragment_container, QuestionListFragment.newInstance(listArgs), null);
        }
    }
}
