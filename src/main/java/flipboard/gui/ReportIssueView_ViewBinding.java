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

    // Each field is bound to its view id in the inflated layout; the debug_* ids belong to the
    // report-issue form.
    target.reporterLoading = Utils.b(source, R.id.debug_username_loading, "field 'reporterLoading'", FLBusyView.class);
    target.reporterImage = Utils.b(source, R.id.debug_username_status, "field 'reporterImage'", ImageView.class);
    target.reporter = Utils.b(source, R.id.debug_reporter, "field 'reporter'", MaterialAutoCompleteTextView.class);
    target.type = Utils.b(source, R.id.debug_type, "field 'type'", Spinner.class);
    // areaLabel is a plain View, so it is looked up without a type cast.
    target.areaLabel = Utils.findRequiredView(source, R.id.debug_area_label, "field 'areaLabel'");
    target.area = Utils.b(source, R.id.debug_area, "field 'area'", Spinner.class);
    target.repro = Utils.b(source, R.id.debug_repro, "field 'repro'", Spinner.class);
    target.locale = Utils.b(source, R.id.debug_locale, "field 'locale'", Spinner.class);
    target.summary = Utils.b(source, R.id.debug_summary, "field 'summary'", FLEditText.class);
    target.description = Utils.b(source, R.id.debug_description, "field 'description'", FLEditText.class);
    target.attachment = Utils.b(source, R.id.debug_attachment, "field 'attachment'", ImageView.class);
  }
}
