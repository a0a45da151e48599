/*
 * Lets the user review the accounts they have blocked and unblock some of them. onCreate fetches
 * the blocked list on an IO thread, hands it to the adapter and checks every row, and each row
 * click re-evaluates whether the save action is visible, which happens once any row is unchecked.
 * Pressing save turns the unchecked positions into user IDs, sends them in one unblock request,
 * and finishes the activity on completion or shows a failure toast on error. The ListView's
 * checked state is the only record of the user's choices; the adapter holds just the data.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import rx.Observable;

import rx.android.schedulers.AndroidSchedulers;

import rx.functions.Func1;

import rx.schedulers.Schedulers;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.UsernameTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.util.ImageManager;

import java.util.List;

public class ManageBlockedUsersActivity extends FlipboardActivity {
    @BindView(R.id.blocked_list) ListView list;
    @BindView(R.id.toolbar) FLToolbar toolbar;
    /**
     * Shared by the load callback, the save pipeline and the ListView; its items stay null until
     * the blocks response arrives.
     */
    Adapter adapter;
    /**
     * Assigned in onCreateOptionsMenu; updateSaveMenuItemVisibility dereferences it, so that
     * method relies on the menu having been created.
     */
    private MenuItem saveMenuItem;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Records the create time for Firebase Performance app-start tracing before any other
        // work.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ManageBlockedUsersActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_blocked_users);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem menuItem) {
                // Any other menu item returns false and is left unconsumed.
                if (menuItem.getItemId() == R.id.save) {
                    // Unblock every user whose row was unchecked, then close the screen
                    Observable.range(0, adapter.getCount())
                            .subscribeOn(Schedulers.io())
                            .filter(new Func1<Integer, Boolean>() {
                                @Override
                                public Boolean call(Integer position) {
                                    // Positions are read from the ListView's check state, and
                                    // unchecked positions are the ones to unblock. For example,
                                    // with three rows and only row 1 unchecked, the range emits 0,
                                    // 1 and 2, and only 1 passes.
                                    return !list.isItemChecked(position);
                                }
                            })
                            .map(new Func1<Integer, String>() {
                                @Override
                                public String call(Integer position) {
                                    // getLink indexes the adapter's items, so positions must stay
                                    // below getCount, which the range guarantees.
                                    return adapter.getLink(position).userID;
                                }
                            })
                            .toList()
                            .flatMap(new Func1<List<String>, Observable<FlapObjectResult>>() {
                                @Override
                                public Observable<FlapObjectResult> call(List<String> users) {
                                    // toList has already gathered every ID, so the server gets a
                                    // single unblock call with the whole list rather than one call
                                    // per user.
                                    return FlipboardManager.getInstance().getFlapClient().getClient().unblock(users, "flipboard")
                                            .subscribeOn(Schedulers.io());

                                }
                            })

                            .compose(LifecycleTransformers.<FlapObjectResult>bindActivityLifecycle(ManageBlockedUsersActivity.this))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new EmptyObserver<FlapObjectResult>() {
                                @Override
                                public void onCompleted() {
                                    // The screen closes only on completion; emitted results are
                                    // not inspected.
                                    ManageBlockedUsersActivity.this.finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // On error the activity stays open with the user's checks
                                    // intact, so save can be pressed again.
                                    Toaster.showFailToast(ManageBlockedUsersActivity.this, getString(R.string.compose_upload_failed_title));
                                }
                            });
                    return true;
                }

                return false;
            }
        });

        // The adapter must exist before the blocks request is issued, because onNext writes into
        // it.
        adapter = new Adapter(this);
        list.setAdapter(adapter);
        // While items is null, getCount returns 0, so this empty view is shown until data arrives.
        list.setEmptyView(findViewById(R.id.list_empty_text));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-evaluated after every click so the save action tracks whether any row is
                // currently unchecked.
                updateSaveMenuItemVisibility();
            }
        });
        FlipboardManager.getInstance().getFlapClient().getClient().blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .compose(LifecycleTransformers.<BlockedUsersResponse>bindActivityLifecycle(this))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(progressBuilder().<BlockedUsersResponse>createTransformer())
                .subscribe(new EmptyObserver<BlockedUsersResponse>() {
                    @Override
                    public void onNext(BlockedUsersResponse blockedUsersResponse) {
                        // The list is replaced wholesale and notified before the rows are checked,
                        // so every position passed to setItemChecked exists.
                        adapter.items = blockedUsersResponse.items;
                        adapter.notifyDataSetChanged();

                        // Every blocked user starts out checked
                        for (int i = 0; i < adapter.getCount(); i++) {
                            list.setItemChecked(i, true);
                        }
                    }
                });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_manage_blocked_users, menu);
        // Kept so visibility can change later; it is assigned before the update call because that
        // call dereferences it.
        saveMenuItem = menu.findItem(R.id.save);
        updateSaveMenuItemVisibility();
        return true;
    }

    /**
     * Shows save only if at least one row is unchecked. With three rows all checked, the loop
     * finds none and hides it; if row 0 is unchecked, the loop stops at the first pass and shows
     * it.
     */
    final void updateSaveMenuItemVisibility() {
        boolean hasUnchecked = false;
        for (int i = 0; i < list.getCount(); i++) {
            if (!list.isItemChecked(i)) {
                hasUnchecked = true;
                break;
            }
        }

        saveMenuItem.setVisible(hasUnchecked);
    }

    /**
     * Exposes the FeedSectionLink items to the ListView; it holds no selection state, which lives
     * in the ListView.
     */
    static final class Adapter extends BaseAdapter {

        private final LayoutInflater inflater;
        List<FeedSectionLink> items;

        Adapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override public final int getCount() {
            // A null list before loading counts as empty rather than failing.
            return items == null ? 0 : items.size();
        }

        @Override public final Object getItem(int position) {
            return getLink(position);
        }

        public final FeedSectionLink getLink(int position) {
            return items.get(position);
        }

        @Override public final long getItemId(int position) {
            // The id comes from the title's hash, so rows with equal titles share an id.
            return items.get(position).title.hashCode();
        }

        @Override public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; the holder is stored in
            // the tag so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_blocked_user, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FeedSectionLink link = getLink(position);
            if (link.image != null && link.image.hasValidUrl()) {
                // A valid image is loaded as a circle, with a gray placeholder shown until it
                // arrives.
                ImageManager.createBuilder(inflater.getContext()).circle().placeholder(R.drawable.light_gray_box).load(link.image).loadInto(holder.avatar);
            } else {
                // The default avatar is set explicitly so a recycled row does not keep the
                // previous user's picture.
                holder.avatar.setImageResource(R.drawable.avatar_default);
            }
            holder.name.setText(link.title);
            holder.name.setVerifiedType(link.verifiedType);
            holder.description.setText(link.description);
            return convertView;
        }

        /**
         * Its fields are filled by the generated ViewHolder binding when it is constructed.
         */
        static class ViewHolder {
            @BindView(R.id.avatar_image) ImageView avatar;
            @BindView(R.id.title) UsernameTextView name;
            @BindView(R.id.description) TextView description;

            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }

    @Override
    public final String getScreenName() {
        return "manage_blocked_users";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ManageBlockedUsersActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ManageBlockedUsersActivity");
        super.onStart();
    }
}
