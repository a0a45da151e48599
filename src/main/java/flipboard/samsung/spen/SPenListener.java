/*
 * Two callbacks: one when the pen's hover enters a view and one when it leaves, each given that
 * view.
 */
package flipboard.samsung.spen;

import android.view.View;

/**
 * Told when an S Pen hovering over the TOC enters or leaves a view: a section tile, or the
 * section preview shown for one.
 */
public interface SPenListener {

    void onSPenHoverEnter(View view);

    void onSPenHoverExit(View view);
}
