/*
 * Connects a SectionCover to its child views. The constructor finds each required child by id in
 * the given root, casts it where needed and stores it in the cover's fields, and it wires the
 * invite button to inviteContributors. ButterKnife.bind in SectionCover.onFinishInflate finds this
 * class by the cover's class name plus _ViewBinding. unbind reverses all of this and may be called
 * only once.
 */
package flipboard.gui.section.cover;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.MetricBar;
import flipboard.gui.comments.OverlappingFacePileView;

public class SectionCover_ViewBinding implements Unbinder {
    private SectionCover target;
    /**
     * Kept separately so unbind can remove the click listener after the cover's inviteButton field
     * has been nulled.
     */
    private View inviteButtonView;

    public SectionCover_ViewBinding(final SectionCover sectionCover, View view) {
        this.target = sectionCover;
        // A missing or wrongly typed child makes Utils throw with the quoted field description in
        // its message, so inflation fails at once instead of leaving a null field.
        sectionCover.backgroundImageView = Utils.findRequiredViewAsType(view, R.id.section_cover_background_image, "field 'backgroundImageView'", FLMediaView.class);
        sectionCover.bottomGradient = Utils.findRequiredView(view, R.id.section_cover_bottom_gradient, "field 'bottomGradient'");
        sectionCover.titleTextView = Utils.findRequiredViewAsType(view, R.id.section_cover_title, "field 'titleTextView'", FLTextView.class);
        sectionCover.subtitleTextView = Utils.findRequiredViewAsType(view, R.id.section_cover_subtitle, "field 'subtitleTextView'", FLTextView.class);
        sectionCover.contributorInfo = Utils.findRequiredViewAsType(view, R.id.section_cover_contributors_info, "field 'contributorInfo'", LinearLayout.class);
        sectionCover.authorTextView = Utils.findRequiredViewAsType(view, R.id.section_cover_author, "field 'authorTextView'", FLTextView.class);
        sectionCover.contributorAvatars = Utils.findRequiredViewAsType(view, R.id.section_cover_contributor_avatars, "field 'contributorAvatars'", OverlappingFacePileView.class);
        View inviteView = Utils.findRequiredView(view, R.id.section_cover_invite_contributors, "field 'inviteButton' and method 'inviteContributors'");
        sectionCover.inviteButton = inviteView;
        this.inviteButtonView = inviteView;
        // DebouncingOnClickListener collapses rapid repeated taps, so a double tap starts a single
        // invite.
        inviteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View clickedView) {
                sectionCover.inviteContributors();
            }
        });
        sectionCover.infoTextView = Utils.findRequiredViewAsType(view, R.id.section_cover_info, "field 'infoTextView'", FLTextView.class);
        sectionCover.metricBar = Utils.findRequiredViewAsType(view, R.id.section_cover_metric_bar, "field 'metricBar'", MetricBar.class);
        sectionCover.privacyIcon = Utils.findRequiredView(view, R.id.section_cover_privacy_icon, "field 'privacyIcon'");
    }

    @Override
    public void unbind() {
        SectionCover target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backgroundImageView = null;
        target.bottomGradient = null;
        target.titleTextView = null;
        target.subtitleTextView = null;
        target.contributorInfo = null;
        target.authorTextView = null;
        target.contributorAvatars = null;
        target.inviteButton = null;
        target.infoTextView = null;
        target.metricBar = null;
        target.privacyIcon = null;

        // Removes the click listener so the button no longer holds a reference to the cover.
        inviteButtonView.setOnClickListener(null);
        inviteButtonView = null;
    }
}
