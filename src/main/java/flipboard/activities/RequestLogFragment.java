/*
 * Lists the entries that RequestLogStore.INSTANCE.loadEntries returns, loaded once when the view
 * is created, and shows a centred text when there are none. Each row shows method, status and URL
 * over start time, size and, when present, job id. Tapping a row opens a dialog with the entry's
 * response turned into JSON.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.io.RequestLogStore;
import flipboard.model.RequestLogEntry;

import java.text.DateFormat;
import java.util.Date;

/**
 * The request log of the settings' tools (GenericFragmentActivity screen 3): the API requests
 * RequestLogStore kept, newest first; a tap shows the logged response.
 */
public final class RequestLogFragment extends LifecycleFragment {

    public static RequestLogFragment newInstance() {
        return new RequestLogFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The empty text sits over the list in the frame, and setEmptyView switches which of the
        // two is visible.
        FrameLayout view = new FrameLayout(getActivity());
        ListView list = new ListView(getActivity());
        TextView empty = new TextView(getActivity());
        empty.setText(R.string.request_log_empty);
        empty.setGravity(Gravity.CENTER);
        view.addView(list);
        view.addView(empty);
        list.setEmptyView(empty);

        // text1 is where ArrayAdapter writes each entry's toString; getView then overwrites both
        // lines.
        final ArrayAdapter<RequestLogEntry> adapter = new ArrayAdapter<RequestLogEntry>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1, RequestLogStore.INSTANCE.loadEntries()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the two-line row and fills text1, which the
                // next line replaces.
                View row = super.getView(position, convertView, parent);
                RequestLogEntry entry = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(entry.httpMethod + " " + entry.statusCode + " " + entry.url);
                ((TextView) row.findViewById(android.R.id.text2)).setText(DateFormat.getDateTimeInstance().format(new Date(entry.startTimeUTC))
                        + ", " + entry.responseSizeBytes + " bytes" + (entry.flJobId != null ? ", job " + entry.flJobId : ""));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taking the entry from the adapter keeps the clicked position on the same entry
                // the row shows.
                RequestLogEntry entry = adapter.getItem(position);
                new FLAlertDialog.AlertBuilder(getActivity())
                        .setTitle(entry.url)
                        .setMessage(JsonHelper.toJson(entry.response))
                        .setPositiveButton("Done", null)
                        .showDialog();
            }
        });
        return view;
    }
}
