/*
 * Text input where typing '@' plus letters or digits searches for people to mention and shows
 * matches in a dropdown; picked results become token objects drawn as red '@title' views.
 * watchMentions attaches the listener that runs the search, merging profile search results with
 * authors from the comments of a replied-to item, and hands the list to setSearchResults. init
 * sets up the font, input type, adapter and a tokenizer that treats text from the last '@' to the
 * cursor as the token. getMentions and getStrippedText turn the split character plus stored search
 * term back into each person's title, getMentions also recording user ids and offsets.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.tokenautocomplete.TokenCompleteTextView;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.gui.comments.ReplyHandler;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FLMentionEditText extends TokenCompleteTextView {

    static Pattern mentionPattern = Pattern.compile(".*(@[a-zA-Z0-9]+)$");
    /**
     * Holds the dropdown's rows; setSearchResults replaces its contents.
     */
    private MentionAdapter adapter;
    public FLMentionEditText(Context context) {
        super(context);
        init(context, null);
    }

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLMentionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    @Override
    protected final View getViewForObject(Object item) {
        Context ctx = getContext();

        FLStaticTextView view = new FLStaticTextView(ctx);
        view.setTextColor(ContextCompat.getColor(ctx, R.color.brand_red));
        view.setText("@" +((SearchResultItem) item).title);
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Typed text that matches no search result makes no mention (a mention needs a user id).
        return null;
    }

    private void init(Context context, AttributeSet attrs) {
        ScreenUtil.configurePaint(getPaint());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.FLTextView);
            // Index 0 of the FLTextView styleable holds the font weight name; if absent,
            // android:textStyle decides, where flag value 0x1 is bold and 0x3 bold plus italic,
            // both mapped to the bold weight.
            String fontWeightName = a.getString(0);
            if (fontWeightName == null) {
                fontWeightName = "normal";
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // font weight doesn't exist, check the android:textStyle
                if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                    fontWeightName = "bold";
                }
            }
            // The typeface lookup is skipped in the layout editor preview.
            if (!isInEditMode()) {
                setTypeface(FlipboardManager.getInstance().getTypefaceByName(fontWeightName));
            }

            int inputType = 0;
            String inputTypeStr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");
            if (inputTypeStr != null) {
                // Integer.decode reads decimal or 0x-prefixed hex; any other text throws
                // NumberFormatException.
                inputType = Integer.decode(inputTypeStr);
            }

            // TYPE_CLASS_TEXT is ORed in so the field is always a text field, even when no
            // inputType was given.
            inputType |= InputType.TYPE_CLASS_TEXT;
            setInputType(inputType);
            a.recycle();
        }
        // The adapter is created whether or not attributes were given, so setSearchResults
        // always has an adapter to fill.
        adapter =  new MentionAdapter(getContext());
        setAdapter(adapter);
        performBestGuess(false);
        // getMentions and getStrippedText search for this same character in front of each search
        // term, so the two must stay in step.
        setSplitChar('⚡');
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);

        // Watch for '@' characters -- they indicate a new mention.
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Walks back from the character before the cursor to the nearest '@', or stops at
                // index 0 if none is found. For 'hi @bo' with cursor 6 it checks 'o', 'b', then
                // finds '@' at 3.
                int i = cursor;

                // Search backward to @ symbol
                i--;
                while (i > 0 && text.charAt(i) != '@') {
                    i--;
                }

                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                // The token always ends at the cursor, so only text typed before it is completed.
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // Add space after the completed CharSequence
                return text+" ";
            }
        });

        setLongClickable(true);
    }

    public void setSearchResults(List<SearchResultItem> items) {
        // Old rows are cleared first so stale results never mix with new ones; a null list means a
        // search is running and shows a single loading row instead.
        adapter.clear();

        if (items == null) {
            SearchResultItem loadingObj = new SearchResultItem();
            loadingObj.feedType = SearchResultItem.FEED_TYPE_LOADING;
            adapter.addItem(loadingObj);
        } else {
            adapter.addAllItems(items);
        }

        showDropDown();
    }

    /*
     * Returns a list of mentions associated with the current text. The original ids (searchResultItem userid) and offsets are stored on the returned MentionLinks.
     */
    public List<MentionLink> getMentions() {
        // Offsets index the trimmed text after the replacements made so far.
        String text = getText().toString().trim();
        List<Object> mentionedPeople = getObjects();
        List<MentionLink> mentions = new ArrayList<MentionLink>(mentionedPeople.size());

        for (Object o : mentionedPeople) {
            SearchResultItem item = (SearchResultItem) o;

            // Strip '@' and search term and replace with user's name
            String token = "⚡"+item.searchTerm;
            // Only the first occurrence of the split character plus search term is replaced.
            // Example: 'hi ⚡@bo' with term '@bo' and title 'Bob' becomes 'hi Bob' with offset [3,
            // 3].
            int searchIdx = text.indexOf(token);
            if (searchIdx >= 0) {
                text = text.substring(0, searchIdx) + item.title + text.substring(searchIdx + token.length());
            }
            int[] offset = new int[] { searchIdx, item.title.length() };
            // A token that is not found leaves searchIdx at -1; that mention is reported as
            // non-fatal and left out rather than given a bad offset.
            if (offset[0] >= 0 && offset[1] <= text.length()) {
                mentions.add(new MentionLink(item.userid, offset));
            } else {
                CrashReporter.reportNonFatal(new RuntimeException("Invalid text location for mention"), "Full text was '" + text + "'\nsearchResult title was '" + item.title + "'");
            }
        }

        return mentions;
    }


    /*
     * Adds a mention of the given user, keeping the search term that matched them.  The searchTerm is hidden from the user.
     */
    public final void addMention(String id, String searchTerm) {
        SearchResultItem item = new SearchResultItem();
        item.searchTerm = searchTerm;
        // The title is the search term itself, so the token shows '@' followed by the term and
        // getMentions puts the term back in place of the token.
        item.title = searchTerm;
        item.userid = id;
        this.addObject(item, searchTerm);
    }

    public String getStrippedText() {
        // Same replacement as getMentions, but on the untrimmed text and without offsets or error
        // reports.
        String text = getText().toString();

        List<Object> mentionedPeople = getObjects();
        for (Object o : mentionedPeople) {
            SearchResultItem item = (SearchResultItem) o;

            // Strip '@' and search term and replace with user's name
            String token = "⚡"+item.searchTerm;
            int searchIdx = text.indexOf(token);
            if (searchIdx >= 0) {
                text = text.substring(0, searchIdx) + item.title + text.substring(searchIdx + token.length());
            }
        }

        return text;
    }

    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Drop focus when the back key is pressed.
            clearFocus();
        }
        // The event still goes to the superclass, whose result decides whether the key is
        // consumed.
        return super.onKeyPreIme(keyCode, event);
    }

    /*
     * Set up auto-complete results for mentions.
     * Searches profiles and, when a reply handler is given, the comments of its item.
     */
    public final void watchMentions(final Context context, final String source, final ReplyHandler replyHandler) {
        addTextChangedListener(new SimpleTextWatcher() {
            CharSequence lastText;
            @Override
            public void afterTextChanged(final Editable s) {
                // Search only runs for the 'flipboard' source; other sources get plain text entry.
                if (source != null && source.equals("flipboard")) {
                    // Only text before the cursor is matched, and it is kept in lastText so
                    // replies from older searches can be told apart.
                    final CharSequence sequence = getText().subSequence(0, getSelectionEnd());
                    lastText = sequence;

                    Matcher m = mentionPattern.matcher(sequence);
                    if (m.matches()) {

                        // The loading row only replaces the dropdown when it is not already open,
                        // so results for the previous term stay visible while typing.
                        if (!isPopupShowing()) {
                            setSearchResults(null);
                        }

                        final String searchTerm = m.group(1);
                        // Profile search results are flattened from each response into single
                        // items.
                        Observable<SearchResultItem> search = FlipboardManager.getInstance().getFlapClient().searchSections(searchTerm, "profile")
                                .flatMap(new Func1<SectionSearchResponse, Observable<SearchResultItem>>() {
                                    @Override
                                    public Observable<SearchResultItem> call(SectionSearchResponse response) {
                                        return Observable.from(response.searchResultItems);
                                    }
                                });

                        Observable<SearchResultItem> replyHandlerObservable;
                        if (replyHandler == null) {
                            replyHandlerObservable = Observable.empty();
                        } else {
                            // Authors of the comments on the replied-to item are offered as well
                            replyHandlerObservable = Observable.empty();
                            FeedItem item = replyHandler.replyItem;
                            if (item != null) {
                                CommentaryResult.Item commentaryItem = item.getCommentary();
                                if (commentaryItem != null) {
                                    List<Commentary> commentary = commentaryItem.commentary;
                                    if (commentary != null) {
                                        // The term drops the leading '@' before the comment
                                        // filter: '@bo' becomes 'bo'.
                                        String term = searchTerm.substring(1, searchTerm.length());
                                        int iconSize = context.getResources()
                                                .getDimensionPixelSize(R.dimen.author_icon_size);
                                        replyHandlerObservable = Observable.from((Iterable) commentary)
                                                .filter((Func1) new ReplyHandler.CommentFilter(term))
                                                .map((Func1) new ReplyHandler.SearchResultMapper(iconSize, searchTerm, context));
                                    }
                                }
                            }
                        }

                        // Both sources are merged and only the first item for each userid is kept,
                        // so a person found in both appears once; toList emits one list once both
                        // sources complete.
                        Observable<List<SearchResultItem>> sectionSearch = search
                                .mergeWith(replyHandlerObservable)
                                .lift(new rx.internal.operators.OperatorDistinct(new Func1<SearchResultItem, String>() {
                                    @Override
                                    public String call(SearchResultItem item) {
                                        return item.userid;
                                    }
                                }))
                                .doOnNext(new Action1<SearchResultItem>() {
                                    @Override
                                    public void call(SearchResultItem item) {
                                        // Save the search term with each search result so that it is known once the result is selected.
                                        item.searchTerm = searchTerm;
                                    }
                                })
                                .toList();

                        sectionSearch
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<List<SearchResultItem>>() {
                                    @Override
                                    public void onCompleted() {}

                                    @Override
                                    public void onError(Throwable e) {
                                        e.printStackTrace();
                                        // On failure the dropdown, which may be showing the
                                        // loading row, is closed.
                                        dismissDropDown();
                                    }

                                    @Override
                                    public void onNext(List<SearchResultItem> searchResults) {
                                        // Searches are not cancelled when typing continues; a
                                        // result list is applied only while sequence still equals
                                        // lastText, which each later edit reassigns.
                                        if (sequence.equals(lastText)) {
                                            setSearchResults(searchResults);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }
}
