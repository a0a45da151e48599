/*
 * Turns feed item data into localized display strings: attribution lines naming who shared an
 * item, one combined line of likes, comments, shares and other activity across an item and its
 * cross-posts, and like-action labels, error titles and login prompts chosen by a service's
 * likeActionType. The activity line is built in two passes. collectActivityCounts turns each
 * commentary into count entries keyed by a "singular/plural" format pair and adds up counts whose
 * keys match. getActivityCountsText then picks one half of each key by its count and joins the
 * results. Every method but formatAttribution is static, and formatAttribution alone uses the
 * instance's context.
 */
package flipboard.gui;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the formatted attribution and social activity text for feed items.
 */
public final class AttributionTextBuilder {
    /**
     * Source of localized strings for formatAttribution; set once by the constructor and not
     * changed here.
     */
    protected Context context;

    public AttributionTextBuilder(Context context) {
        this.context = context;
    }

    /**
     * Returns the first section link's title with newlines turned into spaces, or null when the
     * item, its link list, the first link or that link's title is missing, or the list is empty.
     */
    public static String getFirstSectionTitle(FeedItem item) {
        String sectionTitle = null;
        if (item != null && item.getSectionLinks() != null && item.getSectionLinks().size() > 0 && item.getSectionLinks().get(0) != null) {
            sectionTitle = item.getSectionLinks().get(0).title;
            if (sectionTitle != null) {
                // Newlines become spaces so the title reads as a single line of text.
                sectionTitle = sectionTitle.replace('\n', ' ');
            }
        }
        return sectionTitle;
    }

    /**
     * Get the attribution text for this item based off of who curated/shared
     * this item. May remove the last name from the given list.
     *
     * @param authors author names to display
     * @param follows total number of people, including the listed authors
     * @return attribution string
     */
    public final String formatAttribution(List<String> authors, int follows) {
        int numAuthors = authors.size();
        // Number of people beyond the listed names; e.g. 2 authors with follows 5 gives 3, which
        // takes the "n others" branch.
        int remainingFollows = follows - numAuthors;
        // An empty author list gives "" whatever follows is.
        if (numAuthors == 0) {
            return "";
        } else if (numAuthors == 1 && remainingFollows == 0) {
            // Single author
            return Formatter.format(context.getString(R.string.featuring_inline_by_x_singular_format), authors.get
                    (0));
        } else if (remainingFollows == 0) {
            // Several authors, the last one joined separately
            String lastAuthor = authors.remove(authors.size() - 1);
            // The last name has already been removed from the caller's list, so ["A", "B", "C"]
            // gives firstAuthors "A, B" and lastAuthor "C".
            String firstAuthors = AttributionTextBuilder.joinNames(authors, context.getString(R.string.comma) + context
                    .getString(R.string.white_space_single));
            return Formatter.format(context.getString(R.string.featuring_inline_by_x_and_x_fortmat), firstAuthors,
                    lastAuthor);
        } else if (remainingFollows == 1) {
            // Exactly one extra person: all listed names are joined and the count 1 goes to the
            // singular "other person" format.
            String result = AttributionTextBuilder.joinNames(authors, context.getString(R.string.comma) + context
                    .getString(R.string.white_space_single));
            return Formatter.format(context.getString(R.string.featuring_inline_by_x_and_n_other_person_format),
                    result, 1);
        } else if (remainingFollows > 0) {
            // Listed authors and n others
            String result = AttributionTextBuilder.joinNames(authors, context.getString(R.string.comma) + context
                    .getString(R.string.white_space_single));
            // E.g. ["A", "B"] with follows 5 passes "A, B" and 3 to the plural format.
            return Formatter.format(context.getString(R.string.featuring_inline_by_x_and_n_others_format), result,
                    remainingFollows);
        }
        // Reached only when follows is smaller than the number of authors, so remainingFollows is
        // negative.
        return "";
    }

    /**
     * Puts delim between neighbours and nothing at either end; an empty list gives "" and a single
     * name gives that name alone.
     */
    private static String joinNames(List<String> names, String delim) {
        if (names.size() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder(names.get(0));
        for (int i = 1; i < names.size(); ++i) {
            out.append(delim).append(names.get(i));
        }
        return out.toString();
    }

    /**
     * Adds value to the total stored under key, starting at value for a new key; a null key or a
     * value of zero or less is ignored, which is how a hidden or unconfigured activity drops out
     * of the text.
     */
    private static void addCount(HashMap<String, Integer> counts, String key, int value) {
        if (key != null && value > 0) {
            Integer curVal = counts.get(key);
            counts.put(key, curVal != null ? value + curVal : value);
        }
    }

    /**
     * Turns one commentary's like, comment, share and generic counts into entries of counts, each
     * keyed by a "singular/plural" format string taken from resources or from the service's
     * config. Because equal keys add up, the same activity with the same wording on several
     * services merges into one total. The config is read without a null check, so serviceId must
     * resolve to a config.
     */
    private static void collectActivityCounts(Context context, HashMap<String, Integer> counts, String serviceId,
                                              CommentaryResult.Item commentary) {
        ConfigService configService = FlipboardManager.getInstance().getConfigService(serviceId);
        String format;

        if (commentary.likeCount > 0) {
            // With likes hidden, format stays null and addCount skips the like count.
            if (configService.hideLikesInSocialCard) {
                format = null;
            } else {
                if (configService.likeActionType != null) {
                    if (configService.likeActionType.equals("favorite")) {
                        String single = context.getResources().getString(R.string.favorited_this_inline_n_person_format);
                        String multiple = context.getResources().getString(R.string
                                .favorited_this_inline_n_people_format);
                        // "%s/%s" joins the two resource formats into one key;
                        // getActivityCountsText later splits it again at the first '/'.
                        format = Formatter.format("%s/%s", single, multiple);
                    } else if (configService.likeActionType.equals("plusOne")) {
                        String single = context.getResources().getString(R.string
                                .plus_oned_this_inline_n_people_format);
                        String multiple = context.getResources().getString(R.string
                                .plus_oned_this_inline_n_people_format);
                        format = Formatter.format("%s/%s", single, multiple);
                    } else {
                        String single = context.getResources().getString(R.string.liked_this_inline_n_person_format);
                        String multiple = context.getResources().getString(R.string.liked_this_inline_n_people_format);
                        format = Formatter.format("%s/%s", single, multiple);
                    }
                } else {
                    // A missing likeActionType gets the same plain "liked" wording as an
                    // unrecognised one.
                    String single = context.getResources().getString(R.string.liked_this_inline_n_person_format);
                    String multiple = context.getResources().getString(R.string.liked_this_inline_n_people_format);
                    format = Formatter.format("%s/%s", single, multiple);
                }
            }
            addCount(counts, format, commentary.likeCount);
        }
        if (commentary.commentCount > 0) {
            // Comment wording does not depend on the service, so comments from every service land
            // under the same key.
            format = Formatter.format("%s/%s", context.getResources().getString(R.string.comment_single_inline_format),
                    context.getResources().getString(R.string.comments_multiple_inline_format));
            addCount(counts, format, commentary.commentCount);
        }
        if (commentary.shareCount > 0) {
            String singularActivity = configService.singularShareItemString();
            String pluralActivity = configService.pluralShareItemString();
            // The config gives only the words, so the placeholders are added here; for the words
            // "share" and "shares" the key is "%d share/%d shares". If either word is null the key
            // is null and the count is dropped.
            format = singularActivity != null && pluralActivity != null ? "%d " + singularActivity + "/%d " +
                    pluralActivity : null;
            addCount(counts, format, commentary.shareCount);
        }
        if (commentary.genericCount > 0) {
            String singularActivity = configService.singularGenericItemString();
            String pluralActivity = configService.pluralGenericItemString();
            // Same pattern as shares, using the config's generic activity words.
            format = singularActivity != null && pluralActivity != null ? "%d " + singularActivity + "/%d " +
                    pluralActivity : null;
            addCount(counts, format, commentary.genericCount);
        }
    }

    /**
     * Returns the activity line for an item and its cross-posts, or "" when no entry was
     * collected.
     */
    public static String getActivityCountsText(Context context, FeedItem item) {
        String activityCountsText;
        // LinkedHashMap keeps keys in first-insertion order, so the main item's likes, comments,
        // shares and generic activity come first, then any new kinds from cross-posts.
        HashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
        collectActivityCounts(context, map, item.getService(), item.getCommentary());
        if (item.getCrossPosts() != null) {
            for (FeedItem crosspost : item.getCrossPosts()) {
                collectActivityCounts(context, map, crosspost.getService(), crosspost.getCommentary());
            }

        }

        if (map.isEmpty()) {
            activityCountsText = "";
        } else {
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                // A separator is written before each entry once anything has been written, so none
                // leads the text.
                if (builder.length() > 0) {
                    builder.append(context.getString(R.string.list_tags_separator));
                }

                Map.Entry<String, Integer> entry = it.next();
                final String key = entry.getKey();
                int data = entry.getValue();
                // keys are "singular format/plural format"
                int index = key.indexOf('/');
                if (index >= 0) {
                    String formatString;
                    // A count of exactly 1 takes the half before '/', any other count the half
                    // after; e.g. key "%d comment/%d comments" with 3 yields "3 comments".
                    if (data == 1) {
                        formatString = key.substring(0, index);
                    } else {
                        formatString = key.substring(index + 1);
                    }
                    builder.append(Formatter.format(formatString, data));
                } else {
                    // A key without '/' cannot be split, so it is logged and left out of the text.
                    FlipboardManager.getInstance().logger.warn("invalid activity counts key format: %s", key);
                }
            }
            activityCountsText = builder.toString();
        }
        return activityCountsText;
    }

    /* Localized name of the service's like action. */
    public static String getSocialActionName(Context context, ConfigService configService) {
        String social;
        // A switch on a null String throws, so null is handled separately; it gets the same
        // generic like label as an unrecognised type.
        if (configService.likeActionType != null) {
            switch (configService.likeActionType) {
                case "favorite":
                    social = context.getString(R.string.social_action_favorite);
                    break;
                case "star":
                    social = context.getString(R.string.social_action_star);
                    break;
                case "plusOne":
                    social = context.getString(R.string.social_action_plusone);
                    break;
                default:
                    social = context.getString(R.string.social_action_like);
                    break;
            }
        } else {
            social = context.getString(R.string.social_action_like);
        }
        return social;
    }

    /**
     * For a failed like-type action: liked true picks the title for doing it (e.g. favorite) and
     * false the title for undoing it (e.g. unfavorite). Like and unlike are the fallback for a
     * null or unrecognised type.
     */
    public static String getSocialErrorTitle(Context context, ConfigService configService, boolean liked) {
        String title;
        if (configService.likeActionType != null) {
            switch (configService.likeActionType) {
                case "favorite":
                    title = !liked ? context.getString(R.string.unfavorite_error_title)
                            : context.getString(R.string.favorite_error_title);
                    break;
                case "star":
                    title = !liked ? context.getString(R.string.unstar_error_title)
                            : context.getString(R.string.star_error_title);
                    break;
                case "plusOne":
                    title = !liked ? context.getString(R.string.unplusone_error_title)
                            : context.getString(R.string.plusone_error_title);
                    break;
                default:
                    title = !liked ? context.getString(R.string.unlike_error_title)
                            : context.getString(R.string.like_error_title);
                    break;
            }
        } else {
            title = !liked ? context.getString(R.string.unlike_error_title)
                    : context.getString(R.string.like_error_title);
        }
        return title;
    }

    public static String getLoginAlertMessage(Context context, ConfigService configService) {
        String formatString = null;
        if (configService.likeActionType != null) {
            switch (configService.likeActionType) {
                case "favorite":
                    formatString = context.getString(R.string.login_alert_favorite_item_msg_format);
                    break;
                case "star":
                    formatString = context.getString(R.string.login_alert_star_item_msg_format);
                    break;
                case "plusOne":
                    formatString = context.getString(R.string.login_alert_plusone_item_msg_format);
                    break;
            }
        }
        // Covers both a null likeActionType and any type with no case, since the switch has no
        // default.
        if (formatString == null) {
            formatString = context.getString(R.string.login_alert_like_item_msg_format);
        }
        // The chosen format receives the service's name as its one argument.
        return Formatter.format(formatString, configService.getName());
    }
}
