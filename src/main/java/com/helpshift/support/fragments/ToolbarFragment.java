/*
 * Base fragment that puts a subclass's menu either into a toolbar found in the host activity by
 * the toolbarId argument or into the options menu, and on view destruction removes only the
 * toolbar items it added. onAttach retains the instance, registers the context with
 * ContextProvider and SupportLifecycle, and reads the large-screen flag; onCreate picks the menu
 * route, onViewCreated inflates into the toolbar and onDestroyView cleans up. It also finds the
 * root activity through parent fragments, sets toolbar elevation per API level, forwards log calls
 * to the enclosing HostFragment, copies text to the clipboard and controls exit animations.
 * legacyFragmentMode is static, so it is shared by every instance.
 */
package com.helpshift.support.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.helpshift.R;
import com.helpshift.storage.Storage;
import com.helpshift.support.util.FragmentUtils;
import com.helpshift.support.util.SupportLifecycle;
import com.helpshift.util.ContextProvider;
import com.helpshift.util.Logger;
import com.helpshift.util.ThemeUtils;
import com.helpshift.views.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a "base" class used by any fragment
 * that requires a specific toolbar to use.
 * <p>
 * Pass in the ToolbarId to link to a particular toolbar.
 */
public abstract class ToolbarFragment extends android.support.v4.app.Fragment {

    /**
     * Log tag for the reflection failures in onAttach; it takes HostFragment's simple name rather
     * than this class's.
     */
    private final static String TAG = HostFragment.class.getSimpleName();
    /**
     * Set true the first time setRetainInstance throws and never reset, so every later instance in
     * the process caches its child fragment manager.
     */
    private static boolean legacyFragmentMode;
    /**
     * Runtime subclass name, written by logDebugClassName and logErrorClassName.
     */
    private final String className = getClass().getName();
    boolean isLargeScreen;
    /**
     * Written in onStop only on API 11 and above; it stays false below that.
     */
    protected boolean isConfigChanging;
    /**
     * 0 means no toolbar, which is also what a missing argument yields.
     */
    protected int toolbarId = 0;
    private FragmentManager pageHost;
    private Toolbar toolbar = null;
    /**
     * Ids this fragment inflated into the shared toolbar; assigned in the same branch that sets
     * toolbar, so it is non-null whenever toolbar is.
     */
    private List<Integer> addedMenuItemIds = null;

    /**
     * Returns the child fragment manager, which is cached
     * when running in legacy fragment mode.
     */
    public final FragmentManager getPageHost() {
        // The cached manager is what onAttach writes back into the fragment after reattachment.
        if (legacyFragmentMode) {
            if (pageHost == null) {
                pageHost = getChildFragmentManager();
            }
            return pageHost;
        }
        return getChildFragmentManager();
    }

    @Override
    public final Context getContext() {
        Context superContext = super.getContext();
        if (superContext == null) {
            // Fall back to the context held by the ContextProvider
            superContext = ContextProvider.getContext();
        }
        return superContext;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // setRetainInstance throws for a nested fragment, which is what switches on the legacy
            // path.
            setRetainInstance(true);
        } catch (Exception exception) {
            // Fall back to keeping the page host ourselves.
            legacyFragmentMode = true;
        }
        // Only the first attached context is stored, as its application context.
        if (ContextProvider.getContext() == null) {
            ContextProvider.setContext(context.getApplicationContext());
        }
        // Paired with SupportLifecycle.detach in onDetach().
        SupportLifecycle.attach(getContext());
        isLargeScreen = getResources().getBoolean(R.bool.is_screen_large);


        // In legacy fragment mode, overwrite the child fragment manager field
        // with the stored page host.
        if (legacyFragmentMode && pageHost != null) {
            try {
                // Writes the cached manager into the support Fragment's private
                // mChildFragmentManager so children survive reattachment; a missing or
                // inaccessible field is only logged.
                Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, this.pageHost);
            } catch (NoSuchFieldException e) {
                Logger.log(TAG, "NoSuchFieldException", e, null);
            } catch (IllegalAccessException e) {
                Logger.log(TAG, "IllegalAccessException", e, null);
            }
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        SupportLifecycle.detach(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            toolbarId = args.getInt("toolbarId");
        }
        // Without a toolbar, the menu goes into the options menu.
        if (toolbarId == 0 && getMenuResId() != 0) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (toolbarId != 0 && getMenuResId() != 0) {
            // The toolbar belongs to the activity, not this fragment's view, so several fragments
            // may add items to it.
            toolbar = (Toolbar) getActivity().findViewById(toolbarId);
            // Snapshot before inflating so only this fragment's items are recorded. Existing [a,
            // b], after inflate [a, b, c, d] gives added [c, d]; an inflated item that reuses an
            // existing id is not recorded and survives onDestroyView().
            List<Integer> existingMenuItemIds = new ArrayList<Integer>();
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                existingMenuItemIds.add(item.getItemId());
            }

            toolbar.inflateMenu(getMenuResId());
            // setupMenu receives the whole toolbar menu, including items added by other fragments.
            setupMenu(toolbar.getMenu());

            menu = toolbar.getMenu();
            addedMenuItemIds = new ArrayList<Integer>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                int itemId = item.getItemId();
                if (!existingMenuItemIds.contains(itemId)) {
                    addedMenuItemIds.add(itemId);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isChangingConfigurations needs API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Activity activity = getHostActivity(this);
            isConfigChanging = activity.isChangingConfigurations();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (toolbar != null) {
            // Remove the menu options added by this fragment.
            Menu menu = toolbar.getMenu();
            for (int itemId : addedMenuItemIds) {
                menu.removeItem(itemId);
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reached only after onCreate called setHasOptionsMenu, that is with no toolbar and a
        // non-zero menu resource.
        inflater.inflate(getMenuResId(), menu);
        setupMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Get the menu resource id to
     * be inflated onto the menu.
     */
    protected int getMenuResId() {
        return 0;
    }

    /**
     * Setup menu when the menu
     * is created.
     */
    protected void setupMenu(Menu menu) {
    }

    /**
     * Follows getParentFragment() until it is null and returns that fragment's getActivity(); a null fragment gives null.
     */
    public static Activity getHostActivity(android.support.v4.app.Fragment fragment) {

        if (fragment == null) {
            return null;
        }

        // Walks up to the outermost fragment: for a child inside a parent attached to an activity,
        // the parent's getActivity() is returned.
        android.support.v4.app.Fragment rootFragment = fragment;

        while (rootFragment.getParentFragment() != null) {
            rootFragment = rootFragment.getParentFragment();
        }

        return rootFragment.getActivity();
    }

    public final void logVerbose(String message) {
        // A HostFragment logs itself; any other fragment uses the enclosing host, and the message
        // is dropped when there is none.
        if (this instanceof HostFragment) {
            HostFragment hostFragment = (HostFragment) this;
            hostFragment.logVerboseMessage(message);
        } else {
            HostFragment hostFragment = FragmentUtils.findHostFragment(this);
            if (hostFragment != null) {
                hostFragment.logVerboseMessage(message);
            }
        }
    }

    public final void setToolbarElevated(boolean shouldEvelate) {
        // From Lollipop the elevation is 4 dp or 0, on this fragment's toolbar or else on the
        // activity's action bar; earlier versions fake it with a shadow foreground on the fragment
        // container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (toolbar != null) {
                if (shouldEvelate) {
                    toolbar.setElevation(ThemeUtils.dipToPixels(getContext(), 4.0f));
                } else {
                    toolbar.setElevation(0.0f);
                }
            } else {
                Activity activity = getHostActivity(this);
                // The host activity must be an AppCompatActivity here, otherwise the cast throws.
                android.support.v7.app.AppCompatActivity appCompatActivity = (android.support.v7.app.AppCompatActivity) activity;
                android.support.v7.app.ActionBar parentToolbar = appCompatActivity.getSupportActionBar();
                if (parentToolbar != null) {
                    if (shouldEvelate) {
                        parentToolbar.setElevation(ThemeUtils.dipToPixels(getContext(), 4.0f));
                    } else {
                        parentToolbar.setElevation(0.0f);
                    }
                }
            }
        } else {
            Activity activity = getHostActivity(this);
            FrameLayout fragmentContainer = (FrameLayout) activity.findViewById(R.id.flow_fragment_container);
            if (fragmentContainer != null) {
                if (shouldEvelate) {
                    fragmentContainer.setForeground(getResources().getDrawable(R.drawable.hs__actionbar_compat_shadow));
                } else {
                    // A transparent foreground removes the shadow drawable set above.
                    fragmentContainer.setForeground(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }

    /**
     * Log the fragment class name into debug logs.
     */
    public final void logDebugClassName() {
        HostFragment host = FragmentUtils.findHostFragment(this);
        if (host != null) {
            host.logDebug(className);
        }
    }

    /**
     * Log message into debug logs.
     */
    public void logDebug(String message) {
        HostFragment host = FragmentUtils.findHostFragment(this);
        if (host != null) {
            host.logDebug(message);
        }
    }

    /**
     * Log fragment class name into error logs.
     */
    public final void logErrorClassName() {
        HostFragment host = FragmentUtils.findHostFragment(this);
        if (host != null) {
            host.logError(className);
        }
    }

    /**
     * Log error into error logs.
     */
    public void logError(String message) {
        HostFragment host = FragmentUtils.findHostFragment(this);
        if (host != null) {
            host.logError(message);
        }
    }

    protected final void copyText(String text) {
        ClipboardManager clipboard;
        clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Label shown by the system for the plain-text clip.
        ClipData clip = ClipData.newPlainText("Copy Text", text);
        clipboard.setPrimaryClip(clip);
        ToastUtil.makeText(this.getContext(), getString(R.string.hs__copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }

    @Override
    final public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;

        Storage storage = Storage.StorageHolder.getInstance();

        // Unless default animations are enabled, exit without a visible animation.
        if (storage.config.enableDefaultAnimations || enter || isRemoving()) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            // Alpha 1 to 1 keeps the fragment fully visible for the configured duration instead of
            // fading it.
            animation = new AlphaAnimation(1.0f, 1.0f);
            animation.setDuration(getResources().getInteger(R.integer.hs_animation_duration));
        }
        return animation;
    }

}
