/*
 * Helpers for swapping fragments in a container and for finding fragments by type. Every add and
 * replace overload passes through performTransaction, which always calls replace. The overloads
 * differ only in the tag, the back-stack name and whether the slide animation is skipped. The
 * lookups either scan the manager's fragment list or walk up the parent chain.
 */
package com.helpshift.support.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.helpshift.R2;
import com.helpshift.storage.Storage;
import com.helpshift.support.ConversationFragment;
import com.helpshift.support.HelpFragment;
import com.helpshift.support.fragments.AttachmentFragment;
import com.helpshift.support.fragments.FaqFlowFragment;
import com.helpshift.support.fragments.HostFragment;

import java.util.List;

public final class FragmentUtils {

    /**
     * fragmentTag becomes the back-stack name, not the fragment tag, so a back-stack entry is
     * added only when it is non-empty.
     */
    public static void addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String fragmentTag, boolean skipAnimation) {
        performTransaction(
                fragmentManager,
                containerId,
                fragment,
                null,
                fragmentTag,
                false,
                skipAnimation
        );
    }

    /**
     * tag is the fragment's tag, and the class's full name is the back-stack name, so each call
     * adds a back-stack entry. Animation is never skipped here.
     */
    public static void addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String tag) {
        performTransaction(
                fragmentManager,
                containerId,
                fragment,
                tag,
                fragment.getClass().getName(),
                false,
                false
        );
    }

    public static void addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, boolean skipAnimation) {
        performTransaction(
                fragmentManager,
                containerId,
                fragment,
                null,
                null,
                false,
                skipAnimation
        );
    }

    /** Puts the fragment in the container with no back-stack entry. */
    public static void replaceFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, boolean skipAnimation) {
        performTransaction(fragmentManager, containerId, fragment, null, null, false, skipAnimation);
    }

    /**
     * Scans the list from the start and returns the first ConversationFragment. Null entries are
     * skipped, and null comes back when the list is null or nothing matches.
     */
    public static ConversationFragment getConversationFragment(FragmentManager fm) {
        ConversationFragment retFrag = null;
        List<Fragment> frags = fm.getFragments();
        if(frags != null) {
            for(Fragment frag : frags) {
                if (frag != null) {
                    if (frag instanceof ConversationFragment) {
                        retFrag = (ConversationFragment)frag;
                        break;
                    }
                }
            }
        }
        return retFrag;
    }

    /**
     * Returns the first HelpFragment in list order, or null.
     */
    public static HelpFragment getHelpFragment(FragmentManager fm) {
        HelpFragment retFrag = null;
        List<Fragment> frags = fm.getFragments();
        if(frags != null) {
            for(Fragment frag : frags) {
                if (frag != null) {
                    if (frag instanceof HelpFragment) {
                        retFrag = (HelpFragment)frag;
                        break;
                    }
                }
            }
        }
        return retFrag;
    }

    /**
     * Returns the first HelpFragment in list order, or null.
     */
    public static HelpFragment getBaseFragment(FragmentManager fm) {
        HelpFragment retFrag = null;
        List<Fragment> frags = fm.getFragments();
        if(frags != null) {
            for(Fragment frag : frags) {
                if (frag != null) {
                    if (frag instanceof HelpFragment) {
                        retFrag = (HelpFragment)frag;
                        break;
                    }
                }
            }
        }
        return retFrag;
    }

    /**
     * Scans from the end, so the last match in the list wins. With [FaqFlowFragment A, other,
     * FaqFlowFragment B], it returns B.
     */
    public static FaqFlowFragment getTopContentFragment(FragmentManager fm) {
        FaqFlowFragment retFrag = null;
        List<Fragment> frags = fm.getFragments();
        if(frags != null) {
            for(int i = frags.size() - 1; i >= 0; i--) {
                Fragment frag = frags.get(i);
                if(frag != null) {
                    if(frag instanceof FaqFlowFragment) {
                        retFrag = (FaqFlowFragment)frag;
                        break;
                    }
                }
            }
        }
        return retFrag;
    }

    /**
     * Scans from the end and returns the last AttachmentFragment in the list, or null.
     */
    public static AttachmentFragment getTopListFragment(FragmentManager fm) {
        AttachmentFragment retFrag = null;
        List<Fragment> frags = fm.getFragments();
        if(frags != null) {
            for(int i = frags.size() - 1; i >= 0; i--) {
                Fragment frag = frags.get(i);
                if(frag != null) {
                    if(frag instanceof AttachmentFragment) {
                        retFrag = (AttachmentFragment)frag;
                        break;
                    }
                }
            }
        }
        return retFrag;
    }

    /**
     * Returns Parent {@link HostFragment}
     */
    public static HostFragment findHostFragment(Fragment fragment) {
        // Follows getParentFragment() link by link from the given fragment; the given fragment
        // itself is never tested, and null comes back once it is null.
        Fragment parentFrag;
        while (true) {
            parentFrag = fragment.getParentFragment();
            if (parentFrag == null)
                return null;
            else if (parentFrag instanceof HostFragment)
                return (HostFragment) parentFrag;
            else
                fragment = parentFrag;
        }
    }


    /**
     * Starts at the given fragment's parent and walks upward, returning the first
     * AttachmentFragment. It returns null when the top of the chain is reached.
     */
    public static AttachmentFragment findListFragment(Fragment fragment) {
        Fragment parentFrag;
        while (true) {
            parentFrag = fragment.getParentFragment();
            if (parentFrag == null)
                return null;
            else if (parentFrag instanceof AttachmentFragment)
                return (AttachmentFragment) parentFrag;
            else
                fragment = parentFrag;
        }
    }

    private static void performTransaction(FragmentManager fragmentManager,
                                           int containerId,
                                           Fragment fragment,
                                           String tag,
                                           String backStackName,
                                           boolean isRoot,
                                           boolean skipAnimation) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // The container's current occupant is looked up before replace runs. A null result means
        // the container is empty.
        Fragment prevFragment = fragmentManager.findFragmentById(containerId);
        // When the stored install flag disables animations, setCustomAnimations is not called at
        // all.
        boolean animationsDisabled = Storage.StorageHolder.getInstance().install.animationsDisabled;

        if(!animationsDisabled) {
            // Zero resource IDs mean no animation. This applies when the caller asks to skip it or
            // when there is no fragment to slide away from.
            if (skipAnimation || prevFragment == null) {
                trans.setCustomAnimations(0, 0, 0, 0);
            } else {
                // The first pair is enter and exit for the forward move. The second pair is
                // popEnter and popExit, used when this entry is popped off the back stack.
                trans.setCustomAnimations(R2.AnimationIds.hs__slide_in_from_right,
                        R2.AnimationIds.hs__slide_out_to_left,
                        R2.AnimationIds.hs__slide_in_from_left,
                        R2.AnimationIds.hs__slide_out_to_right);
            }
        }

        trans.replace(containerId, fragment, tag);
        // TextUtils.isEmpty treats both null and "" as "no back-stack entry".
        if (!TextUtils.isEmpty(backStackName))
            trans.addToBackStack(backStackName);
        // Committing while allowing state loss avoids an exception when the host's state is
        // already saved. In that case the change can be lost if the state is later restored.
        trans.commitAllowingStateLoss();

        // Running pending transactions here means the new fragment is attached by the time this
        // method returns.
        if (isRoot)
            fragmentManager.executePendingTransactions();
    }
}
