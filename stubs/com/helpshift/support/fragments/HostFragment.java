// Stand-in for the help-centre SDK's host screen (the SDK is not served by any registry), written
// from its children (FaqFlowFragment, AttachmentFragment, ToolbarFragment): a toolbar with the FAQ
// search, and below it the FAQ flow or, when opened for a conversation, the conversation. The
// child that leads (a presenter) is told the search text.
package com.helpshift.support.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.R;
import com.helpshift.support.contracts.FaqPresenterHost;
import com.helpshift.support.util.FragmentUtils;
import com.helpshift.util.HSLogger;

public final class HostFragment extends ToolbarFragment {
    private static final String TAG = "Helpshift_HostFrag";

    /** What the toolbar shows: one question alone hides the search. */
    public static final class ToolbarConfig {
        public boolean singleQuestionMode;
    }

    public final ToolbarConfig toolbarConfig = new ToolbarConfig();
    public int windowMode;
    public boolean searchInitialized;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    private Object controller;

    public static HostFragment newInstance(Bundle args) {
        HostFragment fragment = new HostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The presenter of the screen shown (FAQs or the conversation). */
    public final void setController(Object controller) {
        this.controller = controller;
        if (searchView != null) {
            searchView.setVisibility(controller instanceof FaqPresenterHost && !toolbarConfig.singleQuestionMode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__host_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.hs__toolbar);
        searchView = (SearchView) view.findViewById(R.id.hs__search_view);
        searchMenuItem = toolbar.getMenu().add(R.string.hs__search_hint);
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                searchView.setIconified(false);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String text) {
                if (controller instanceof FaqPresenterHost) {
                    ((FaqPresenterHost) controller).search(text);
                    return true;
                }
                return false;
            }
        });
        searchInitialized = true;
        if (getPageHost().findFragmentById(R.id.support_fragment_container) == null) {
            Bundle args = getArguments() == null ? new Bundle() : getArguments();
            ToolbarFragment first = args.getBoolean("conversation", false)
                    ? AttachmentFragment.newInstance(args) : FaqFlowFragment.newInstance(args, null);
            FragmentUtils.replaceFragment(getPageHost(), R.id.support_fragment_container, first, true);
        }
    }

    /** What a child screen started through this fragment (the image picker) answers goes back to it. */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment child : getPageHost().getFragments()) {
            if (child != null) {
                child.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** The answers to the permission requests a child screen made through this fragment go back to it. */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment child : getPageHost().getFragments()) {
            if (child != null) {
                child.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public final void logVerboseMessage(String message) {
        HSLogger.log(TAG, message, null);
    }

    @Override
    public final void logDebug(String message) {
        HSLogger.log(TAG, message, null);
    }

    @Override
    public final void logError(String message) {
        HSLogger.error(TAG, message, null);
    }
}
