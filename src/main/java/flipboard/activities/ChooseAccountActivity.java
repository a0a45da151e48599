/*
 * Lets the user pick one logged-in account whose service config allows composing, optionally
 * narrow it to share targets, or log into a composing service that has no account yet, and returns
 * the choice as the activity result. onCreate builds one flat list of ChooseRow entries (headers,
 * accounts, login rows) shown by an AccountAdapter inside an AccountFlipper. Choosing an account
 * whose service supports share targets pushes a second page, filled later by
 * ShareTargetFetchCallback and ShareTargetApplyRunnable. Every page shares the activity's account
 * and selectedShareTargets, which selectAccount resets and putShareTarget edits; finish packs both
 * into the result Intent.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.SectionListItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfigs;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.ShareHelper;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChooseAccountActivity extends FlipboardActivity
			implements AdapterView.OnItemClickListener {

	/**
	 * Page stack; its child 0 is the account list built in onCreate.
	 */
	AccountFlipper flipper;
	/**
	 * Currently chosen account, or null; compared by reference in selectAccount and getView. While
	 * null, finish reports RESULT_CANCELED.
	 */
	Account account;
	/**
	 * Selected share target ids mapped to display names; null or empty means none chosen. Set to
	 * null whenever the account changes.
	 */
	Map<String, Object> selectedShareTargets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reports this activity's lifecycle timings to the Firebase Performance app start trace;
		// onStart and onResume do the same.
		AppStartTrace.setLauncherActivityOnCreateTime(ChooseAccountActivity.class.getName());
		super.onCreate(savedInstanceState);
		// The superclass may already have called finish, in which case no UI is built.
		if (isFinishing()) {
			return;
		}
		// Service id of the account the caller wants preselected; when null it matches no row.
		String selectedAccount = getIntent().getStringExtra("flipboard.extra.selectedAccount");
		// Share targets passed in by the caller take priority over those stored on the account
		// below.
		Map<String, Object> initialSelectedShareTargets = ShareHelper.getShareTargets(getIntent());

		List<ChooseRow> rows = new ArrayList<>();
		ChooseRow initiallySelectedRow = null;
		// Accounts are collected in the order of the user's config services, then reversed below.
		for (ConfigService configService : handler.getConfigServices()) {
			Account account = handler.getCurrentUser().getAccountForService(configService.id);
			// Services the user has no account for, or that cannot compose, get no account row.
			if (account == null || !configService.canCompose) {
				continue;
			}
			ConfigService accountService = handler.getConfigService(account.getService());
			ChooseRow accountRow = new ChooseRow(account, accountService);
			rows.add(accountRow);
			// Only the first matching account row is preselected.
			if (initiallySelectedRow == null && account.getService().equals(selectedAccount)) {
				initiallySelectedRow = accountRow;
			}
		}

		// The header is appended last so that the reverse puts it first, e.g. accounts [A, B]
		// become [header, B, A].
		if (rows.size() > 0) {
			// Add upper header, so "Your Accounts" header is higher up.
			rows.add(ChooseRow.createHeader(getResources().getString(R.string.your_accounts)));
		}
		Collections.reverse(rows);

		boolean hasAddAccountHeader = false;
		// Adds a login row for each composing service not in handler.getConfigServices(), grouped
		// under one header that is added only before the first such row.
		for (ConfigService configService : ServiceConfigs.getServicesById().values()) {
			if (!configService.canCompose || handler.getConfigServices().contains(configService)) {
				continue;
			}
			if (!hasAddAccountHeader) {
				rows.add(ChooseRow.createHeader(getResources().getString(R.string
						.add_account_section_title)));
				hasAddAccountHeader = true;
			}
			ChooseRow row = new ChooseRow(configService);
			rows.add(row);
		}

		// Empty only when no account row and no login row qualified; the screen then closes at
		// once, and finish reports RESULT_CANCELED because account is still null.
		if (rows.isEmpty()) {
			log.debug("No services logged in");
			finish();
			return;
		}

		// Without a match, falls back to the first row in display order.
		if (initiallySelectedRow == null) {
			initiallySelectedRow = rows.get(0);
		}
		// Clears selectedShareTargets before they are seeded below.
		selectAccount(initiallySelectedRow.account);
		Map<String, Object> customShareTargets = initialSelectedShareTargets;
		// The account's stored targets are used only when the intent carried none.
		if (customShareTargets == null && account != null) {
			customShareTargets = account.meta.selectedShareTargets;
		}
		if (customShareTargets != null) {
			ConfigService cs = initiallySelectedRow.service;
			for (Map.Entry<String, Object> e: customShareTargets.entrySet()) {
				// Each entry goes through putShareTarget, so for a service without multiple
				// selection only the last entry survives, e.g. x then y leaves {y}.
				putShareTarget(e.getKey(), e.getValue().toString(), cs);
			}
		}

		// Must exist before any checkbox listener runs, since those call flipper.isAtRoot().
		flipper = new AccountFlipper(this);

		View page = View.inflate(this, R.layout.choose_account_screen, null);

		FLToolbar toolbar = (FLToolbar) page.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.account_chooser_vc_title);

		AccountAdapter adapter = new AccountAdapter(this, rows);
		ListView listView = (ListView) page.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// As the first page, it is shown without a slide animation.
		flipper.addPage(page, adapter);

		setContentView(flipper);
	}

	/**
	 * ViewFlipper used as a page stack, with adapters kept parallel to the child views so
	 * animateBack can refresh one when a page is popped.
	 */
	final class AccountFlipper extends ViewFlipper {
		List<AccountAdapter> adapters = new ArrayList<>();
		AccountFlipper(Context context){
			super(context);
		}

		/**
		 * True while the first page is showing; the checkbox listener uses it to lock account
		 * selection on deeper pages.
		 */
		public boolean isAtRoot() {
			return indexOfChild(getCurrentView()) == 0;
		}

		/**
		 * Only pages after the first slide in and become current.
		 */
		public void addPage(View view, AccountAdapter adapter) {
			adapters.add(adapter);
			addView(view);
			if (getChildCount() > 1) {
				setInAnimation(ChooseAccountActivity.this, R.anim.slide_in_from_end);
				setOutAnimation(ChooseAccountActivity.this, R.anim.slide_out_to_start);
				showNext();
			}
		}

		/**
		 * Pops the top page: refreshes the adapter stored with it, slides back, then removes the
		 * popped view and any after it. For a pushed share-target page that adapter belongs to the
		 * root list, so the account row's target summary redraws.
		 */
		public void animateBack() {
			FlipboardUtils.checkUiThread("ChooseAccountActivity:animateBack");
			AccountAdapter oldAdapter = adapters.remove(adapters.size() - 1);
			oldAdapter.notifyDataSetChanged();
			setInAnimation(ChooseAccountActivity.this, R.anim.slide_in_from_start);
			setOutAnimation(ChooseAccountActivity.this, R.anim.slide_out_to_end);
			// Read before showPrevious, while the popped page is still current.
			int oldChildIndex = indexOfChild(getCurrentView());
			showPrevious();
			// Example: children [root, targets] showing index 1; showPrevious shows 0 and this
			// removes one view starting at index 1.
			removeViews(oldChildIndex, getChildCount() - oldChildIndex);
		}
	}

	/**
	 * Lists ChooseRow entries; header rows are disabled, and a row view's tag decides what a click
	 * does in onItemClick.
	 */
	final class AccountAdapter extends ArrayAdapter<ChooseRow> {
		AccountAdapter(Context context, List<ChooseRow> items) {
			super(context, 0, 0, items);
		}

		/**
		 * Two layouts, so recycled views are only reused for rows of the same kind: headers use
		 * type 0, every other row type 1.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).isHeader() ? 0 : 1;
		}

		/**
		 * Headers cannot be clicked; positions past the end also report disabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (position >= getCount() || getCount() == 0) {
				return false;
			}
			return !getItem(position).isHeader();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Guard for positions beyond the data, returning whatever view was offered.
			if (position >= getCount() || getCount() == 0) {
				return convertView;
			}

			final Context context = getContext();

			final ChooseRow row = getItem(position);
			// A recycled view already matches the row's layout thanks to getItemViewType.
			if (convertView == null) {
				if (row.isHeader()) {
					convertView = View.inflate(context, R.layout.settings_row_header, null);
				} else {
					convertView = View.inflate(context, R.layout.choose_account_row, null);
				}
			}

			if (row.isHeader()) {
				((FLTextView2) convertView.findViewById(R.id.title)).setText(StringUtil.toDisplayString(row.headerTitle));
				return convertView;
			}

			// Icon size is set on every bind, since a recycled view may carry any size.
			FLMediaView img = (FLMediaView) convertView.findViewById(R.id.listview_icon);
			ViewGroup.LayoutParams lp = img.getLayoutParams();
			lp.width = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
			lp.height = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
			FLTextView2 toptext = (FLTextView2) convertView.findViewById(R.id.toptext);
			FLTextView2 toptextSuffix = (FLTextView2) convertView.findViewById(R.id.toptext_suffix);
			FLTextView2 bottomtext = (FLTextView2) convertView.findViewById(R.id.bottomtext);
			FLTextView2 accessorytext = (FLTextView2) convertView.findViewById(R.id.targettext);
			FLMediaView verifiedImage = (FLMediaView) convertView.findViewById(R.id.verified_image);
			CompoundButton cb = (CompoundButton) convertView.findViewById(R.id.checkbox);
			// Detaching the old listener first keeps the setChecked calls below from firing the
			// listener of the row this view last showed.
			cb.setOnCheckedChangeListener(null);
			// Share-target row: checked when its remoteid is in selectedShareTargets; services
			// allowing multiple targets get a checkbox drawable, others a radio button.
			if (row.item != null) {
				ImageManager.createBuilder(ChooseAccountActivity.this).load(row.item.imageURL).placeholder(R.drawable.light_gray_box).loadIntoMediaView(img);
				toptext.setText(row.item.getName());
				toptextSuffix.setText(row.item.getTitleSuffix());
				bottomtext.setText(row.item.getDescription());

				if (row.item.isVerified() && row.item.getService() != null) {
					ImageManager.createBuilder(ChooseAccountActivity.this).load(row.service.getVerifiedImageURLOrDefault()).loadIntoMediaView(verifiedImage);
					verifiedImage.setVisibility(View.VISIBLE);
				} else {
					verifiedImage.setVisibility(View.GONE);
				}
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(ChooseAccountActivity.this.isShareTargetSelected(StringUtil.asString(row
						.item.remoteid)));
				cb.setButtonDrawable(row.service.supportsMultipleSelectedShareTargets ? R
						.drawable.checkbox : R.drawable.radiobutton);
				cb.setFocusable(true);
				accessorytext.setText(null);

				// A null tag makes onItemClick toggle the box instead of starting a login.
				convertView.setTag(null);
			} else if (row.account != null) {
				ImageManager.createBuilder(ChooseAccountActivity.this).load(row.account.getProfileImageUrl()).placeholder(R.drawable.light_gray_box).loadIntoMediaView(img);
				toptext.setText(row.account.getScreenName() != null ? row.account.getScreenName() : row.account.getName());
				toptextSuffix.setText(null);
				bottomtext.setText(row.service.getName());

				verifiedImage.setVisibility(View.GONE);
				accessorytext.setText(null);

				if (ChooseAccountActivity.this.account == row.account) {
					boolean hasShareTargets = ChooseAccountActivity.this.hasShareTargets();
					if (hasShareTargets) {
						if (ChooseAccountActivity.this.selectedShareTargets.size() == 1) {
							Map.Entry<String, Object> e =
									ChooseAccountActivity.this.selectedShareTargets
											.entrySet().iterator().next();
							accessorytext.setText(e.getValue().toString());
						} else {
							accessorytext.setText(Formatter.format("%d %s",
									ChooseAccountActivity.this.selectedShareTargets.size(),
									row.service.pluralShareTargetDisplayName()));
						}
					}
				}

				cb.setVisibility(View.VISIBLE);
				cb.setChecked(ChooseAccountActivity.this.account == row.account);
				cb.setButtonDrawable(R.drawable.radiobutton);
				cb.setFocusable(!row.service.supportsShareTargets);
				convertView.setTag(null);
			} else if (row.type == ChooseRow.RowType.SERVICE) {
				ImageManager.createBuilder(ChooseAccountActivity.this).load(row.service.getIcon()).placeholder(R.drawable.light_gray_box).loadIntoMediaView(img);
				toptext.setText(row.service.getName());
				bottomtext.setText(null);
				accessorytext.setText(null);
				cb.setVisibility(View.GONE);
				convertView.setTag(row);
			}

			// Optional text views collapse when empty, since a recycled view may still show them.
			if (!StringUtil.isEmpty(bottomtext.getText())) {
				bottomtext.setVisibility(View.VISIBLE);
			} else {
				bottomtext.setVisibility(View.GONE);
			}
			if (!StringUtil.isEmpty(accessorytext.getText())) {
				accessorytext.setVisibility(View.VISIBLE);
			} else {
				accessorytext.setVisibility(View.GONE);
			}
			if (!StringUtil.isEmpty(toptextSuffix.getText())) {
				toptextSuffix.setVisibility(View.VISIBLE);
			} else {
				toptextSuffix.setVisibility(View.GONE);
			}
			// A new listener bound to this row on each bind; it reacts to taps on the box and to
			// toggles made by onItemClick.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					// Account row. Only the root page may change the account, and unchecking the
					// current account is undone, so a chosen account stays chosen.
					if (row.item == null) {
						if (!flipper.isAtRoot()) {
							// Not on the root page: undo the change
							compoundButton.setChecked(!isChecked);
						} else {
							if (isChecked == false) {
								compoundButton.setChecked(true);
							} else {
								// If the account changed, apply the share targets stored on it
								if (ChooseAccountActivity.this.selectAccount(row.account)
										&& ChooseAccountActivity.this.account != null) {
									// Switching accounts drops the old targets in selectAccount;
									// the new account's stored targets are loaded through
									// putShareTarget, and the list redraws so the old account's
									// box clears.
									Map<String, Object> selectedShareTargets =
											ChooseAccountActivity.this
													.account.meta.selectedShareTargets;
									if (selectedShareTargets != null) {
										ConfigService cs = ChooseAccountActivity.this
												.handler
												.getConfigService(String.valueOf(
														ChooseAccountActivity.this
																.account.getService()));
										Set<Map.Entry<String, Object>> entries =
												selectedShareTargets.entrySet();
										for (Map.Entry<String, Object> e: entries) {
											ChooseAccountActivity.this
													.putShareTarget(e.getKey(),
															e.getValue().toString(),
															cs);
										}
									}
									notifyDataSetChanged();
								}
							}

							// Checking an account whose service supports share targets pushes a
							// page whose empty view shows a spinner and fetching text;
							// ShareTargetFetchCallback fills its adapter later.
							if (isChecked && row.service.supportsShareTargets) {
								ChooseRow sel = row;
								ChooseAccountActivity activity = ChooseAccountActivity.this;
								String title = StringUtil.toTitle(StringUtil.toDisplayString(row.service.pluralShareTargetDisplayName()));
								View page = View.inflate(activity, R.layout.choose_account_screen, null);
								FLToolbar toolbar = (FLToolbar) page.findViewById(R.id.toolbar);
								toolbar.setTitle(title);

								AccountAdapter adapter = activity.new AccountAdapter(activity, new ArrayList<>());
								ListView listView = (ListView) page.findViewById(R.id.listview);
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(activity);
								View emptyView = page.findViewById(R.id.empty_container);
								View spinner = emptyView.findViewById(R.id.empty_spinner);
								FLTextView2 emptyText = (FLTextView2) emptyView.findViewById(R.id.empty_text);
								spinner.setVisibility(View.VISIBLE);
								emptyText.setText(activity.getResources().getString(R.string.fetching_items));
								listView.setEmptyView(emptyView);

								activity.handler.flapClientCore.getShareLists(activity.handler.getCurrentUser(), sel.service, new ShareTargetFetchCallback(activity, adapter, sel.service, spinner, emptyText));
								// The root adapter, not the new page's, is stored with the page,
								// so animateBack refreshes the account list on return.
								flipper.addPage(page, AccountAdapter.this);
							}
						}
					} else if (row.item.remoteid != null) {
						// Share-target row: acts only when box and selection disagree.
						// putShareTarget can refuse, e.g. removing the only selected target, so
						// the box is reset to the real state and that target stays checked.
						String id = StringUtil.asString(row.item.remoteid);
						if (isChecked != ChooseAccountActivity.this.isShareTargetSelected(id)) {
							ChooseAccountActivity.this.addShareTargetItem(row.item, row.service);
							boolean selected = ChooseAccountActivity.this.isShareTargetSelected(id);
							if (selected != compoundButton.isChecked()) {
								compoundButton.setChecked(selected);
							}
							// Redraws the list so the previous radio button of a single-target
							// service clears.
							notifyDataSetChanged();
						}
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Sets the result on every close, including back and the early close from onCreate: the
	 * service id plus share targets when an account is chosen, otherwise RESULT_CANCELED.
	 */
	@Override
	public void finish() {
		if (account == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("flipboard.extra.selectedAccount", account.getService());
			ShareHelper.putShareTargets(data, selectedShareTargets);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	/**
	 * Removes from selectedIds every id found in items, looking into nested folders. Ids left over
	 * are selections the fetched list no longer contains.
	 */
	final void removeSelectedIds(List<SectionListItem> items, Set<String> selectedIds) {
		for (SectionListItem item : items) {
			// An item with a remoteid is treated as a leaf; only items without one are searched
			// for children.
			if (item.remoteid != null) {
				selectedIds.remove(StringUtil.asString(item.remoteid));
			} else if (item.items != null) {
				removeSelectedIds(item.items, selectedIds);
			}
		}
	}

	/**
	 * Flattens a fetched share-target tree into the adapter: each folder with children becomes a
	 * header followed by its items, each item with a remoteid a selectable row, and entries with
	 * neither are dropped. With addSelection, items marked _default are also selected as they are
	 * added.
	 */
	final void addSectionItems(List<SectionListItem> items, AccountAdapter flatList,
			ConfigService service, boolean addSelection) {
		for (SectionListItem item : items) {
			if (item.type.equals("folder") && item.items != null) {
				flatList.add(ChooseRow.createHeader(item.title));
				addSectionItems(item.items, flatList, service, addSelection);
			} else if (item.remoteid != null) {
				if (addSelection) {
					if (item._default) {
						addShareTargetItem(item, service);
					}
				}
				flatList.add(new ChooseRow(item, service));
			}
		}
	}

	/**
	 * Reference comparison; a change discards the previous targets and returns true so callers
	 * know to load the new account's stored ones.
	 */
	final boolean selectAccount(Account newAccount) {
		if (newAccount != this.account) {
			account = newAccount;
			selectedShareTargets = null;
			return true;
		}
		return false;
	}

	final boolean addShareTargetItem(SectionListItem item, ConfigService service) {
		String id = StringUtil.asString(item.remoteid);
		String name = item.getName();
		return putShareTarget(id, name, service);
	}

	/**
	 * Toggles one target and returns whether the map changed. A new id is added, first clearing
	 * the map if the service allows one target; a present id is removed only if others remain.
	 * Examples: {a} single-target plus b gives {b}; {a, b} toggling a gives {b}; {a} toggling a
	 * stays {a} and returns false. A null id changes nothing.
	 */
	final boolean putShareTarget(String id, String name, ConfigService service) {
		if (id != null) {
			if (selectedShareTargets == null) {
				selectedShareTargets = new android.support.v4.util.ArrayMap<>();
			}
			if (!selectedShareTargets.containsKey(id)) {
				if (!service.supportsMultipleSelectedShareTargets) {
					selectedShareTargets.clear();
				}
				selectedShareTargets.put(id, name);
				return true;
			} else if (selectedShareTargets.size() > 1) {
				selectedShareTargets.remove(id);
				return true;
			}
		}
		return false;
	}

	final boolean hasShareTargets() {
		return selectedShareTargets != null && selectedShareTargets.size() > 0;
	}

	final boolean isShareTargetSelected(String guid) {
		return selectedShareTargets != null && selectedShareTargets.containsKey(guid);
	}

	/**
	 * Header rows never reach here, because isEnabled is false for them.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Clicks are ignored while clicksDisabled() is true.
		if (FlipboardManager.getInstance().clicksDisabled()) {
			return;
		}

		// getView tags only login rows with their ChooseRow; every other row has a null tag.
		Object tag = view.getTag();
		if (tag != null && tag instanceof ChooseRow
				&& ((ChooseRow) tag).type == ChooseRow.RowType.SERVICE) {
			// this is a service, so trigger login
			final ChooseRow row = (ChooseRow) tag;
			// After a successful login, selects the new account with the targets stored on it and
			// closes, returning that account. A failed login or a missing account leaves the
			// screen open.
			SocialActions.loginThenCallback(this, row.service, new SocialActions.LoginResultListener() {
				@Override public void onLoginResult(
						boolean success, ConfigService service) {
					if (success) {
						Account newAccount = handler.getCurrentUser().getAccountForService(service.id);
						if (newAccount != null) {
							ChooseAccountActivity.this.selectAccount(newAccount);
							ChooseAccountActivity.this.selectedShareTargets = ChooseAccountActivity.this.account.meta.selectedShareTargets;
							ChooseAccountActivity.this.finish();
						}
					}
				}
			});
		} else {
			// Toggling the box runs the listener set in getView, so row clicks and box taps share
			// one path.
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
			if (cb != null) {
				cb.toggle();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Pops a pushed share-target page first; only at the root does back close the screen
		// through finish.
		if (flipper.getChildCount() > 0 && !flipper.isAtRoot()) {
			flipper.animateBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public final String getScreenName() {
		return "account_select";
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime(ChooseAccountActivity.class.getName());
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime(ChooseAccountActivity.class.getName());
		super.onStart();
	}

	/**
	 * One list entry; type says which fields are set: ACCOUNT has account and service, ITEM has
	 * item and service, SERVICE only service, HEADER only headerTitle.
	 */
	final static class ChooseRow {
		ConfigService service;
		Account account;
		SectionListItem item;
		String headerTitle;
		int type;

		private ChooseRow(int type) {
			this.type = type;
		}

		ChooseRow(Account account, ConfigService service) {
			this(RowType.ACCOUNT);
			this.account = account;
			this.service = service;
		}

		ChooseRow(SectionListItem item, ConfigService service) {
			this(RowType.ITEM);
			this.item = item;
			this.service = service;
		}

		ChooseRow(ConfigService service) {
			this(RowType.SERVICE);
			this.service = service;
		}

		final boolean isHeader() {
			return type == ChooseRow.RowType.HEADER;
		}

		static ChooseRow createHeader(String headerTitle) {
			ChooseRow row = new ChooseRow(ChooseRow.RowType.HEADER);
			row.headerTitle = headerTitle;
			return row;
		}

		static final class RowType {
			public static final int ACCOUNT = 1;
			public static final int ITEM = 2;
			public static final int HEADER = 3;
			public static final int SERVICE = 4;

			private static final int[] ALL_TYPES = new int[] { ACCOUNT, ITEM, HEADER, SERVICE };
		}
	}
}
