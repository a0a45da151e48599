/*
 * Shows a full-page road block for one service: background, logo, a read-count message, an
 * explanation, and underlined sign-in and subscribe links, all filled from that service's config.
 * onFinishInflate must run before setService, since setService writes into the views it looks up.
 * setActive records that the page was shown. On detach, a usage event reports the display together
 * with the exit path, which stays cancel unless setExitPath changes it first. Through
 * MeteringTarget, getViewType and getService describe the page to metering code.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringTarget;

/**
 * representation of a road block for a service
 */
public class RoadBlock extends FrameLayout implements Activatable, MeteringTarget {
    private FLMediaView backgroundImage;
    private FLStaticTextView readCount;
    private FLStaticTextView explanation;
    private FLTextView signInLink;
    private String serviceId;
    /**
     * Set by the first setActive(true) and never cleared; it gates the usage event in
     * onDetachedFromWindow.
     */
    private boolean impressionLogged;

    @BindView(R.id.road_block_logo)
    public ImageView serviceLogo;

    // default ExitPath
    private MeteringHelper.ExitPath exitPath = MeteringHelper.ExitPath.cancel;

    public RoadBlock(Context context) {
        super(context);
    }

    public RoadBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoadBlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Assumes the config lookup returns a service for this id, since its fields are read without a
     * check.
     */
    public void setService(String serviceId) {
        this.serviceId = serviceId;
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        ImageManager.createBuilder(getContext()).load(service.meteringRoadblockBackgroundUrl).loadIntoMediaView(this.backgroundImage);
        String signInText = Formatter.format(getResources().getString(R.string.sign_in_link_format),service.displayName());
        signInLink.setText(signInText);
        String roadBlockMeterCountStringQuestion = MeteringHelper.getReadCountFormat(service);
        // Passes the per-session article limit twice, then the display name, as format arguments.
        String roadBlockMeterCountText = Formatter.format(roadBlockMeterCountStringQuestion, service.meteringMaxArticleCountPerSession, service.meteringMaxArticleCountPerSession,
                service.displayName());
        readCount.setText(roadBlockMeterCountText);
        String partnerExplainAnwerText = MeteringHelper.getExplanationFormat(service);
        String partnerText = Formatter.format(partnerExplainAnwerText, service.meteringMaxArticleCountPerSession);
        explanation.setText(partnerText);

        ImageManager.createBuilder(getContext()).load(service.meteringPartnerLogo).loadInto(serviceLogo);
        // The logo carries the service id as its tag, while the two links carry this view.
        serviceLogo.setTag(serviceId);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundImage = (FLMediaView) findViewById(R.id.background_image);
        readCount = (FLStaticTextView) findViewById(R.id.read_count);
        explanation = (FLStaticTextView) findViewById(R.id.explanation);
        signInLink = (FLTextView) findViewById(R.id.sign_in_link);
        // OR-ing in the underline flag keeps any paint flags already set.
        signInLink.setPaintFlags(signInLink.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        // Tagged with this view so a click handler can reach the road block through getTag.
        signInLink.setTag(this);
        FLTextView subscribeLink = (FLTextView) findViewById(R.id.subscribe_link);
        subscribeLink.setPaintFlags(subscribeLink.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        subscribeLink.setTag(this);
        // Binding runs after the manual lookups and fills only serviceLogo.
        ButterKnife.bind(this);
    }

    @Override
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        this.exitPath = exitPath;
    }

    @Override
    public MeteringHelper.ViewType getViewType() {
        return MeteringHelper.ViewType.roadblockPage;
    }

    @Override
    public String getService() {
        return serviceId;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Nothing is logged when the page was never activated. The method field carries the exit
        // path recorded before detach.
        if (impressionLogged) {
            UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner)
                    .set(UsageEvent.CommonEventData.target_id, serviceId)
                    .set(UsageEvent.CommonEventData.display_style, MeteringHelper.ViewType.roadblockPage)
                    .set(UsageEvent.CommonEventData.method, exitPath)
                    .submit();
        }
    }

    @Override
    public final boolean setActive(boolean activated) {
        if (activated) {
            impressionLogged = true;
        }
        // Echoes the requested state back; a false argument changes no state.
        return activated;
    }
}
