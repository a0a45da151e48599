// Stand-in for the help-centre SDK's R2 (the SDK is not served by any registry), written from
// FragmentUtils: the SDK's constant resource ids, here the app's own animations.
package com.helpshift;

public final class R2 {
    public static final class AnimationIds {
        public static final int hs__slide_in_from_right = R.anim.hs__slide_in_from_right;
        public static final int hs__slide_out_to_left = R.anim.hs__slide_out_to_left;
        public static final int hs__slide_in_from_left = R.anim.hs__slide_in_from_left;
        public static final int hs__slide_out_to_right = R.anim.hs__slide_out_to_right;
    }
}
