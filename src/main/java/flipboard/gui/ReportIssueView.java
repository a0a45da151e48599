/*
 * Builds a form for filing an issue report: type, area and reproduction-frequency spinners backed
 * by the nested enums, a locale spinner listing every available locale, and a reporter field that
 * checks typed addresses against a remote user search. onFinishInflate binds the views, then hooks
 * each spinner so that its listener keeps the public selected fields or currentLocaleOption in
 * step with the user's choice. The reporter field starts with the current user's addresses, or
 * with stored earlier ones. Each edit drives an Rx pipeline that shows a busy view, waits for
 * typing to pause, queries users and marks the field as matched, unmatched or ambiguous.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.JiraClient;
import flipboard.toolbox.rx.EmptyObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class ReportIssueView extends ScrollView {

	/**
	 * Spinner entry that pairs a locale's display name, shown through toString, with its
	 * Locale.toString code.
	 */
	public static final class LocaleOption {
		String displayName;
		public String localeCode;

		public LocaleOption(String displayName, String localeCode) {
			this.displayName = displayName;
			this.localeCode = localeCode;
		}

		@Override
		public final String toString() {
			return displayName;
		}
	}

	public enum IssueType {
		Bug("1"),
		Improvement("4");

		public String value;

		IssueType(String value) {
			this.value = value;
		}

		/**
		 * Reverse lookup by value string. Any string held by no constant, null included, falls
		 * through the loop and throws IllegalArgumentException.
		 */
		public static IssueType of(String value) {
			for (IssueType option : IssueType.values()) {
				if (option.value.equals(value)) {
					return option;
				}
			}
			throw new IllegalArgumentException("Invalid value");
		}
	}

	public enum ReproFrequency {
		/**
		 * The labels are what the spinner shows through toString; the value strings are what of
		 * matches against.
		 */
		DidNotTry("I didn't try", "10920"),
		Always("Always", "10921"),
		Sometimes("Sometimes", "10922"),
		Rarely("Rarely", "10923");

		String label;
		public String value;

		ReproFrequency(String label, String value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public final String toString() {
			return label;
		}

		/**
		 * Same rule as IssueType.of: an unmatched value throws.
		 */
		public static ReproFrequency of(String value) {
			for (ReproFrequency option : ReproFrequency.values()) {
				if (option.value.equals(value)) {
					return option;
				}
			}
			throw new IllegalArgumentException("Invalid value");
		}
	}

	public enum IssueArea {
		NOTHING(""),
		AND("Android (AND)"),
		LOC("UI String localisation (LOC)"),
		TOP("Wrong topic data (TOP)"),
		AML("Wrong article extraction (AML)"),
		PLAT("General Platform (PLAT)");

		String label;

		IssueArea(String label) {
			this.label = label;
		}

		@Override
		public final String toString() {
			return label;
		}
	}

	@BindView(R.id.debug_summary)
	public FLEditText summary;

	@BindView(R.id.debug_description)
	public FLEditText description;

	@BindView(R.id.debug_area_label)
	public View areaLabel;

	@BindView(R.id.debug_type)
	public Spinner type;

	@BindView(R.id.debug_area)
	public Spinner area;

	@BindView(R.id.debug_repro)
	public Spinner repro;

	@BindView(R.id.debug_username_loading)
	FLBusyView reporterLoading;

	@BindView(R.id.debug_username_status)
	ImageView reporterImage;

	@BindView(R.id.debug_locale)
	public Spinner locale;

	@BindView(R.id.debug_reporter)
	public MaterialAutoCompleteTextView reporter;

	@BindView(R.id.debug_attachment)
	public ImageView attachment;

	/**
	 * Built in onFinishInflate with one entry per Locale.getAvailableLocales result, kept in that
	 * order.
	 */
	public ArrayList<LocaleOption> localeOptions;

	/**
	 * Set before the locale listener is attached, so it holds the initial choice even if the user
	 * never touches the spinner.
	 */
	public LocaleOption currentLocaleOption;

	/**
	 * These defaults are the first spinner choices; the item-selected listeners overwrite them.
	 */
	public IssueType selectedType = IssueType.Bug;
	public IssueArea selectedArea = IssueArea.NOTHING;
	public ReproFrequency selectedRepro = ReproFrequency.DidNotTry;
	public ReportIssueView(final Context context) {
		super(context);
	}

	public ReportIssueView(final Context context, final AttributeSet attributes) {
		super(context, attributes);
	}

	public ReportIssueView(final Context context, final AttributeSet attributes, final int defStyle) {
		super(context, attributes, defStyle);
	}

	@TargetApi(21)
	public ReportIssueView(Context context, AttributeSet attributes, int defStyleAttr, int defStyleRes) {
		super(context, attributes, defStyleAttr, defStyleRes);
	}

	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();
		// Must run before the spinner setup below, because it fills the @BindView fields that
		// setup uses.
		ButterKnife.bind(this);

		final FeedItemView<IssueType> typeAdapter = new FeedItemView<>(getContext(), IssueType.class);
		type.setAdapter(typeAdapter);
		// Selects the position equal to the default constant's ordinal.
		type.setSelection(selectedType.ordinal());
		type.setOnItemSelectedListener(new ItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedType = typeAdapter.getItemAt(position);
			}
		});


		final FeedItemView<IssueArea> areaAdapter = new FeedItemView<>(getContext(), IssueArea.class);
		area.setAdapter(areaAdapter);
		area.setSelection(selectedArea.ordinal());
		area.setOnItemSelectedListener(new ItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedArea = areaAdapter.getItemAt(position);
			}
		});

		final FeedItemView<ReproFrequency> reproAdapter = new FeedItemView<>(getContext(), ReproFrequency.class);
		repro.setAdapter(reproAdapter);
		repro.setSelection(selectedRepro.ordinal());
		repro.setOnItemSelectedListener(new ItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedRepro = reproAdapter.getItemAt(position);
			}
		});


		// Get all available locales
		Locale phoneLocale = getResources().getConfiguration().locale;

		// Stays 0 when no available locale shares the phone locale's display name. When several
		// share it, the last match wins.
		int position = 0;
		localeOptions = new ArrayList<>();
		for (Locale curLocale : Locale.getAvailableLocales()) {
			localeOptions.add(new LocaleOption(curLocale.getDisplayName(), curLocale.toString()));
			if (phoneLocale.getDisplayName().equals(curLocale.getDisplayName())) {
				position = localeOptions.size() - 1;
			}
		}

		ArrayAdapter<LocaleOption> adapter = new ArrayAdapter<LocaleOption>(getContext(),
				android.R.layout.simple_spinner_item, localeOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// adapter.getItem(position) is localeOptions.get(position) here.
		currentLocaleOption = adapter.getItem(position);
		locale.setAdapter(adapter);
		locale.setSelection(position);
		locale.setOnItemSelectedListener(new ItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				currentLocaleOption = adapter.getItem(position);
			}
		});

		// Reporter email addresses, falling back to previously used ones
		List<String> emails = FlipboardManager.getInstance().getCurrentUser().getEmailAddresses();
		// Only a null list falls back to stored addresses; an empty list from the user is kept,
		// and the field is left blank.
		if (emails == null) {
			Set<String> previousEmails = FlipboardManager.getInstance().getPreferences().getStringSet(
					"report_issue_previously_used_email_addresses", new TreeSet<String>());
			emails = new ArrayList<>(previousEmails);
		}

		if (!emails.isEmpty()) {
			reporter.setText(emails.get(0));
		}

		final List<String> finalEmails = emails;

		// Drops every null entry from the list.
		finalEmails.removeAll(Collections.singleton(null));

		// Per edit: show the busy view, hide the status image and reset the text colour; then
		// search once typing pauses, and pick one of three outcomes on the main thread.
		RxTextView.textChanges(reporter)
				.doOnNext(new Action1<CharSequence>() {
					@Override
					public final void call(CharSequence change) {
						reporterLoading.setVisibility(View.VISIBLE);
						reporterImage.setVisibility(View.GONE);
						reporter.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
					}
				})
				.debounce(500, TimeUnit.MILLISECONDS)
				.flatMap(new Func1<CharSequence, Observable<List<JiraClient.User>>>() {
					@Override
					public final Observable<List<JiraClient.User>> call(CharSequence text) {
						// A failed search becomes an empty list. The error is contained inside
						// flatMap, so the text-change stream keeps running and the field shows the
						// not-found state.
						return JiraClient.getService().findUser(text.toString()).onErrorReturn(new Func1<Throwable, List<JiraClient.User>>() {
							@Override
							public final List<JiraClient.User> call(Throwable t) {
								System.out.println("Got error searching Jira");
								return Collections.emptyList();
							}
						});
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(new Action1<List<JiraClient.User>>() {
					@Override
					public final void call(List<JiraClient.User> result) {
						// No match: show the votedown image, turn the text red, and empty any
						// suggestions left from an earlier search.
						if (result.isEmpty()) {
							reporterImage.setImageResource(R.drawable.actionsheet_votedown);
							reporterImage.setVisibility(View.VISIBLE);
							reporterLoading.setVisibility(View.GONE);

							reporter.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
							ArrayAdapter adapter = (ArrayAdapter) reporter.getAdapter();
							if (adapter != null) {
								adapter.clear();
							}
							reporter.dismissDropDown();
						} else if (result.size() == 1 && result.get(0).emailAddress.equals(reporter.getText().toString())) {
							reporterImage.setImageResource(R.drawable.vip_account);
							reporterImage.setVisibility(View.VISIBLE);
							reporterLoading.setVisibility(View.GONE);

							reporter.dismissDropDown();
						} else {
							reporter.dismissDropDown();
							// Several matches, or one that differs from the text: their addresses
							// are offered as drop-down suggestions.
							List<String> emails = new ArrayList<>(result.size());
							for (JiraClient.User s : result) {
								emails.add(s.emailAddress);
							}
							// Each result gets a fresh adapter, which replaces the one set by an
							// earlier search.
							ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(emails));
							adapter.notifyDataSetChanged();
							reporter.setAdapter(adapter);
							reporter.showDropDown();
						}
					}
				})
				.subscribe(new EmptyObserver());

	}
}
