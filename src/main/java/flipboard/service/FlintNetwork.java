/*
 * Declares a Retrofit service for an ad backend. adQuery asks for ads for a feed page, while
 * adMetric, adImpression and adClick report events, and each decodes its reply into a FlintObject
 * Observable. Every path starts with a slash, so Retrofit resolves it against the host root of the
 * base URL and drops any path the base URL carries.
 */
package flipboard.service;

import rx.Observable;

import flipboard.model.FlintObject;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FlintNetwork {
    /**
     * Boxed parameters such as impressionTimestamp, pagesSinceLastAd and refresh drop out of the
     * query when null. pageIndex is a primitive int and is always sent, and topicFeedIds becomes
     * repeated topic_feed_ids parameters.
     */
    @GET("/query")
    Observable<FlintObject> adQuery(
            @Query("feed_id") String feedId,
            @Query("partner_id") String partnerId,
            @Query("topic_feed_ids") List<String> topicFeedIds,
            @Query("page_index") int pageIndex,
            @Query("ad_override") String adOverride,
            @Query("order_override") String orderOverride,
            @Query("impression_value") String impressionValue,
            @Query("impression_event") String impressionEvent,
            @Query("impression_timestamp") Long impressionTimestamp,
            @Query("pages_since_last_ad") Integer pagesSinceLastAd,
            @Query("subscription_status") String subscriptionStatus,
            @Query("connection_type") String connectionType,
            @Query("connection_subtype") Integer connectionSubtype,
            @Query("root_topic") String rootTopic,
            @Query("disable_frequency_capping") Boolean disableFrequencyCapping,
            @Query("refresh") Boolean refresh);

    /**
     * metricDuration and metricTimestamp are primitives and always sent, while the three Integer
     * counters drop out when null.
     */
    @GET("/metric")
    Observable<FlintObject> adMetric(@Query("metric_value") String metricValue,
        @Query("metric_duration") long metricDuration,
        @Query("metric_timestamp") long metricTimestamp,
        @Query("num_uniques_displayed") Integer numUniquesDisplayed,
        @Query("num_engagements") Integer numEngagements,
        @Query("expand_mode") Integer expandMode);

    @GET("/impression")
    Observable<FlintObject> adImpression(@Query("impression_value") String impressionValue,
                                         @Query("impression_event") String impressionEvent,
                                         @Query("impression_timestamp") long impressionTimestamp);

    /**
     * clickTimestamp is a primitive long, so it is always present beside click_value.
     */
    @GET("/click")
    Observable<FlintObject> adClick(@Query("click_value") String clickValue,
                                    @Query("click_timestamp") long clickTimestamp);
}
