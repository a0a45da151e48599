/*
 * Declares the Retrofit service for the Flap API. Each method maps one call to an HTTP verb, a
 * relative path under v1 and its query, form, header or body parameters. All but fetchStaticFile
 * return an RxJava 1 Observable that decodes the reply into a model type; fetchStaticFile returns
 * a Retrofit Call. Retrofit builds the implementation from these annotations, so there is no code
 * or shared state here, and behaviour comes only from annotation values and parameter order. Every
 * path except the static-file one carries a literal {uid} segment that no parameter here binds.
 * Some endpoints back several methods, such as flagItem, updateBoard, updateFeed and
 * updateAccountProfile, and the parameters sent decide which variant the server sees.
 */
package flipboard.service;

import rx.Observable;

import flipboard.create_magazine.CreateMagazineResponse;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultStream;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.TopicExpertsResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FlapNetwork {
    /**
     * Retrofit appends revisions after the fixed states=user query. Because revisions is a
     * primitive int it is always sent, so 0 goes out as revisions=0 rather than being omitted.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    /**
     * Unlike userInfo, revision is a boxed Integer. When it is null Retrofit drops the parameter
     * and only type=user remains in the query.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * @param body Deflate-compressed, form-urlencoded state payload.
     */
    @Headers({"Content-Encoding: deflate",
            "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(
            @Query("revision") Integer revision,
            @Body okhttp3.RequestBody body);

    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /* FOLLOWS *//////////////////////////////////////////////////////////////////

    /**
     * Start following someone.
     *
     * @param serviceUserid ID of the user to start following
     * @param service which service to use
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(
            @Query("serviceUserid") List<String> serviceUserid,
            @Query("service") String service,
            @Query("username") String username);

    /**
     * Start following someone.
     *
     * @param serviceUserid ID of the user to start following
     * @param service which service to use
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followFlipboard(
            @Query("serviceUserid") String serviceUserid,
            @Query("service") String service);

    /**
     * Stop following someone.
     *
     * @param serviceUserid ID of the user to stop following
     * @param service which service to use
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(
            @Query("serviceUserid") List<String> serviceUserid,
            @Query("service") String service,
            @Query("username") String username);

    /* FOLLOW COMMENTS *//////////////////////////////////////////////////////////////////

    /**
     * For a given item, return the list of comments on that item.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String oid);

    /**
     * Each element of oid becomes its own repeated query parameter, so ids a, b and c give
     * oid=a&oid=b&oid=c. global is a primitive and is always sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> oid, @Query("global") boolean global);

    /**
     * socialType fills the first path segment, URL-encoded by Retrofit, so this one declaration
     * reaches any v1/social/<type> endpoint. pageKey is dropped when null, and oid is repeated per
     * element as in commentary.
     */
    @GET("v1/social/{type}/{uid}")
    Observable<CommentaryResult> fullCommentary(@Path("type") String socialType, @Query("pageKey") String pageKey, @Query("oid") List<String> oid);

    /**
     * A form-encoded POST, so service travels in the request body as service=..., not in the query
     * string like the neighbouring GET calls.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /* LIKES *//////////////////////////////////////////////////////////////////

    /**
     * Like an item.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    /**
     * Mirrors likeItem on the unlike path; oid and implicitShare are each omitted from the query
     * when null.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    /* BLOCKING *//////////////////////////////////////////////////////////////////

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(
            @Query("serviceUserid") List<String> serviceUserid,
            @Query("service") String service);

    /**
     * Takes the same parameters as block, and each id in serviceUserid is sent as a separate
     * repeated query parameter.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(
            @Query("serviceUserid") List<String> serviceUserid,
            @Query("service") String service);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String service);

    /* OTHER SOCIAL *//////////////////////////////////////////////////////////////////

    /**
     * Shorten a long URL to a share URL.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String longUrl);

    /**
     * Take a share URL and return the long destination URL.
     */
    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String shareUrl);

    /**
     * flagItem, flagUser, flagMagazine and flagComment all call this same flagItem endpoint. The
     * request is told apart only by the type value and by which optional parameters are present.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    /**
     * Builds exactly the same request shape as flagItem; only the values the caller passes differ.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagUser(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    /**
     * Sends only section and type, so no oid, url or commentid appear in the query.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String section, @Query("type") String type);

    /**
     * Adds commentid to the flagItem parameters. When commentId is null Retrofit omits it, and the
     * request looks like flagItem.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId);

    /**
     * The token is a query parameter of a GET, so it becomes part of the request URL.
     */
    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String section);

    /**
     * timestamp is a primitive long and undo a primitive boolean, so both are always present in
     * the query; the three strings are dropped when null.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(
            @Query("type") String type,
            @Query("entity") String entity,
            @Query("context") String context,
            @Query("ts") long timestamp,
            @Query("undo") boolean undo);

    /*BOARDS*/

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/flipboard/topicExperts/{uid}")
    Observable<TopicExpertsResponse> getTopicExperts(@Query("topicId") String topicId);

    /**
     * Shares the boards endpoint with getBoardInfo but sends no boardIds parameter at all.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    /**
     * boardIds is a single string, not a list, so a caller asking for several boards must join
     * them itself. A null value drops the parameter, making the request identical to getAllBoards.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/recommendBoards/{uid}")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * Creates a board through a GET with query parameters. Each section id becomes a repeated
     * addSection parameter, and an empty list adds none.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(
            @Query("title") String title,
            @Query("rootTopic") String rootTopic,
            @Query("addSection") List<String> sectionIds
    );

    /**
     * Same createBoard path as createBoard, but sent as a form POST carrying title, description
     * and repeated addSection fields instead of rootTopic.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(
            @Field("title") String title,
            @Field("description") String description,
            @Field("addSection") List<String> sectionIds
    );

    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoard(@Query("boardId") String boardId);

    /**
     * All updateBoard methods call one endpoint and differ only in which of title, description,
     * addSection, removeSection and addExclusion they send. version is a primitive int and always
     * included.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(
            @Query("boardId") String boardId,
            @Query("title") String title,
            @Query("description") String description,
            @Query("version") int version
    );

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(
            @Query("boardId") String boardId,
            @Query("addSection") String sectionId,
            @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(
            @Query("boardId") String boardId,
            @Query("removeSection") String sectionId,
            @Query("version") int version);

    /**
     * Adds and removes in one request by expanding each list into repeated parameters. For example
     * [a,b] and [c] give addSection=a&addSection=b&removeSection=c; an empty list contributes
     * nothing.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(
            @Query("boardId") String boardId,
            @Query("addSection") List<String> addSections,
            @Query("removeSection") List<String> removeSections,
            @Query("version") int version
    );

    /**
     * Sends addExclusion in place of addSection, with the section id as its value.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddExclusion(
            @Query("boardId") String boardId,
            @Query("addExclusion") String sectionId,
            @Query("version") int version);

    /**
     * The address is sent in the query string of a GET, so it appears in the request URL.
     */
    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String username);

    /**
     * A form POST whose FlapObjectResult is typed with String, which fixes how the result payload
     * is decoded.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

  /*Favorites*/

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version);

    /**
     * Mixes query and form parameters. version goes in the URL, while sectionId, title and
     * imageURL go in the form body; any null field is left out of the body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version,
                                                 @Field("sectionId") String sectionId,
                                                 @Field("title") String title,
                                                 @Field("imageURL") String imageUrl);

    /**
     * sectionIds may be any Iterable, and Retrofit writes one sections form field per element;
     * version stays in the query.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") Iterable<String> sectionIds);

    /**
     * fromIndex and toIndex are primitive ints, so both are always sent and 0 is a real index, not
     * an omission.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    /**
     * Field names are sent exactly as written, with lower-case sectionid and imageUrl. These
     * differ from the sectionId and imageURL that addFavorite sends.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(
            @Field("sectionid") String sectionId,
            @Field("title") String title,
            @Field("imageUrl") String imageUrl,
            @Field("createAction") String createAction
    );

    /**
     * Returns the raw ResponseBody, so the caller parses it and must close it. limit and
     * wasAutoRefresh are primitives and always sent, String parameters are dropped when null, and
     * body is posted unchanged.
     */
    @POST("v1/users/updateFeed/{uid}")
    Observable<okhttp3.ResponseBody> refreshFeeds(@Query("sections") String section,
                                          @Query("wasAutoRefresh") boolean wasAutoRefresh,
                                          @Query("limit") int limit,
                                          @Query("coverSections") String coverSections,
                                          @Query("apic") String apic,
                                          @Query("apiv") String apiv,
                                          @Query("apit") String apit,
                                          @Body okhttp3.RequestBody body
                                          );

    @POST("v1/users/updateFeed/{uid}")
    Observable<okhttp3.ResponseBody> loadMoreForFeed(
            @Query("sections") String sectionIdentifier,
            @Query("limit") int count,
            @Query(value = "pageKey", encoded = true) String pageKey,
            @Query("apic") String apic,
            @Query("apiv") String apiv,
            @Query("apit") String apit);

    /**
     * Returns a Call, so the caller chooses execute or enqueue and must close the body.
     * If-None-Match and If-Modified-Since are conditional headers that let the server answer 304
     * Not Modified. Retrofit omits either header when its value is null, which makes the request
     * unconditional.
     */
    @GET("v1/static/{fileName}")
    Call<okhttp3.ResponseBody> fetchStaticFile(@Path("fileName") String fileName,
                                       @Header("If-None-Match") String eTag,
                                       @Header("If-Modified-Since") String ifModifiedSince,
                                       @Query("lang") String language,
                                       @Query("locale") String locale);

    /**
     * Uses GET on the updateFeed path that refreshFeeds and loadMoreForFeed reach with POST, and
     * returns the raw body for the caller to parse and close.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<okhttp3.ResponseBody> getRelatedStories(@Query("sections") String sections);

    /**
     * Retrofit appends q and see_more after the fixed categories=medium2, and the reply is kept as
     * a raw body.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<okhttp3.ResponseBody> sectionSearchByType(@Query("q") String queryString,
                                                 @Query("see_more") String seeMore);

    /**
     * Adds nostream=true to the fixed query and, unlike sectionSearchByType, decodes the reply
     * into SearchResultStream.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> sectionSearch(@Query("q") String queryString);

    /**
     * generateUsername is a primitive boolean and is always sent; each String field is dropped
     * from the form when null.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(@Field("realName") String realName,
                                           @Field("image") String avatarImageUrl,
                                           @Field("description") String userDescription,
                                           @Field("username") String username,
                                           @Field("generateUsername") boolean generateUsername);

    /**
     * Calls the same updateAccountProfile endpoint as updateUserProfile but sends only the
     * privateProfile field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    /**
     * slToken travels as the SL-Token request header rather than a form field, and the header is
     * omitted when null. The remaining values, including password, go in the form body.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(
            @Field("email") String email,
            @Field("realName") String realName,
            @Field("password") String password,
            @Field("image") String imageUrl,
            @Field("from") String source,
            @Header("SL-Token") String slToken
    );

    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(
            @Field("service") String service,
            @Field("access_token") String token,
            @Field("api_server_url") String apiServerUrl
    );

    /**
     * width and height are primitive ints, always sent in the query next to reserved. The image
     * bytes come from requestBody, carrying whatever content type the caller set on it.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(
            @Query("width") int width,
            @Query("height") int height,
            @Query("reserved") String reserved,
            @Body okhttp3.RequestBody requestBody);

    /**
     * The fixed type=Avatar query is the only query value, and the image arrives solely through
     * the body.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body okhttp3.RequestBody requestBody);

    /* MESSAGING *//////////////////////////////////////////////////////////////////
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String registrationId);

    /**
     * Mirrors registerNotificationToken on the unregister path with the same registrationId query
     * parameter.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("registrationId") String registrationId);

    /* COMMENTING *//////////////////////////////////////////////////////////////////
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(
            @Field("oid") String oid,
            @Field("text") String comment,
            @Field("link") List<MentionLink> linkEntities,
            @Field("parent") String targetCommentId);

    /**
     * Sends oid and the target comment id as form fields, and decodes the result payload as a map
     * from names to values.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(
            @Field("oid") String oid,
            @Field("target") String targetCommentId);

    /**
     * Sends the vote as a string query parameter next to the comment's oid.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String oid, @Query("vote") String vote);

    /* POSTING ARTICLE *//////////////////////////////////////////////////////////////////
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(
            @Field("message") String message,
            @Field("service") String service,
            @Field("url") String pageUrl,
            @Field("sectionid") String sectionId,
            @Field("target") List<String> serviceUserIds,
            @Field("link") List<MentionLink> mentionLinks);

    /* MAGAZINE STUFF *//////////////////////////////////////////////////////////////////
    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(
            @Field("title") String title,
            @Field("description") String description,
            @Field("magazineVisibility") String visibility);

    /**
     * The four fixed key parameters sit in the path. Retrofit appends the four value parameters
     * after them in declaration order, so the order is visibility, title, description, invite flag
     * and must match the key order. A null String value is dropped, so each value must be non-null
     * to keep four values against four keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(
            @Query("target") String sectionId,
            @Query("value") String magazineVisibility,
            @Query("value") String title,
            @Query("value") String description,
            @Query("value") boolean magazineContributorsCanInviteOthers);

    /**
     * Sends both section ids as form fields of a POST, moveId for the magazine being moved and
     * anchorId for the reference magazine.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String sectionId,
                                              @Field("anchorId") String anchorSectionId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String sectionId);

    /**
     * Lists magazines selected by ownerid, while getContributorMagazines selects by contributorid;
     * both decode into MagazineListResult.
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String ownerId);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userId);

    /**
     * Sends both the target section and the invite token in the query string of a GET.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<FlapObjectResult> acceptInviteToContribute(@Query("target") String targetSection, @Query("inviteToken") String inviteToken);

    /* USER LISTS *//////////////////////////////////////////////////////////////////
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String userId, @Query("pageKey") String pageKey);
}
