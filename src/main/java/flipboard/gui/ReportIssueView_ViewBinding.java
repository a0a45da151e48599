/*
 * Connects each @BindView field of ReportIssueView to its view in the inflated layout, and unbind
 * sets those same eleven fields back to null. Each lookup in the constructor throws if the id is
 * missing or the view has another type, so the layout must provide all eleven. reporterLoading and
 * reporterImage are package-private; this class can assign them because it shares the
 * flipboard.gui package.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import flipboard.app.R;

public final class ReportIssueView_ViewBinding implements Unbinder {
  private ReportIssueView target;

  public ReportIssueView_ViewBinding(ReportIssueView target, View source) {
    this.target = target;

    target.reporterLoading = Utils.findRequiredViewAsType(source, R.id.debug_username_loading, "field 'reporterLoading'", FLBusyView.class);
    target.reporterImage = Utils.findRequiredViewAsType(source, R.id.debug_username_status, "field 'reporterImage'", ImageView.class);
    target.reporter = Utils.findRequiredViewAsType(source, R.id.debug_reporter, "field 'reporter'", MaterialAutoCompleteTextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.debug_type, "field 'type'", Spinner.class);
    // areaLabel is declared as a plain View, so this lookup uses findRequiredView with no type
    // check.
    target.areaLabel = Utils.findRequiredView(source, R.id.debug_area_label, "field 'areaLabel'");
    target.area = Utils.findRequiredViewAsType(source, R.id.debug_area, "field 'area'", Spinner.class);
    target.repro = Utils.findRequiredViewAsType(source, R.id.debug_repro, "field 'repro'", Spinner.class);
    target.locale = Utils.findRequiredViewAsType(source, R.id.debug_locale, "field 'locale'", Spinner.class);
    target.summary = Utils.findRequiredViewAsType(source, R.id.debug_summary, "field 'summary'", FLEditText.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.debug_description, "field 'description'", FLEditText.class);
    target.attachment = Utils.findRequiredViewAsType(source, R.id.debug_attachment, "field 'attachment'", ImageView.class);
  }

  @Override
  public void unbind() {
    ReportIssueView target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.reporterLoading = null;
    target.reporterImage = null;
    target.reporter = null;
    target.type = null;
    target.areaLabel = null;
    target.area = null;
    target.repro = null;
    target.locale = null;
    target.summary = null;
    target.description = null;
    target.attachment = null;
  }
}
