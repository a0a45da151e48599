/*
 * Implements a search screen as a custom layout: an edit box, a list of recent and trending
 * suggestions, and either one result list or, when the home mode is the carousel, a tabbed pager
 * of result lists. Input arrives through the text watcher, the key listener and list clicks, while
 * replies from SearchResults and the shared timer are funnelled through postEvent into handleEvent
 * on the UI thread. handleEvent drives a small state machine (IDLE, DELAYING, SEARCHING, DONE):
 * typing debounces into a typeahead request, Enter or a chosen suggestion runs a local match over
 * the user's own sections followed by a remote search, and a completion may chain a further
 * third-party sections fetch. Third-party items are grouped per category by addSearchResult and
 * ordered with this view's own compare, while recent searches live in suggestedItems and are
 * persisted to preferences.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.base.SuggestionListTypeToken;
import flipboard.activities.FlipboardActivity;
import flipboard.model.ConfigService;
import flipboard.model.Magazine;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SuggestedSearchItem;
import flipboard.service.Account;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.SearchResults;
import flipboard.service.Section;
import flipboard.service.ServiceConfigs;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.Navigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class FLSearchView extends RelativeLayout implements TextWatcher, View.OnKeyListener, AdapterView.OnItemClickListener, RecentTrendingSearchAdapter.ClearRecentListener, Comparator {
	public static final FlipLog LOG = FlipLog.getLogger("flsearchview");

	/**
	 * Bundle key for the edit box text, written by saveState and read back by restoreState.
	 */
	public static String SEARCH_TEXT_KEY = "search_text";

	/**
	 * States of the search flow. IDLE shows the idle child of the flipper, DELAYING means a
	 * debounce timer is pending, SEARCHING means a full search is wanted or running, and DONE is
	 * set when a completion matching the current text arrives. The TEXT_CHANGED branch taken
	 * depends on the current state, so setting state before changing the text selects what the
	 * text change does.
	 */
	enum SearchState {
        IDLE,
        DELAYING,
        SEARCHING,
        DONE
    }

	/**
	 * Hosting activity, assigned in onFinishInflate by casting the context; it supplies resources
	 * and is the navigation origin, so the view must be inflated inside a FlipboardActivity.
	 */
	protected FlipboardActivity activity;

    /**
     * Unhooks the edit box so later text changes no longer reach handleEvent; the key listener and
     * focus listener set in onFinishInflate stay attached.
     */
    public void detachListeners() {
        if (searchEditText != null) {
            searchEditText.setOnEditorActionListener(null);
            searchEditText.removeTextChangedListener(this);
        }
    }

    /**
     * Routes a tap on a result row by the row's feedType: an auto-suggest row runs a full search
     * for its text, a more row fetches another page of its category, a collapsed row expands its
     * group, headers, loading rows and topic rows with a topic list do nothing, and any other row
     * logs a usage event and opens the row as a Section.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Once the footer is added the list wraps its adapter in a HeaderViewListAdapter, so the
        // wrapped adapter is fetched for the instanceof test and for getItem(pos) to reach the
        // real rows.
        Adapter adapter = adapterView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        if (adapter instanceof MentionAdapter) {
            final SearchResultItem item = (SearchResultItem) adapter.getItem(pos);
            String queryString = searchEditText.getText().toString();
            // state is set to SEARCHING before setText because setText fires afterTextChanged
            // synchronously, and the SEARCHING branch of TEXT_CHANGED is what runs the local match
            // and the full remote search for the suggested text.
            if (item.feedType.equals(SearchResultItem.FEED_TYPE_AUTO_SUGGEST)) {
                state = SearchState.SEARCHING;
                navFrom = "typeahead_search";
                suggestionsActive = false;
                searchEditText.setText((String) item.remoteid);
                hideKeyboard();
                saveRecentSearch();
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_MORE)) {
                state = SearchState.SEARCHING;
                navFrom = "main_search";
                itemCount = 0;
                // The row's remoteid is passed as the category of the follow-up fetch, with the
                // current edit text as query; itemCount is reset before the page arrives.
                searchService.fetchSearchResults(queryString, FlapService.SearchCategory.TYPE_MEDIUM2_MORE, searchCallback, (String) item.remoteid);
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_COLLAPSED)) {
                // Collapsed rows are the CollapsedGroup instances addSearchResult inserts, so the
                // cast holds; expand splices the hidden items back in place of this row.
                CollapsedGroup collapsedGroup = (CollapsedGroup) item;
                collapsedGroup.expand();
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_LOADING) || item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB) || item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {

            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_TOPIC) && (item.topicList != null && item.topicList.size() > 0)) {
            } else {
                // Any remaining row is treated as a feed: it is wrapped in a Section, a usage
                // event is logged according to the layout mode, and openSection then navigates to
                // it.
                Section section = new Section(item);
                if (tabbedMode) {
                    boolean topSearchItem = false;
                    // In tabbed mode a tap counts as the top result only on the first tab's first
                    // row, and only when that row is not a sub header; tapping row 0 of the top
                    // tab while it holds an item logs top_result_selected as 1.
                    if (resultPager.getCurrentItem() == 0 && pos == 0) {
                        SearchResultItem resultItem = (SearchResultItem) adapter.getItem(pos);
                        if (resultItem != null && resultItem.feedType != null && !resultItem.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
                            topSearchItem = true;
                        }
                    }
                    // Time since the last completed search as recorded by SEARCH_COMPLETE;
                    // lastSearchTime starts at construction, so a tap before any completion
                    // measures from when the view was built.
                    long timeElapsed = System.currentTimeMillis() - lastSearchTime;
                    UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
                            .set(UsageEvent.CommonEventData.search_term, searchQuery)
                            .set("item_why", searchReason)
                            .set(UsageEvent.CommonEventData.nav_from, tabName(resultPager.getCurrentItem()) + "_tab")
                            .set("top_result_selected", topSearchItem ? 1 : 0)
                            .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                            .set(UsageEvent.CommonEventData.time_spent, timeElapsed)
                            .set(UsageEvent.CommonEventData.type, item.feedType)
                            .set(UsageEvent.CommonEventData.item_id, pos)
                            .submit();
                } else {
                    boolean topSearchResult = false;
                    // In the single list row 0 is the first category's header, so the first real
                    // result sits at row 1; it counts as the top result when that row-0 header's
                    // category contains the top-result marker.
                    if (pos == 1) {
                        SearchResultItem itemZero = (SearchResultItem) resultList.getItemAtPosition(0);
                        if (itemZero != null && itemZero.category != null && itemZero.category.contains(SearchResultItem.FEED_TYPE_TOP_RESULT)) {
                            topSearchResult = true;
                        }
                    }
                    UsageTracker.INSTANCE.searchEvent(queryString, item, topSearchResult ? 1 : 0).submit();
                }
                openSection(section);
            }
        }
    }

    /**
     * A listener set on sectionListener takes over navigation entirely; only when it is null does
     * the view open the section itself through Navigator with the search origin.
     */
    final void openSection(Section section) {
        if (sectionListener != null) {
            sectionListener.call(section);
        } else {
            Navigator.openSection(activity, section, "search");
        }
    }

    /**
     * Maps a pager position to the tab name used in usage events, matching the indices used
     * elsewhere in the class (1 for # queries, 3 for @ queries, 4 for third-party results); any
     * other position yields not_categorized.
     */
    static String tabName(int position) {
        String tabName;
        switch (position) {
            case 0:
                tabName = "top";
                break;
            case 1:
                tabName = "topics";
                break;
            case 2:
                tabName = "magazines";
                break;
            case 3:
                tabName = "profiles";
                break;
            case 4:
                tabName = "social";
                break;
            default:
                tabName = "not_categorized";
                break;
        }
        return tabName;
    }

    /**
     * Replacing the text fires afterTextChanged, so this enters handleEvent with TEXT_CHANGED and
     * behaves as if the user had typed the text, with the branch chosen by the current state. Must
     * be called on the UI thread.
     */
    public void setSearchQuery(final String text) {
		FlipboardUtils.checkUiThread("FLSearchView:onSearchClicked");
		if (searchEditText != null) {
			searchEditText.setText(text);
		}
	}

    /**
     * Inflates the search layout into this view, decides tabbed mode from the home mode, and
     * builds the footer and the two service callbacks. Child views are looked up later in
     * onFinishInflate, so nothing here touches them.
     */
    public FLSearchView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.search_view, this, true);
		// tabbedMode is fixed here for the view's lifetime; onFinishInflate, addSearchResult,
		// expand and the SEARCH_RESULTS and SEARCH_COMPLETE handling all branch on it.
		if (FlipboardManager.getInstance().getHomeMode() == FlipboardManager.HomeMode.HOME_CAROUSEL) {
			tabbedMode = true;
		}
		// The footer is inflated without a parent and is added to or removed from the result list
		// as first pages arrive and results are cleared.
		footerView = inflater.inflate(R.layout.search_results_footer, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Requests another page of third-party sections. The footer is removed first so it
				// cannot be tapped twice; loadedOffset and resultsStartPosition take the current
				// row count so addSearchResult sorts only rows arriving after it and
				// SEARCH_ONE_RESULT scrolls to the first of them. With 12 rows loaded both become
				// 12.
				resultList.removeFooterView(footerView);
				int position = resultsAdapter.getCount();
				state = SearchState.SEARCHING;
                // The query comes from the service's last query rather than the edit box, so the
                // page continues the search that produced the rows on screen.
                String searchText = searchService.query;
				loadedOffset = position;
				itemCount = 0;
				searchService.fetchSearchResults(searchText, FlapService.SearchCategory.TYPE_SECTIONS, searchCallback, null);
				resultsStartPosition = position;
			}
		});

		// One SearchResults instance serves the view's lifetime; it holds the last query, the kind
		// of the last request (count) and the cached local entries the SEARCHING branch builds.
		searchService = new SearchResults();
		// Every callback method only posts an event so the handling runs on the UI thread; passing
		// the callback itself as the first argument lets handleEvent compare args[0] with
		// searchCallback and ignore events from any other sender.
		searchCallback = new FlapService.SearchCallback() {
			@Override
			public void onSearchCategories(final String searchText, final List<SearchResultCategory> categories) {
				postEvent(SearchEvent.SEARCH_RESULTS, this, searchText, categories);
			}

			@Override
			public void onSearchCategoriesMore(final String searchText, List<SearchResultCategory> categories, String category) {
				postEvent(SearchEvent.SEARCH_RESULTS, this, searchText, categories, category);
			}

			@Override
			public void onSearchItem(final String searchText, final SearchResultItem result) {
				postEvent(SearchEvent.SEARCH_ONE_RESULT, this, searchText, result);
			}

			@Override
			public void onSearchDone(final String searchText, final long startTime) {
				LOG.info("search complete: %s", searchService.query);
				postEvent(SearchEvent.SEARCH_COMPLETE, this, searchText, startTime);
			}

			// An error is reported as a completion whose fourth argument is the Throwable;
			// SEARCH_COMPLETE uses it to mark the search as failed in the receive usage event.
			@Override
			public void onSearchError(final Throwable e, final String searchText, final long startTime) {
				LOG.warn("search error: %s", e);
				postEvent(SearchEvent.SEARCH_COMPLETE, this, searchText, startTime, e);
			}
		};

		// Receives the local match results; the SEARCHING branch of TEXT_CHANGED calls it
		// directly, and the posted LOCAL_SEARCH_COMPLETE stores them for mergeLocalResults and
		// addSearchResult.
		localSearchCallback = new SearchResults.ResultsCallback() {
			@Override
			public void onResults(List<SearchResultItem> results, HashSet<String> localSectionIds) {
				postEvent(SearchEvent.LOCAL_SEARCH_COMPLETE, this, results, localSectionIds);
			}
		};
	}

	public FLSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FLSearchView(Context context) {
		this(context, null);
	}

	protected SearchResults.ResultsCallback localSearchCallback;

	protected SearchResults searchService;
	protected FlapService.SearchCallback searchCallback;

	/**
	 * When set, receives every section to open instead of the view navigating itself; see
	 * openSection.
	 */
	public rx.functions.Action1<Section> sectionListener;
    View footerView;
	/**
	 * First row of the page requested from the footer; SEARCH_ONE_RESULT scrolls the list to it
	 * while the user is above it.
	 */
	int resultsStartPosition;

	ViewPager resultPager;
	TabLayout resultTabs;
	SearchPagerAdapter resultTabAdapter;
	/**
	 * Set when a full search starts from the SEARCHING branch; in tabbed mode the next
	 * TYPE_MEDIUM2 completion with rows clears it and fetches third-party sections once.
	 */
	private boolean pendingRefresh = false;
	boolean tabbedMode = false;
	MentionAdapter resultsAdapter;
	protected ViewFlipper contentFlipper;

    protected EditText searchEditText;
    protected ProgressBar spinner;

	ListView resultList;

	/**
	 * categoryList names that already have a HEADER_TOP row, so addSearchResult adds each list
	 * header once; its size becomes resultCount for third-party searches in the single list.
	 */
	HashSet<String> thirdPartyCategories;
	/**
	 * Third-party groups keyed by item category; created in onFinishInflate and emptied by
	 * clearSearchResults.
	 */
	Map<String, CollapsedGroup> collapsedGroups;

	/**
	 * Pending debounce task on the shared timer, or null when none is scheduled.
	 */
	TimerTask delayTimer;
    /**
     * remoteids of the local matches last received, which addSearchResult skips so a section
     * already listed locally is not repeated.
     */
    HashSet<String> localSectionIds;
    List<SearchResultItem> localResults;

	/**
	 * Start of the segment of the active adapter that addSearchResult keeps sorted; rows before it
	 * keep their order.
	 */
	int loadedOffset = 0;
	/**
	 * Added to loadedOffset on a TYPE_MEDIUM completion, which asks for sections while this is
	 * below 15; reset to zero by clearSearchResults.
	 */
	int pageCount = 0;
	/**
	 * Trimmed text of the last completed search, logged as search_term in usage events.
	 */
	String searchQuery;
	SearchState state = SearchState.IDLE;
	/**
	 * Untrimmed edit text captured when a search is triggered, logged as item_why; a suggestion
	 * tap sets it to null.
	 */
	String searchReason;
	String navFrom;
	/**
	 * Number of categories in the last results, or of third-party category lists after a sections
	 * search in the single list; used by the receive events.
	 */
	int resultCount = 0;
	int itemCount = 0;
	/**
	 * Holds one of the ResultKind names, logged as item_type.
	 */
	String itemType = null;

	/**
	 * Category of the last more page merged into a tab, logged as target_id.
	 */
	private String lastCategory;
    private long lastSearchTime = System.currentTimeMillis();
	boolean topResultOffered;
	boolean searchSucceeded;

    /**
     * A third-party category bucket that is also its own collapsed row: items holds the entries
     * visible for the category, pendingItems those hidden behind the row, and expand moves them
     * back. It is an inner class because expand reads tabbedMode and the adapters and sorts with
     * the outer view's compare.
     */
    public final class CollapsedGroup extends SearchResultItem implements Comparable {
        public CollapsedGroup(String category, float categoryWeight, float categoryListWeight, String service) {
            this.category = category;
            this.categoryWeight = categoryWeight;
            this.categoryListWeight = categoryListWeight;
            this.service = service;
            this.collapsed = true;
            // The collapsed feedType gives this row a relevance score of -1, so compare places it
            // after the category's other rows.
            this.feedType = FEED_TYPE_COLLAPSED;
        }

        /**
         * Runs only once, since collapsed stays false afterwards. The group row is removed from
         * its adapter (tab 4 in tabbed mode, the same one addSearchResult fills), and the hidden
         * items, sorted with compare, are inserted one by one at the row's old index so they take
         * its place in order; a row at index 9 with two hidden items puts them at 9 and 10.
         */
        public void expand() {
            if (collapsed) {
                collapsed = false;
				MentionAdapter adapter;
				if (tabbedMode) {
					adapter = resultTabAdapter.getTabAdapter(4);
				} else {
					adapter = resultsAdapter;
				}

                items.remove(this);
                int index = adapter.removeItem(this);
                Collections.sort(pendingItems, FLSearchView.this);
                for (SearchResultItem item : pendingItems) {
                    items.add(item);
                    adapter.addItemAt(index, item);
                    index++;
                }
                pendingItems.clear();
                Collections.sort(items, FLSearchView.this);
				if (tabbedMode) {
					logSearchInteraction(searchQuery, searchReason, "more_" + service);
				}
            }
        }

        // Descending sort on category weight
        @Override
        public int compareTo(Object another) {
            // Equal weights fall back to ascending category name, so two groups of weight 0.5
            // named b and a order a then b; the argument must be a SearchResultItem.
            SearchResultItem that = (SearchResultItem) another;
            return this.categoryWeight > that.categoryWeight ? -1 : this.categoryWeight < that.categoryWeight ? 1 : this.category.compareTo(that.category);
        }

        /**
         * Items hidden behind the collapsed row, filled by addSearchResult and emptied by expand.
         */
        List<SearchResultItem> pendingItems = new ArrayList<SearchResultItem>();
        /**
         * Entries currently visible for the category, including this group once it has collapsed;
         * kept sorted with compare.
         */
        List<SearchResultItem> items        = new ArrayList<SearchResultItem>();
        boolean collapsed;
    }

    @Override
    protected void onFinishInflate() {
        // Finds and wires the child views; this must run before any event, since the adapters,
        // lists, flipper, edit box and maps set here are used by the handlers without null checks.
        super.onFinishInflate();
        activity = (FlipboardActivity) getContext();
        FlipboardActivity context = (FlipboardActivity) getContext();
        resultsAdapter = new MentionAdapter(context);
        resultList = (ListView) findViewById(R.id.search_result_list_view);
        resultList.setAdapter(resultsAdapter);

        // The empty-text view is optional; without it the list shows nothing when it has no rows.
        FLTextView emptyView = (FLTextView) findViewById(R.id.empty_text);
        if (emptyView != null) {
            resultList.setEmptyView(emptyView);
        }
        resultList.setOnItemClickListener(this);
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a touch scroll of the results drops focus and hides the keyboard.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    searchEditText.clearFocus();
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        contentFlipper = (ViewFlipper) findViewById(R.id.content_drawer_lower_view_flipper);

        collapsedGroups = new ArrayMap<String, CollapsedGroup>();
        thirdPartyCategories = new HashSet<String>();

        spinner = (ProgressBar) findViewById(R.id.spinner);

        searchEditText = (EditText) findViewById(R.id.searchEditText);
        searchEditText.clearFocus();
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus calls showSearch, which only acts in the IDLE state, so focusing
                // during a search leaves the results in place.
                if (hasFocus) {
                    FLSearchView.this.showSearch();
                }
            }
        });

        searchEditText.setOnKeyListener(this);
        searchEditText.addTextChangedListener(this);

        suggestionList = (ListView) contentFlipper.findViewById(R.id.recent_trending_list_view);
        suggestedItems = new ArrayList<SuggestedSearchItem>();

        FlipboardManager.getInstance();
        // Recent searches are loaded before trending ones, so when any exist their header sits at
        // index 0 of suggestedItems, which is where saveRecentSearch looks for it; an empty string
        // means nothing was saved.
        String savedSuggestionsJson = FlipboardManager.getPreferences().getString("recent_search_suggestions", "");
        if (!savedSuggestionsJson.isEmpty()) {
            List<String> recentSuggestions = JsonHelper.fromJson(savedSuggestionsJson, new SuggestionListTypeToken<List<String>>() {
            });
            addSuggestions(recentSuggestions, context.getResources().getString(R.string.recent_searches), SuggestedSearchItem.TYPE_RECENT);
        }
        List<String> trendingSuggestions = FlipboardManager.getInstance().trendingSearches;
        addSuggestions(trendingSuggestions, context.getResources().getString(R.string.trending_searches), SuggestedSearchItem.TYPE_TRENDING);
        suggestionAdapter = new RecentTrendingSearchAdapter(context, suggestedItems);
        // The adapter reports cleared recent searches back through onClearRecent.
        suggestionAdapter.listener = this;
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes suggestedItems directly because the adapter was built on that
                // same list.
                SuggestedSearchItem item = suggestedItems.get(position);
                if (item.isHeaderTitle) {

                } else {
                    // Header rows are ignored. Any other row starts a full search: state goes to
                    // SEARCHING before setText so the synchronous TEXT_CHANGED runs the local
                    // match and remote search, then the text is saved as a recent search and
                    // navFrom records which list it came from.
                    state = SearchState.SEARCHING;
                    suggestionsActive = false;
                    searchEditText.setText(item.itemText);
                    hideKeyboard();
                    saveRecentSearch();
                    if (item.type.equals(SuggestedSearchItem.TYPE_RECENT)) {
                        navFrom = "recent_search";
                    } else if (item.type.equals(SuggestedSearchItem.TYPE_TRENDING)) {
                        navFrom = "trending_search";
                    }
                    searchReason = null;
                }
            }
        });

        if (tabbedMode) {
            resultPager = (ViewPager) findViewById(R.id.search_result_view_pager);
            resultTabs = (TabLayout) findViewById(R.id.search_result_sliding_tabs);
            resultTabAdapter = new SearchPagerAdapter(getContext());
            // The pager adapter gets a back reference to this view; each page selection is logged
            // as a tap_ interaction named by tabName.
            resultTabAdapter.searchView = this;
            resultPager.setAdapter(resultTabAdapter);
            resultTabs.setupWithViewPager(resultPager);
            resultPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    String tabName = tabName(position);
                    logSearchInteraction(searchQuery, searchReason, "tap_" + tabName);
                }

                @Override
				public void onPageScrollStateChanged(int state) {

				}
            });
            // Logged once per inflation, and only in tabbed mode.
            UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit();
        }
    }

	@Override
	public void onClearRecent() {
		if (tabbedMode) {
			logSearchInteraction(searchQuery, searchReason, "clear_search_history");
		}
	}

    /**
     * True while the suggestions or typeahead rows occupy the view instead of results; in tabbed
     * mode it keeps the flipper on child 0 rather than the pager, and it suppresses the tabbed
     * receive event.
     */
    boolean suggestionsActive = true;
	/**
	 * Set when a typeahead reply had no suggestions; the next timer firing, after 1000 ms instead
	 * of 250, then runs a full search rather than another typeahead.
	 */
	private boolean autoSuggestPending = false;

    protected ListView suggestionList;
    List<SuggestedSearchItem> suggestedItems;
    /**
     * Appends a header followed by each suggestion, all with the given type; an empty list adds
     * nothing, not even the header.
     */
    private void addSuggestions(List<String> suggestions, String sectionTitle, String type) {
        int size = suggestions.size();
        if (size > 0) {
            addSuggestion(suggestedItems.size(), sectionTitle, true, type);
            for (int i = 0; i < size; i++) {
                addSuggestion(suggestedItems.size(), suggestions.get(i), false, type);
            }
        }
    }

    final void saveRecentSearch() {
        // Records the trimmed edit text as the newest recent search, keeping at most five,
        // refreshes the suggestion list and persists the recents; blank text changes nothing.
        String searchText = searchEditText.getText().toString().trim();
        if (!searchText.isEmpty()) {
            // Creates the recent header at index 0 when the list is empty or starts with anything
            // else, such as the trending header.
            if (suggestedItems.isEmpty() || !suggestedItems.get(0).itemText.equals(activity.getResources().getString(R.string.recent_searches))) {
                addSuggestion(0, activity.getResources().getString(R.string.recent_searches), true, SuggestedSearchItem.TYPE_RECENT);
            }
            boolean inList = false;
            for (int i = 1; i < suggestedItems.size(); i++) {
                if (!suggestedItems.get(i).isHeaderTitle) {
                    // Matching ignores case, and reaching index 5 also removes that entry, which
                    // caps recents at five: with a..e at 1..5, saving f drops e and gives
                    // f,a,b,c,d, while saving C when c is at 3 gives C,a,b,d,e. The scan stops at
                    // the next header, so trending rows are never touched.
                    if (searchText.toLowerCase().equals(suggestedItems.get(i).itemText.toLowerCase()) || i == 5) {
                        suggestedItems.remove(i);
                        addSuggestion(1, searchText, false, SuggestedSearchItem.TYPE_RECENT);
                        inList = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!inList) {
                // Not found among fewer than five recents: the text goes on top without removing
                // anything.
                addSuggestion(1, searchText, false, SuggestedSearchItem.TYPE_RECENT);
            }
            suggestionAdapter.notifyDataSetChanged();
            // Rebuilds the persisted list from index 1 up to the next header, newest first, and
            // writes it as JSON under the key onFinishInflate reads.
            List<String> recentSuggestions = new ArrayList<String>();
            for (int i = 1; i < suggestedItems.size(); i++) {
                if (!suggestedItems.get(i).isHeaderTitle) {
                    recentSuggestions.add(suggestedItems.get(i).itemText);
                } else {
                    break;
                }
            }
            String suggestionsJson = JsonHelper.toJson(recentSuggestions);
            FlipboardManager.getInstance();
            FlipboardManager.getPreferences().edit().putString("recent_search_suggestions", suggestionsJson).apply();
        }
    }

    private void addSuggestion(int position, String text, boolean isHeader, String type) {
        SuggestedSearchItem suggestion = new SuggestedSearchItem();
        suggestion.itemText = text;
        suggestion.isHeaderTitle = isHeader;
        suggestion.type = type;
        // position must lie between 0 and the list size, as List.add requires.
        suggestedItems.add(position, suggestion);
    }

	private RecentTrendingSearchAdapter suggestionAdapter;

	// higher scores sort first
	private static float relevanceScore(SearchResultItem item) {
		// Headers score Float.MAX_VALUE and collapsed rows -1, so within one category the header
		// comes first, the collapsed row last, and plain rows (0) between.
		if (item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP) ||
				item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
			return Float.MAX_VALUE;
		} else if (item.feedType.contains(SearchResultItem.FEED_TYPE_COLLAPSED)) {
			return -1f;
		}
		return 0f;
	}

	// returns -1 to place item1 first and 1 to place item2 first
	@Override
	public int compare(Object item1, Object item2) {
		// Keys are consulted in order, each only when all earlier ones tie: categoryListWeight
		// descending, a HEADER_TOP row first, categoryWeight descending, a HEADER_SUB row first,
		// category name ascending, then relevanceScore descending. With equal list weights and
		// category weights 0.8 and 0.5, 0.5 - 0.8 < 0 gives -1 and the 0.8 row leads. Used for the
		// sorted adapter segment, group items and pending items.
		SearchResultItem category1 = (SearchResultItem) item1;
		SearchResultItem category2 = (SearchResultItem) item2;
		if (category1.categoryListWeight != category2.categoryListWeight) {
			return category2.categoryListWeight - category1.categoryListWeight > 0 ? 1 : -1;
		}
		// A list header beats any row with the same list weight, so each category list starts with
		// its HEADER_TOP row.
		if (category1.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
			return -1;
		}
		if (category2.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
			return 1;
		}
		if (category1.categoryWeight != category2.categoryWeight) {
			return category2.categoryWeight - category1.categoryWeight > 0 ? 1 : -1;  // descending order
		}
		if (category1.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
			return -1;
		}
		if (category2.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
			return 1;
		}
		String cat1String = category1.category;
		String cat2String = category2.category;
		// When the first row's category is null this step is skipped and the rows are ordered by
		// relevance alone.
		if (cat1String != null && !cat1String.equals(cat2String)) {
			// Ascending order on string in category
			return cat1String.compareTo(cat2String);
		}
		float score1 = relevanceScore(category1);
		float score2 = relevanceScore(category2);
		if (score2 - score1 > 0) {
			return 1;
		}
		if (score2 == score1) {
			return 0;
		}
		return -1;  // descending order on relevance score
	}

	//
	// Resuming from stopped state
	//

	public void saveState(Bundle outState) {
		// Stores the state by enum name together with the untrimmed edit text.
		outState.putString("state_state", state.name());
		outState.putString(SEARCH_TEXT_KEY, searchEditText.getText().toString());
	}

	public void restoreState(Bundle inState) {
		// The state is restored before the text because setText fires TEXT_CHANGED at once and the
		// restored state picks its branch: a restored SEARCHING reruns the local and full search,
		// while IDLE or DONE enters DELAYING and schedules a typeahead. Missing or empty text
		// leaves the box untouched.
		if (inState.getString("state_state") != null) {
			state = SearchState.valueOf(inState.getString("state_state"));
		}

		String searchText = inState.getString(SEARCH_TEXT_KEY);
		if ((searchText != null) && (searchText.length() != 0)) {
			searchEditText.setText(searchText);
		}
	}

    public boolean resetSearch() {
		// Returns whether a search was under way or shown; in the IDLE state nothing happens and
		// false is returned. Clearing the text fires TEXT_CHANGED, which clears the results while
		// the old state is still set, and only afterwards does the state become IDLE.
		boolean wasOpen = false;
		if (state != SearchState.IDLE && searchEditText != null) {
			wasOpen = true;
			hideKeyboard();
			searchEditText.setText("");
			searchEditText.clearFocus();
			showIdleView();
			state = SearchState.IDLE;
		}
		return wasOpen;
	}

	//
	// Clicking on the 'search' button opens the search input dialog.
	// If the search interface is already open, ignore the click.
	//

	public void showSearch() {
		// Only the IDLE state reacts: it shows the idle child and focuses the edit box, while any
		// other state keeps its current view.
		FlipboardUtils.checkUiThread("FLSearchView:onSearchClicked");
		if (state == SearchState.IDLE) {
			showIdleView();
			if (searchEditText != null) {
				searchEditText.requestFocus();
			}
		}
	}

	private void showIdleView() {
		// Child 2 of the flipper is the idle view; handleEvent picks child 1 for tabbed results
		// and child 0 otherwise, and the check skips re-setting a child already shown.
		if (contentFlipper.getDisplayedChild() != 2) {
			contentFlipper.setDisplayedChild(2);
		}
	}

	//
	// Handling various user inputs
	//

	enum SearchEvent {
        /**
         * Events accepted by handleEvent. Posted ones carry the sending callback first, then the
         * query text and a payload, and completions add the start time and an optional Throwable.
         */
        ENTER_PRESSED,
        TEXT_CHANGED,
        DELAY_TIMER_FIRED,
        SEARCH_ONE_RESULT,
        SEARCH_RESULTS,
        SEARCH_COMPLETE,
        LOCAL_SEARCH_COMPLETE
    }

    final void postEvent(final SearchEvent event, final Object... args) {
        // Lets timer and service threads hand work to the UI thread; each posted event runs
        // handleEvent there.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FLSearchView.this.handleEvent(event, args);
            }
        });
    }

    final void handleEvent(final SearchEvent event, final Object... args) {
        // Single entry for all state changes, called directly by the text watcher and key listener
        // and through postEvent by callbacks and the timer. After the switch, a change of state
        // switches the flipper: IDLE shows child 2, tabbed mode without active suggestions shows
        // the pager child 1, and anything else shows child 0.
        SearchState oldState = state;

        switch (event) {
            case ENTER_PRESSED:
                // Only acts while DELAYING: the timer is dropped and, for non-blank text with a
                // network, a full TYPE_MEDIUM2 search starts on freshly cleared results. Without a
                // network a toast is shown and the state stays DELAYING.
                hideKeyboard();
                cancelDelayTimer();
                if (state == SearchState.DELAYING) {
                    final String queryString = searchEditText.getText().toString().trim();
                    if (!SearchResults.isNotBlank(queryString)) {
                        state = SearchState.IDLE;
                        break;
                    }

                    if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                        Toaster.show((FlipboardActivity) getContext(), getContext().getString(R.string.network_not_available));
                        break;
                    }

                    clearSearchResults();
                    state = SearchState.SEARCHING;
					suggestionsActive = false;
                    searchService.fetchSearchResults(queryString, FlapService.SearchCategory.TYPE_MEDIUM2, searchCallback, null);
                }
                break;

            case TEXT_CHANGED: {
                // Every edit cancels the timer and any pending auto-suggest. Non-empty text picks
                // a branch by state, while empty text clears the results without changing state.
                cancelDelayTimer();
				autoSuggestPending = false;
                final String queryString = searchEditText.getText().toString().trim();
                if (queryString.length() > 0) {

                    if (!SearchResults.isNotBlank(queryString)) {
                        state = SearchState.IDLE;
                        break;
                    }

                    // DELAYING restarts the debounce, SEARCHING runs the local match and the full
                    // search, and IDLE or DONE begins a new debounce.
                    switch (state) {
                        case DELAYING:
                            // Restarting the 250 ms timer on every keystroke makes the typeahead
                            // request wait until typing pauses.
                            state = SearchState.DELAYING;
                            startDelayTimer();
                            break;

                        case SEARCHING:
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                            itemCount = 0;
                            SearchResults localService = searchService;
                            SearchResults.ResultsCallback localCallback = localSearchCallback;
                            Map<String, ConfigService> servicesById = ServiceConfigs.INSTANCE.getServicesById();
                            // A flipsearch service entry using the social section-list method is
                            // put into the shared service map when none is configured.
                            if (!servicesById.containsKey("flipsearch")) {
                                ConfigService service = new ConfigService();
                                service.id = "flipsearch";
                                service.subsectionMethodName = "v1/social/sectionList";
                                servicesById.put("flipsearch", service);
                            }

                            // Local entries are built once per SearchResults instance and reused
                            // for later queries: the user's profile section when a Flipboard
                            // account has one, every section except cover stories, and every
                            // magazine with a remoteid.
                            if (localService.results == null) {
                                localService.results = new ArrayList<>();
                                if (!FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount()) {
                                    Account flipboard = FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard");
                                    if ((flipboard.userService.getProfileSection() != null) && (flipboard.userService.getProfileSection().remoteid != null)) {
                                        localService.results.add(new SearchResults.SearchResultEntry(flipboard));
                                    }
                                }
                                List<Section> sections = FlipboardManager.getInstance().getCurrentUser().sections;
                                if (sections != null) {
                                    for (Section section : sections) {
                                        if (!section.isCoverStories()) {
                                            localService.results.add(new SearchResults.SearchResultEntry(section));
                                        }
                                    }
                                }
                                List<Magazine> magazines = FlipboardManager.getInstance().getCurrentUser().getMagazines();
                                if (magazines != null) {
                                    for (Magazine magazine : magazines) {
                                        if (magazine.remoteid != null) {
                                            localService.results.add(new SearchResults.SearchResultEntry(magazine));
                                        }
                                    }
                                }
                            }

                            List<SearchResultItem> searchResults = new ArrayList<>();
                            HashSet<String> localSectionIds = new HashSet<>();
                            // Keeps entries whose searchText contains the lowercased query, skips
                            // entries without a remoteid or with one already taken, and stops at
                            // three; a query matching five sections keeps the first three in list
                            // order.
                            for (SearchResults.SearchResultEntry entry: localService.results) {
                                if (entry.remoteid == null) {
                                    continue;
                                }

                                if (entry.searchText.contains(queryString.toLowerCase())) {
                                    if (!localSectionIds.contains(entry.remoteid)) {
                                        searchResults.add(entry);
                                        localSectionIds.add(String.valueOf(entry.remoteid));
                                        if (searchResults.size() == 3) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // onResults only posts LOCAL_SEARCH_COMPLETE, so localResults and
                            // localSectionIds are set when that queued event runs; it is queued
                            // before the remote fetch below is started.
                            localCallback.onResults(searchResults, localSectionIds);

                            searchService.fetchSearchResults(queryString, FlapService.SearchCategory.TYPE_MEDIUM2, searchCallback, null);
                            pendingRefresh = true;
                            break;

                        default:
                            state = SearchState.DELAYING;
                            startDelayTimer();
                            break;
                    }
                } else {
                    clearSearchResults();
                }
                break;
            }

            case DELAY_TIMER_FIRED:
                // Ignored unless still DELAYING, so a timer firing after the state moved on does
                // nothing; searchReason takes the untrimmed text.
                if (state == SearchState.DELAYING) {
                    final String queryString = searchEditText.getText().toString().trim();
                    if (!SearchResults.isNotBlank(queryString)) {
                        state = SearchState.IDLE;
                        break;
                    }
                    if (spinner != null) {
                        spinner.setVisibility(View.VISIBLE);
                    }
					searchReason = searchEditText.getText().toString();
					// After a typeahead with no suggestions, this firing runs the full search
					// without the local match: it moves the cursor to the end, saves the text as
					// recent and clears the pending flag. Otherwise a typeahead request goes out
					// with the autosuggest category, which SEARCH_RESULTS recognises by that
					// string.
					if (autoSuggestPending) {
						state = SearchState.SEARCHING;
						navFrom = "auto_search";
						int length = searchReason.length();
						searchEditText.setSelection(length);
						hideSpinner();
						saveRecentSearch();
						autoSuggestPending = false;
						searchService.fetchSearchResults(queryString, FlapService.SearchCategory.TYPE_MEDIUM2, searchCallback, null);
					} else {
						navFrom = "typeahead_search";
						searchService.fetchSearchResults(queryString, FlapService.SearchCategory.TYPE_MEDIUM2_MORE, searchCallback, "autosuggest");
					}
                }
                break;

            case SEARCH_ONE_RESULT:
                // Dropped unless it comes from searchCallback and belongs to the query the edit
                // box shows now, so replies to an older query never reach the list; only items
                // addSearchResult actually adds are counted.
                if ((args[0] == searchCallback) && searchService.query.equals(searchEditText.getText().toString().trim())) {
                    boolean added = addSearchResult((SearchResultItem) args[2]);
                    if (added) {
                        itemCount++;
                    }
                    // While the user is above the first row of the page requested from the footer,
                    // a 250 ms smooth scroll to it is posted to run after this event.
                    if (resultList.getFirstVisiblePosition() < resultsStartPosition) {
                        resultList.post(new Runnable() {
                            @Override
                            public void run() {
                                resultList.smoothScrollToPositionFromTop(resultsStartPosition, 0, 250);
                            }
                        });
                    }
                }
                break;

            case SEARCH_RESULTS:
                // Replies for any text other than the current trimmed edit text are ignored. A
                // fourth argument marks a category-specific reply, either typeahead or a more
                // page; without it the reply is a first page that rebuilds the lists.
                if (args[0] == searchCallback) {
                    final String queryString = searchEditText.getText().toString().trim();
					suggestionsActive = false;
                    if (args[1].equals(queryString)) {
						@SuppressWarnings("unchecked")
						ArrayList<SearchResultCategory> categoryArrayList = (ArrayList<SearchResultCategory>) args[2];
                        searchSucceeded = true;
						resultCount = categoryArrayList.size();
                        itemCount = 0;
                        topResultOffered = false;
                        // More results
                        // Store new items, update cell, maybe add new footer
                        if (args.length > 3) {
							// A category-specific reply is logged as more_results.
							itemType = ResultKind.more_results.name();
							String category = (String) args[3];
							// for auto-suggest results
							if (category.equals("autosuggest")) {
								// A typeahead reply fills the single list. If the first suggestion
								// differs from the typed text ignoring case, the typed text is
								// offered first as its own auto-suggest row: typing cats with a
								// first suggestion of cat facts lists cats, then the suggestions.
								// suggestionsActive then keeps the flipper on child 0, and the
								// footer is taken off.
								if (categoryArrayList.size() > 0) {
									SearchResultCategory resultCategory = categoryArrayList.get(0);
									if (resultCategory.category != null && resultCategory.category.equals(SearchResultItem.FEED_TYPE_AUTO_SUGGEST)) {
										if (resultCategory.searchResultItems != null && resultCategory.searchResultItems.size() > 0) {
                                            // clear previous entries, if any
                                            resultsAdapter.clear();

                                            String queryText = resultCategory.searchResultItems.get(0).title;
                                            if (!queryString.equalsIgnoreCase(queryText)) {
                                                SearchResultItem searchResultItem = new SearchResultItem();
                                                searchResultItem.title = queryString;
                                                searchResultItem.feedType = SearchResultItem.FEED_TYPE_AUTO_SUGGEST;
                                                searchResultItem.remoteid = queryString;
                                                resultsAdapter.addItem(searchResultItem);
                                            }

                                            resultsAdapter.addAllItems(resultCategory.searchResultItems);
											suggestionsActive = true;

                                            if (resultList.getFooterViewsCount() != 0 && footerView != null) {
                                                resultList.removeFooterView(footerView);
                                            }
										}
									}
								}

								// No usable suggestions: auto-suggest is marked pending and the
								// timer restarts with the 1000 ms delay, so a full search follows
								// if typing pauses. The state is set to DELAYING here, and
								// SEARCH_COMPLETE skips its work while the flag is set, so the
								// timer still finds DELAYING when it fires.
								if (!suggestionsActive) {	// get full autosuggest results after a delay
									autoSuggestPending = true;
									state = SearchState.DELAYING;
									startDelayTimer();
								}
								break;
							}

                            if (tabbedMode) {
                                // Merges a more page into the tab tabForFeedType chooses; a
                                // negative index drops it. On a specific tab the more row is last,
                                // so items go just before it; on tab 0 the category's more row is
                                // looked up and items go in one index above it. Either way
                                // modeTabIndex ends on the more row, which is removed when no
                                // further page exists and otherwise gets the next page's id.
                                int tabIndex = resultTabAdapter.tabForFeedType(category);

                                if (categoryArrayList.size() > 0 && tabIndex >= 0) {
                                    SearchResultCategory resultCategory = categoryArrayList.get(0);
                                    if (resultCategory != null && resultCategory.searchResultItems != null && resultCategory.searchResultItems.size() > 0) {
                                        lastCategory = resultCategory.category;
                                        // add to correct tab
                                        int modeTabIndex;
                                        if (tabIndex > 0) {
                                            // specific tabs
                                            modeTabIndex = resultTabAdapter.getItemCountForTab(tabIndex) - 1;
                                            resultTabAdapter.getTabAdapter(tabIndex).addAllItemsAt(modeTabIndex, resultCategory.searchResultItems);
                                            modeTabIndex = resultTabAdapter.getItemCountForTab(tabIndex) - 1;
                                        } else {
                                            // catch all tab
                                            modeTabIndex = resultTabAdapter.getTabAdapter(tabIndex).indexOfMoreItem(category);
                                            // With the more row at 7 and four new items, the items
                                            // go in at 6, pushing the more row to 11.
                                            if (modeTabIndex > 0) {
                                                resultTabAdapter.getTabAdapter(tabIndex).addAllItemsAt(modeTabIndex - 1, resultCategory.searchResultItems);
                                                modeTabIndex += resultCategory.searchResultItems.size(); // now the current item
                                            } else {
                                                modeTabIndex = 0;
                                            }
                                        }

                                        if (resultCategory.moreResult == null) {
                                            resultTabAdapter.getTabAdapter(tabIndex).removeItemAt(modeTabIndex);
                                        } else {
                                            // update remote id for more results
                                            SearchResultItem more = (SearchResultItem) resultTabAdapter.getTabAdapter(tabIndex).getItem(modeTabIndex);
                                            more.remoteid = resultCategory.moreResult;
                                        }
                                    }
                                } else if (categoryArrayList.size() == 0 && tabIndex >= 0) {
                                    if (tabIndex > 0) {
                                        // specific tabs
                                        int modeTabIndex = resultTabAdapter.getItemCountForTab(tabIndex) - 1;
                                        resultTabAdapter.getTabAdapter(tabIndex).removeItemAt(modeTabIndex);
                                    } else {
                                        // catch all tab
                                        int modeTabIndex = resultTabAdapter.getTabAdapter(tabIndex).indexOfMoreItem(category);
                                        resultTabAdapter.getTabAdapter(tabIndex).removeItemAt(modeTabIndex);
                                    }
                                }
                                break;

                            }

							// old search more results
							int index = resultsAdapter.indexOfMoreItem(category);
							// An index of 0 or less means no more row for this category is shown,
							// and the reply is dropped.
							if (index > 0) {
								if (categoryArrayList.size() > 0) {
									SearchResultCategory resultCategory = categoryArrayList.get(0);
									String resultCategoryCategory = resultCategory.category;
									if (resultCategory.searchResultItems != null) {
										// When the category is unnamed, the first item's feedType
										// stands in for it.
										if (resultCategoryCategory == null && resultCategory.searchResultItems.size() > 0) {
											resultCategoryCategory = resultCategory.searchResultItems.get(0).feedType;
										}

										// Topic pages go into the single topic row just above the
										// more row instead of new rows. topicLineNumber starts at
										// 2 on a first page and grows by 3 per page, so the fifth
										// extra page brings it to 17 and removes the more row,
										// ending further pages.
										if (resultCategoryCategory != null && resultCategoryCategory.equals(SearchResultItem.FEED_TYPE_TOPIC)) {
											resultsAdapter.topicLineNumber += 3;
											if (resultsAdapter.topicLineNumber >= 17) {
												resultsAdapter.removeItemAt(index);
											}
											((SearchResultItem) resultsAdapter.getItem(index - 1)).topicList.addAll(resultCategory.searchResultItems);
											resultsAdapter.notifyDataSetChanged();
										} else {
											// Other categories replace the more row with the new
											// items, and when another page exists a fresh more row
											// follows them: a more row at 8 with five items fills
											// 8 to 12 and puts the new more row at 13.
											resultsAdapter.removeItemAt(index);
											resultsAdapter.addAllItemsAt(index, resultCategory.searchResultItems);
											itemCount = resultCategory.searchResultItems.size();
											if (resultCategory.moreResult != null) {
												SearchResultItem more = new SearchResultItem();
												more.feedType = SearchResultItem.FEED_TYPE_MORE;
												more.remoteid = resultCategory.moreResult;
												more.title = resultCategory.categoryTitle;
												resultsAdapter.addItemAt(index + itemCount, more);
											}
										}
									}
								} else {
									// An empty reply removes the more row of that category.
									resultsAdapter.removeItemAt(index);
								}
							}
                            break;
                        }
                        // First page of results
						if (tabbedMode) {
							// A first page resets the tabs and selects one by the query's first
							// character, then the single list is rebuilt.
							resultTabAdapter.clearTabAdapters();
							setSearchResultTabPosition(queryString);
						}
                        resultsAdapter.clear();
                        // Rows inside a topic row carry their SearchResultItem as the view tag;
                        // tapping one opens it as a Section.
                        resultsAdapter.topicClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                SearchResultItem result = (SearchResultItem) view.getTag();
                                Section sr = new Section(result);
								UsageTracker.INSTANCE.searchEvent(searchService.query, result, 0);
								openSection(sr);
                            }
                        };
						itemType = ResultKind.initial_search.name();
                        if (!categoryArrayList.isEmpty()) {
                            SearchResultCategory first = categoryArrayList.get(0);
                            List<SearchResultItem> displayList = new ArrayList<>();
                            // The first category must have a non-null category, since contains is
                            // called on it here.
                            topResultOffered = first.category.contains(SearchResultItem.FEED_TYPE_TOP_RESULT);

                            // Local matches are merged only when the posted LOCAL_SEARCH_COMPLETE
                            // has already stored some.
                            if (localResults != null && localResults.size() > 0) {
                                mergeLocalResults(categoryArrayList);
                            }

                            // Each category gets a HEADER_SUB row in displayList. In tabbed mode
                            // items go to their own tab when tabForFeedType gives a positive index
                            // and always to tab 0, where the header is added unless the category
                            // is the top result, so displayList holds only headers. In the single
                            // list a topic category becomes one row holding all topics, and other
                            // categories add their items flat.
                            for (SearchResultCategory category : categoryArrayList) {
                                SearchResultItem header = new SearchResultItem();
                                header.title = category.categoryTitle;
                                header.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB;
                                header.category = category.category;
                                displayList.add(header);
								int modeTabIndex = 0;
								if ((category.searchResultItems != null) && (category.category != null)) {
									if (tabbedMode) {
										modeTabIndex = resultTabAdapter.tabForFeedType(category.category);
                                        if (modeTabIndex > 0) {
                                            resultTabAdapter.getTabAdapter(modeTabIndex).addAllItems(category.searchResultItems);
                                        }
										if (!header.category.equals(SearchResultItem.FEED_TYPE_TOP_RESULT)) {
											resultTabAdapter.getTabAdapter(0).addItem(header);
										}
                                        resultTabAdapter.getTabAdapter(0).addAllItems(category.searchResultItems);
                                    } else { // legacy mode
	                                    if (category.category.equals(SearchResultItem.FEED_TYPE_TOPIC)) {
		                                    SearchResultItem topicItem = new SearchResultItem();
		                                    topicItem.feedType = SearchResultItem.FEED_TYPE_TOPIC;
		                                    List<SearchResultItem> tempList = new ArrayList<>();
		                                    tempList.addAll(category.searchResultItems);
		                                    topicItem.topicList = tempList;
		                                    displayList.add(topicItem);
		                                    resultsAdapter.topicLineNumber = 2;
	                                    } else {
		                                    displayList.addAll(category.searchResultItems);

	                                    }
                                        itemCount += category.searchResultItems.size();
                                    }
									// A category with a further page gets a more row: in tabbed
									// mode on its own tab or on tab 0, otherwise in displayList
									// after its items.
									if (category.moreResult != null) {
										SearchResultItem more = new SearchResultItem();
										more.feedType = SearchResultItem.FEED_TYPE_MORE;
										more.remoteid = category.moreResult;
										more.title = category.categoryTitle;
										if (tabbedMode) {
                                            if (modeTabIndex > 0) {
                                                // specific tabs
                                                resultTabAdapter.getTabAdapter(modeTabIndex).addItem(more);
                                            } else {
                                                // catch all tab
                                                resultTabAdapter.getTabAdapter(0).addItem(more);
                                            }
										} else {
											displayList.add(more);
										}
									}
								}
                            }
                            resultsAdapter.addAllItems(displayList);
                            // The footer is added only when the list has none yet and the category
                            // list was not empty.
                            if (resultList.getFooterViewsCount() == 0 && footerView != null) {
                                resultList.addFooterView(footerView);
	                        }
                        }
                    }
                }
                break;

            case SEARCH_COMPLETE:
				// While auto-suggest is pending the completion of the empty typeahead is skipped,
				// keeping DELAYING for the timer. A matching completion sets DONE, records the
				// query and timing, and marks the search failed when a Throwable is attached.
				if (autoSuggestPending) {
					break;
				}
                if ((args[0] == searchCallback) &&
                        args[1].equals(searchEditText.getText().toString().trim())) {
	                state = SearchState.DONE;
	                searchQuery = searchEditText.getText().toString().trim();
	                long totalTime = System.currentTimeMillis() - (Long) args[2];
	                lastSearchTime = System.currentTimeMillis();
	                if (args.length > 3) {
		                if (args[3] instanceof Throwable) {
			                searchSucceeded = false;
		                }
	                }
	                hideSpinner();
                    // The kind of the finished request decides the follow-up. TYPE_MEDIUM advances
                    // loadedOffset by pageCount and asks for sections while pageCount is below 15.
                    // TYPE_MEDIUM2 asks for third-party sections when no rows came back, or in
                    // tabbed mode once after a full search from the SEARCHING branch.
                    // TYPE_SECTIONS switches the single-list usage fields to third-party values.
                    if (searchService.count == FlapService.SearchCategory.TYPE_MEDIUM) {
                        // Fetch more
	                    loadedOffset += pageCount;
	                    if (pageCount < 15) {
		                    state = SearchState.SEARCHING;
		                    String searchText = searchService.query;
		                    searchService.fetchSearchResults(searchText, FlapService.SearchCategory.TYPE_SECTIONS, searchCallback, null);
	                    }
                    } else if (searchService.count == FlapService.SearchCategory.TYPE_MEDIUM2) {
                        // Fetch third party search, if any.
                        // Handle no search service results; fetch section service instead
	                    if (resultsAdapter.getCount() <= 0) {
		                    if (footerView != null) {
				                resultList.removeFooterView(footerView);
		                    }
                            searchService.fetchSearchResults(searchEditText.getText().toString().trim(), FlapService.SearchCategory.TYPE_SECTIONS, searchCallback, null);
	                    } else if (tabbedMode && pendingRefresh) {
		                    pendingRefresh = false;
		                    searchService.fetchSearchResults(searchEditText.getText().toString().trim(), FlapService.SearchCategory.TYPE_SECTIONS, searchCallback, null);
	                    }
                    } else if (searchService.count == FlapService.SearchCategory.TYPE_SECTIONS) {
	                    if (!tabbedMode) {
							itemType = ResultKind.third_party_search.name();
	                        topResultOffered = false;
							resultCount = thirdPartyCategories.size();
	                    }
                    }
					if (tabbedMode) {
						if (!suggestionsActive) {
							// Subtracts one header per category from the top tab's row count and
							// adds one back when the top-result category, which has no header
							// there, was offered. Three categories, the first a top result, ten
							// items and no more rows give 12 rows, minus 3, plus 1, so 10. Nothing
							// is logged while suggestions occupy the view.
							int numberItems = resultTabAdapter.getItemCountForTab(0) - resultCount;
							if (topResultOffered) {
								numberItems++;
							}
							UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
								.set(UsageEvent.CommonEventData.number_items, numberItems)
								.set(UsageEvent.CommonEventData.item_type, itemType)
								.set(UsageEvent.CommonEventData.nav_from, navFrom)
								.set(UsageEvent.CommonEventData.success, searchSucceeded ? 1 : 0).set(UsageEvent.CommonEventData.time_spent, totalTime)
								.set(UsageEvent.CommonEventData.search_term, searchQuery).set("top_result_offered", topResultOffered ? 1 : 0)
								.set("item_why", searchReason)
								.set("target_id", lastCategory).submit();
						}
						// Tabbed mode ends here, so the single-list receive event below is never
						// logged for it.
						break;
					}
                    UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
                            .set(UsageEvent.CommonEventData.number_items, itemCount)
                            .set(UsageEvent.CommonEventData.item_type, itemType)
                            .set(UsageEvent.CommonEventData.nav_from, "main_search")
                            .set(UsageEvent.CommonEventData.success, searchSucceeded ? 1 : 0).set(UsageEvent.CommonEventData.time_spent, totalTime).set(UsageEvent.CommonEventData.search_term, searchQuery)
                            .set("top_result_offered", topResultOffered ? 1 : 0).set("number_categories", resultCount).submit();
                }
                break;

            case LOCAL_SEARCH_COMPLETE:
                if (args[0] == localSearchCallback) {
                    // Stored for mergeLocalResults and for duplicate checks in addSearchResult;
                    // mergeLocalResults may later shrink this same list.
                    localResults = (List<SearchResultItem>) args[1];
                    localSectionIds = (HashSet<String>) args[2];
                }
                break;

            default:
                break;
        }

        // The flipper only changes on a state transition; events that leave the state alone keep
        // the current child.
        if (oldState != state) {
            LOG.debug("STATE %s => %s ON %s", oldState, state, event);
			LOG.debug("Search query is: " + searchService.query);
            if (state == SearchState.IDLE) {
                showIdleView();
            } else if (!suggestionsActive && tabbedMode) {
                if (contentFlipper.getDisplayedChild() != 1) {
                    contentFlipper.setDisplayedChild(1);
                }
            } else if (contentFlipper.getDisplayedChild() != 0) {
                contentFlipper.setDisplayedChild(0);
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean eventHandled = false;
        // Enter saves the text as recent and, when it is non-blank, marks a full search from the
        // main box, so TEXT_CHANGED then runs the SEARCHING branch. With blank text the state is
        // untouched and TEXT_CHANGED only clears the results. Enter is always reported as handled.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            saveRecentSearch();
            hideKeyboard();
            // only switch to searching once there is any text
            if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                state = SearchState.SEARCHING;
				navFrom = "main_search";
				searchReason = searchEditText.getText().toString();
				suggestionsActive = false;
            }
            handleEvent(SearchEvent.TEXT_CHANGED);
            eventHandled = true;
        }
        return eventHandled;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every change to the edit box, including programmatic setText calls, runs TEXT_CHANGED
        // synchronously.
        handleEvent(SearchEvent.TEXT_CHANGED);
    }

    // Returns false if item does not now appear in search results.
    private boolean addSearchResult(final SearchResultItem item) {
        // Adds one third-party item to the active adapter, tab 4 in tabbed mode, under its
        // category: headers are created on the category's first item, the rows from loadedOffset
        // on are re-sorted, and the category collapses once it has more than four items. Must run
        // on the UI thread.
        FlipboardUtils.checkUiThread("FLSearchView:addSearchResult");
        // Items already listed by the local match are skipped.
        if (item.remoteid != null && localSectionIds != null && localSectionIds.contains(item.remoteid)) {
            // already in results - from local search, skip
            return false;
        }
        // Skip results from flipboard categories
        if (item.category != null && item.category.startsWith("flipboard")) {
            return false;
        }
		MentionAdapter activeAdapter;
		if (tabbedMode) {
			activeAdapter = resultTabAdapter.getTabAdapter(4);
		} else {
			activeAdapter = resultsAdapter;
		}
		// 3rd party list bucket
        CollapsedGroup collapsedGroup = collapsedGroups.get(item.category);
        // First item of a category: its group and a HEADER_SUB row copying the item's category
        // fields are created, preceded by a HEADER_TOP row the first time its categoryList is
        // seen. Both headers carry the item's weights so compare keeps them next to their items.
        if (collapsedGroup == null) {
            collapsedGroup = new CollapsedGroup(item.category, item.categoryWeight, item.categoryListWeight, item.service);
            collapsedGroups.put(item.category, collapsedGroup);

            final SearchResultItem categoryHeader = new SearchResultItem();
            categoryHeader.title = item.categoryTitle;
            categoryHeader.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB;
            categoryHeader.category = item.category;
            categoryHeader.categoryTitle = item.categoryTitle;
            categoryHeader.service = item.service;
            categoryHeader.categoryList = item.categoryList;
            categoryHeader.categoryWeight = item.categoryWeight;
            categoryHeader.categoryListWeight = item.categoryListWeight;

            if (item.categoryList != null && !thirdPartyCategories.contains(item.categoryList)) {
                thirdPartyCategories.add(item.categoryList);
                final SearchResultItem listHeader = new SearchResultItem();
                listHeader.title = item.categoryList;
                listHeader.feedType = SearchResultItem.FEED_TYPE_HEADER_TOP;
                listHeader.category = item.category;
                listHeader.categoryTitle = item.categoryTitle;
                listHeader.service = item.service;
                listHeader.categoryList = item.categoryList;
                listHeader.categoryWeight = item.categoryWeight;
                listHeader.categoryListWeight = item.categoryListWeight;
                listHeader.bannerColor = item.bannerColor;
                activeAdapter.addItem(listHeader);
            }
            activeAdapter.addItem(categoryHeader);
        }

        // Add item to a specific 3rd party service collapsed group and in flat results list
        item.feedType = SearchResultItem.FEED_TYPE_3RD_PARTY_RESULT;
        activeAdapter.addItem(item);
        collapsedGroup.items.add(item);
        // Only the segment from loadedOffset on is sorted; subList is a view, so sorting it
        // reorders the adapter's own list while rows of earlier pages stay put. With loadedOffset
        // 12 and 20 rows, rows 12 to 19 are sorted.
        int start = loadedOffset;
        FlipboardUtils.checkUiThread("SearchListAdapter:sortSegment");
        if (activeAdapter.items.size() > start) {
            List<SearchResultItem> section = activeAdapter.items.subList(start, activeAdapter.items.size()); // slice view, clips automatically
            Collections.sort(section, this);
            activeAdapter.notifyDataSetChanged();
        }
        Collections.sort(collapsedGroup.items, this);
        // The fifth item, with none hidden yet, moves the two last-sorted items to pending and
        // appends the group row, leaving three items plus the row. Each later item hides one more:
        // the group row sorts last on relevance -1, so the second-to-last entry is the lowest real
        // item. A category with four items is shown in full.
        if (collapsedGroup.collapsed && collapsedGroup.items.size() > 3) {
            if (collapsedGroup.pendingItems.isEmpty()) {
                if (collapsedGroup.items.size() > 4) {
                    // Move 2 to pending
                    for (int i = 0; i < 2; ++i) {
                        SearchResultItem last = collapsedGroup.items.remove(collapsedGroup.items.size() - 1);
                        collapsedGroup.pendingItems.add(last);
                        activeAdapter.removeItem(last);
                    }
                    collapsedGroup.items.add(collapsedGroup);
                    activeAdapter.addItem(collapsedGroup);
                }
            } else {
                // Move 1 to pending
                SearchResultItem lastItem = collapsedGroup.items.remove(collapsedGroup.items.size() - 2);
                collapsedGroup.pendingItems.add(lastItem);
                activeAdapter.removeItem(lastItem);
            }
        }
        return true;
    }

    private void hideSpinner() {
        if (spinner != null) {
            spinner.clearAnimation();
            spinner.setVisibility(View.GONE);
        }
    }

    private void startDelayTimer() {
        // Replaces any pending timer; the task runs on the shared timer's thread and only posts
        // DELAY_TIMER_FIRED. The delay is 1000 ms while auto-suggest is pending and 250 ms
        // otherwise.
        cancelDelayTimer();
        delayTimer = new TimerTask() {
            @Override
            public void run() {
                postEvent(SearchEvent.DELAY_TIMER_FIRED);
            }
        };
        long delay = autoSuggestPending ? 1000L : 250L;
        FlipboardManager.getInstance().sharedTimer.schedule(delayTimer, delay);

    }

    private void cancelDelayTimer() {
        // TimerTask.cancel has no effect on a task that already ran; the field is cleared either
        // way.
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        delayTimer = null;
    }

    private void clearSearchResults() {
        // Resets everything a search built, namely groups, list headers, both adapters, paging
        // offsets and the footer, and shows the idle child. The state is left as it is, so callers
        // set it.
        FlipboardUtils.checkUiThread("FLSearchView:clearSearchResults");
        collapsedGroups.clear();
        thirdPartyCategories.clear();
        hideSpinner();
        resultsAdapter.clear();
		if (tabbedMode && resultTabAdapter != null) {
			resultTabAdapter.clearTabAdapters();
		}
		showIdleView();

        loadedOffset = 0;
        pageCount = 0;
        if (resultList.getFooterViewsCount() > 0 && footerView != null) {
            resultList.removeFooterView(footerView);
        }
    }

    private void mergeLocalResults(List<SearchResultCategory> categoryArrayList) {
        // Inserts the local matches as a following category into the server's category list, right
        // after the first category flagged showLocalResultNext, or at the front when none is; a
        // flagged category at index 1 gives insert index 2.
        int insertIndex = 0;
        int size = categoryArrayList.size();
        for (int i = 0; i < size; i++) {
            SearchResultCategory category = categoryArrayList.get(i);
            if (category.showLocalResultNext) {
                insertIndex = i + 1;
                break;
            }
        }

        // Remove duplicate local search entries from server results
        List<SearchResultItem> duplicateFilter = null;
        // Local matches whose remoteid also appears in any server category are removed from
        // localResults itself, so the field keeps the shortened list.
        for (SearchResultItem localResultItem : localResults) {
            for (SearchResultCategory category : categoryArrayList) {
                for (SearchResultItem resultFromServer : category.searchResultItems) {
                    if (localResultItem.remoteid.equals(resultFromServer.remoteid)) {
                        if (duplicateFilter == null) {
                            duplicateFilter = new ArrayList<>();
                        }
                        duplicateFilter.add(localResultItem);
                    }
                }
            }
        }
        if (duplicateFilter != null) {
            for (SearchResultItem item : duplicateFilter) {
                localResults.remove(item);
            }
        }

        // When every local match was a duplicate, no following category is added.
        if (!localResults.isEmpty()) {
            SearchResultCategory category = new SearchResultCategory();
            category.searchResultItems = localResults;
            category.category = "following";
            category.categoryTitle = getContext().getString(R.string.following_title);
            categoryArrayList.add(insertIndex, category);
        }
    }

	final void hideKeyboard() {
		if (searchEditText != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Names logged as item_type in the receive events.
	 */
	enum ResultKind {initial_search, more_results, third_party_search}

	/**
	 * Selects tab 1 for a query starting with #, tab 3 for one starting with @, and tab 0
	 * otherwise; the query must be non-empty because its first character is read.
	 */
	private void setSearchResultTabPosition(String queryString) {
		TabLayout.Tab tab;
		if (queryString.charAt(0) == '#') {
			tab = resultTabs.getTabAt(1);
		} else if (queryString.charAt(0) == '@') {
			tab = resultTabs.getTabAt(3);
		} else {
			tab = resultTabs.getTabAt(0);
		}
		if (tab != null) {
			tab.select();
		}
	}

	/**
	 * Submits an interact event with the term, the reason and the action target; used for tab
	 * taps, group expansion and clearing the search history.
	 */
	static void logSearchInteraction(String searchText, String searchReason, String actionTarget) {
		UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search)
				.set(UsageEvent.CommonEventData.search_term, searchText).set("item_why", searchReason).set(UsageEvent.CommonEventData.type, actionTarget).submit();
	}
}
