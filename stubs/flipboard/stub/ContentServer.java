/*
 * Stands in for the content API server the app talks to (base URL from the `server_baseurl`
 * preference: FlapNetwork, FlapService) and for its ad server (`adserver_baseurl`: FlintNetwork).
 * No such server can be reached here, so the start command and tests run this one on 127.0.0.1
 * (a free port) and point both preferences at baseUrl().
 *
 * It answers what the first run calls: the static config files (with the X-Flipboard-Server
 * header the app checks, ETag / 304), checkEmail, checkUsername, connect and login with email and
 * password, updateAccountProfile, userInfo, getState/putState, updateFeed (a stream of FeedItem
 * objects per requested section), the carousel favourites calls, recommendBoards, boards,
 * createBoard, lengthenURL, item images, and the ad server's query/impression/metric/click.
 * Sections, items and ads come from data/*.json beside this class; accounts, user states,
 * favourites, boards and ad tokens are kept in memory (and in a state file when one is given).
 * Every answer is computed from the request and that stored state. Area classes beside this one
 * (each constructed in the constructor) answer further endpoints through register().
 */
package flipboard.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

public final class ContentServer implements Closeable {

    /** Error codes; the app tests for 1102 and 1107 (LoginResultCallback), 3108 and 3109 (CheckEmailResponse). */
    static final int ERROR_NOT_SIGNED_IN = 1100;
    static final int ERROR_WRONG_PASSWORD = 1102;
    static final int ERROR_NO_SUCH_ACCOUNT = 1107;
    static final int ERROR_USERNAME_TAKEN = 1110;
    static final int ERROR_STALE_REVISION = 1111;
    static final int ERROR_INVALID_EMAIL = 3108;
    static final int ERROR_ACCOUNT_EXISTS = 3109;

    static final String COVER_STORIES = "auth/flipboard/coverstories";
    static final int DEFAULT_FEED_LIMIT = 10;
    /** Same number as MaxFavoritesCount in the app's config.json. */
    static final int MAX_FAVORITES = 10;
    static final List<String> STATIC_FILES = Arrays.asList(
            "config.json", "services.json", "dynamicStrings.json", "contentGuide.json", "trendingSearches.json",
            "externalLibraryFeeds.json");

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,30}");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final HttpServer server;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final File stateFile;
    final long startMillis = System.currentTimeMillis();
    final SecureRandom random = new SecureRandom();

    /** Sections of the data file by remote id, each with its "items". */
    final Map<String, JsonObject> sections = new LinkedHashMap<>();
    final List<JsonObject> ads = new ArrayList<>();

    /** What requests stored; written to stateFile (when given) after every change. */
    Stored stored = new Stored();
    /** Ad tokens handed out by /query, and what was reported against them. */
    final Map<String, String> adTokens = new LinkedHashMap<>();
    final Map<String, Integer> adQueries = new LinkedHashMap<>();
    final Map<String, Integer> adMetrics = new LinkedHashMap<>();
    int nextAdToken = 1;

    /**
     * An endpoint that one of the area classes beside this one answers. It returns the JSON answer,
     * or null when it has sent its own (a page, a stream).
     */
    interface Endpoint {
        JsonObject answer(Request request, Account account) throws IOException;
    }

    /** Endpoints of the area classes ("v1/social/reply" ...), and which of them need an account. */
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final Set<String> accountEndpoints = new HashSet<>();

    /** For the area classes: answer this endpoint; with needsAccount, only for a known user id. */
    void register(String endpoint, boolean needsAccount, Endpoint handler) {
        if (endpoints.put(endpoint, handler) != null) {
            throw new IllegalStateException(endpoint + " is answered twice");
        }
        if (needsAccount) {
            accountEndpoints.add(endpoint);
        }
    }

    /**
     * A feed that an area class serves for sections the data file does not hold: the section's
     * items (data-file style, for feedItem), with meta's "section" filled in; null when the
     * section is not one of its own.
     */
    interface Feed {
        List<JsonObject> items(String sectionId, Account account, JsonObject meta, String host);
    }

    /** For the area classes: their feeds, asked in turn by updateFeed. */
    final List<Feed> feeds = new ArrayList<>();

    static final class Stored {
        long nextUid = 1001;
        List<Account> accounts = new ArrayList<>();
        // Comments, likes and feedback on items (SocialCalls): comments posted, by item id.
        Map<String, List<JsonObject>> comments = new LinkedHashMap<>();
        long nextCommentId = 1;
        // Services (ServiceCalls): passwords of the stand-in's service users, short links, web-login tokens
        Map<String, String> serviceLogins = new LinkedHashMap<>();
        List<String> shortLinks = new ArrayList<>();
        Map<String, String> authorizedTokens = new LinkedHashMap<>();
        // For other apps, usage (PartnerCalls): API tokens handed out, usage events uploaded.
        JsonObject apiTokens = new JsonObject();
        JsonArray usageEvents = new JsonArray();
    }

    static final class Account {
        String uid;
        String email;
        String salt;
        String passwordHash;
        String realName;
        String username;
        String image;
        String description;
        boolean privateProfile;
        long createdTime;
        int stateRevision = 1;
        long stateModified;
        JsonObject stateData = new JsonObject();
        int favoritesVersion = 1;
        JsonArray favorites = new JsonArray();
        JsonArray boards = new JsonArray();
        // Comments, likes and feedback on items (SocialCalls): liked item ids, reports, "less like
        // this" preferences and blocked user ids.
        List<String> likes = new ArrayList<>();
        JsonArray reports = new JsonArray();
        JsonArray negativePreferences = new JsonArray();
        List<String> blocked = new ArrayList<>();
        // Magazines (MagazineCalls): the user's magazines with their items, contributors and invites.
        JsonArray magazines = new JsonArray();
        int magazineCount;
        // People (PeopleCalls): the user ids this account follows, and its recorded notifications.
        List<String> follows = new ArrayList<>();
        JsonArray notifications = new JsonArray();
        // Services (ServiceCalls): linked and read-later services (UserService objects), posts, saved items
        JsonArray services = new JsonArray();
        JsonArray readLaterServices = new JsonArray();
        JsonArray posts = new JsonArray();
        JsonArray saved = new JsonArray();
        // Push (PartnerCalls): the device registration id registered for this user.
        String pushRegistrationId;
        // Reading (ReadingCalls): the ids of the items the user has read.
        Set<String> readItems = new LinkedHashSet<>();
    }

    private ContentServer(File stateFile) throws IOException {
        this.stateFile = stateFile;
        for (JsonElement e : readResource("data/sections.json").getAsJsonArray()) {
            JsonObject section = e.getAsJsonObject();
            sections.put(section.get("remoteid").getAsString(), section);
        }
        for (JsonElement e : readResource("data/ads.json").getAsJsonArray()) {
            ads.add(e.getAsJsonObject());
        }
        if (stateFile != null && stateFile.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8)) {
                stored = GSON.fromJson(in, Stored.class);
            }
        }
        // The area classes register their endpoints here.
        MagazineCalls magazines = new MagazineCalls(this);
        PeopleCalls people = new PeopleCalls(this);
        new SocialCalls(this, people);
        ServiceCalls services = new ServiceCalls(this);
        // Two areas answer these: a post into magazines is a flip, else a status to a service; the
        // section lists of a linked service's account, else the stand-in's own sections.
        register("v1/social/compose", true, (request, account) -> magazines.flipsInto(request)
                ? magazines.compose(request, account) : services.compose(request, account));
        register("v1/social/sectionList", true, (request, account) -> String.valueOf(request.param("pageKey")).contains("service=")
                ? services.sectionList(request, account) : people.sectionList(request, account));
        new PartnerCalls(this);
        new ReadingCalls(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1 at a free port. With a state file, accounts and their states
     * are read from it and written back after each change; with null they live in memory only.
     */
    public static ContentServer start(File stateFile) throws IOException {
        return new ContentServer(stateFile);
    }

    /** The value for the `server_baseurl` and `adserver_baseurl` preferences (no trailing slash). */
    public String baseUrl() {
        return "http://" + hostAndPort(server.getAddress());
    }

    static String hostAndPort(InetSocketAddress address) {
        String host = address.getAddress().getHostAddress();
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- requests

    static final class Request {
        final HttpExchange exchange;
        final String method;
        final List<String> path;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            path = new ArrayList<>();
            for (String segment : uri.getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment));
                }
            }
            parseForm(uri.getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(readBody(), StandardCharsets.UTF_8), params);
            }
        }

        /** The body, inflated when the app sent it compressed (putState). */
        byte[] readBody() throws IOException {
            InputStream in = exchange.getRequestBody();
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if ("deflate".equalsIgnoreCase(encoding)) {
                in = new InflaterInputStream(in);
            } else if ("gzip".equalsIgnoreCase(encoding)) {
                in = new GZIPInputStream(in);
            }
            return readAll(in);
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        int intParam(String name, int fallback) {
            String value = param(name);
            if (value == null) {
                return fallback;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The user id: the path segment after the endpoint, else the userid parameter. */
        String uid() {
            return path.size() > 3 ? path.get(3) : param("userid");
        }

        String endpoint() {
            return path.size() >= 3 ? path.get(0) + "/" + path.get(1) + "/" + path.get(2) : String.join("/", path);
        }

        String host() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : hostAndPort(exchange.getLocalAddress()));
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            System.out.println("[content server] " + request.method + " /" + String.join("/", request.path));
            synchronized (this) {
                route(request);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                sendJson(exchange, 500, failure(500, String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
    }

    void route(Request request) throws IOException {
        HttpExchange exchange = request.exchange;
        List<String> path = request.path;
        if (path.size() == 1) {
            switch (path.get(0)) {
                case "query":
                    sendJson(exchange, 200, adQuery(request));
                    return;
                case "impression":
                    sendJson(exchange, 200, adEvent(request.param("impression_value"), "impression"));
                    return;
                case "click":
                    sendJson(exchange, 200, adEvent(request.param("click_value"), "click"));
                    return;
                case "metric":
                    sendJson(exchange, 200, adEvent(request.param("metric_value"), "metric"));
                    return;
                default:
                    break;
            }
        }
        if (path.size() == 2 && path.get(0).equals("images")) {
            sendImage(request, path.get(1));
            return;
        }
        if (path.size() == 3 && path.get(0).equals("v1") && path.get(1).equals("static")) {
            sendStaticFile(request, path.get(2));
            return;
        }
        Account account = findAccount(request.uid());
        JsonObject answer;
        switch (request.endpoint()) {
            case "v1/flipboard/checkEmail":
                answer = checkEmail(request.param("email"));
                break;
            case "v1/flipboard/checkUsername":
                answer = checkUsername(request.param("username"), account);
                break;
            case "v1/flipboard/connect":
                answer = connect(request);
                break;
            case "v1/flipboard/login":
                answer = login(request.param("username"), request.param("password"));
                break;
            case "v1/flipboard/connectWithSSOWithToken":
                // Every sign-in through another service is refused here with ERROR_NOT_SIGNED_IN,
                // and no token is checked and no account is made or stored. The content server
                // this imitates signs the user in through the named service, so against this
                // server the app's SSO path only ever gets this failure.
                answer = failure(ERROR_NOT_SIGNED_IN, "Signing in with " + request.param("service") + " is not available");
                break;
            case "v1/users/updateFeed":
                updateFeed(request, account);
                return;
            case "v1/social/lengthenURL":
                answer = lengthenUrl(request.param("url"));
                break;
            default:
                Endpoint handler = endpoints.get(request.endpoint());
                if (handler != null) {
                    if (account == null && accountEndpoints.contains(request.endpoint())) {
                        answer = failure(ERROR_NOT_SIGNED_IN, "Not signed in");
                    } else if ((answer = handler.answer(request, account)) == null) {
                        return;
                    }
                    break;
                }
                if (!isKnownEndpoint(request.endpoint())) {
                    sendJson(exchange, 404, failure(404, "No such endpoint: /" + String.join("/", path)));
                    return;
                }
                if (account == null) {
                    answer = failure(ERROR_NOT_SIGNED_IN, "Not signed in");
                } else {
                    answer = userCall(request, account);
                }
                break;
        }
        sendJson(exchange, 200, answer);
    }

    static boolean isKnownEndpoint(String endpoint) {
        return Arrays.asList("v1/flipboard/updateAccountProfile", "v1/flipboard/userInfo", "v1/social/getState",
                "v1/social/putState", "v1/userstate/getCarouselFavorites", "v1/userstate/addCarouselFavorites",
                "v1/userstate/removeCarouselFavorites", "v1/userstate/moveCarouselFavorite",
                "v1/flipboard/recommendBoards", "v1/flipboard/boards", "v1/flipboard/createBoard").contains(endpoint);
    }

    /** Calls that need a signed-in account. */
    JsonObject userCall(Request request, Account account) throws IOException {
        switch (request.endpoint()) {
            case "v1/flipboard/updateAccountProfile":
                return updateProfile(request, account);
            case "v1/flipboard/userInfo":
                return userInfo(account);
            case "v1/social/getState":
                return userState(account, request.param("revision"));
            case "v1/social/putState":
                return putState(request, account);
            case "v1/userstate/getCarouselFavorites":
                return favorites(account, true);
            case "v1/userstate/addCarouselFavorites":
                return addFavorite(request, account);
            case "v1/userstate/removeCarouselFavorites":
                return removeFavorites(request, account);
            case "v1/userstate/moveCarouselFavorite":
                return moveFavorite(request, account);
            case "v1/flipboard/recommendBoards":
                return recommendBoards(account);
            case "v1/flipboard/boards":
                return boards(request.param("boardIds"), account);
            default:
                return createBoard(request, account);
        }
    }

    // ---- accounts

    Account findAccount(String uid) {
        for (Account account : stored.accounts) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    /** By email or username, ignoring case. */
    Account findByLogin(String login) {
        if (login == null) {
            return null;
        }
        String key = login.trim();
        for (Account account : stored.accounts) {
            if (key.equalsIgnoreCase(account.email) || key.equalsIgnoreCase(account.username)) {
                return account;
            }
        }
        return null;
    }

    JsonObject checkEmail(String email) {
        JsonObject answer = success();
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            answer.addProperty("valid", false);
            answer.addProperty("errorcode", ERROR_INVALID_EMAIL);
            answer.addProperty("errormessage", "That is not an email address");
        } else if (findByLogin(email) != null) {
            answer.addProperty("valid", false);
            answer.addProperty("errorcode", ERROR_ACCOUNT_EXISTS);
            answer.addProperty("errormessage", "An account with this email already exists");
        } else {
            answer.addProperty("valid", true);
        }
        return answer;
    }

    JsonObject checkUsername(String username, Account asker) {
        JsonObject answer = success();
        Account owner = findByLogin(username);
        boolean available = username != null && USERNAME.matcher(username).matches()
                && (owner == null || owner == asker);
        answer.addProperty("username", username);
        answer.addProperty("available", available);
        return answer;
    }

    /** Signs up a new account, or signs in when the email has one and the password matches. */
    JsonObject connect(Request request) throws IOException {
        String email = request.param("email");
        String password = request.param("password");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return failure(ERROR_INVALID_EMAIL, "That is not an email address");
        }
        if (password == null || password.isEmpty()) {
            return failure(ERROR_WRONG_PASSWORD, "A password is needed");
        }
        Account existing = findByLogin(email);
        if (existing != null) {
            if (!existing.passwordHash.equals(hash(existing.salt, password))) {
                return failure(ERROR_WRONG_PASSWORD, "The password is not correct");
            }
            return userInfo(existing);
        }
        Account account = new Account();
        account.uid = String.valueOf(stored.nextUid++);
        account.email = email.trim();
        account.salt = Long.toHexString(random.nextLong());
        account.passwordHash = hash(account.salt, password);
        account.realName = request.param("realName");
        account.image = request.param("image");
        account.createdTime = System.currentTimeMillis() / 1000;
        account.stateModified = System.currentTimeMillis();
        stored.accounts.add(account);
        save();
        return userInfo(account);
    }

    JsonObject login(String login, String password) {
        Account account = findByLogin(login);
        if (account == null) {
            JsonObject answer = failure(ERROR_NO_SUCH_ACCOUNT, "There is no account for " + login);
            answer.add("loginDetails", loginDetails(ERROR_NO_SUCH_ACCOUNT, "no such account"));
            return answer;
        }
        if (password == null || !account.passwordHash.equals(hash(account.salt, password))) {
            JsonObject answer = failure(ERROR_WRONG_PASSWORD, "The password is not correct");
            answer.add("loginDetails", loginDetails(ERROR_WRONG_PASSWORD, "wrong password"));
            return answer;
        }
        return userInfo(account);
    }

    static JsonObject loginDetails(int error, String message) {
        JsonObject details = new JsonObject();
        details.addProperty("error", error);
        details.addProperty("msg", message);
        return details;
    }

    JsonObject updateProfile(Request request, Account account) throws IOException {
        String username = request.param("username");
        if (username != null) {
            Account owner = findByLogin(username);
            if (!USERNAME.matcher(username).matches() || (owner != null && owner != account)) {
                return failure(ERROR_USERNAME_TAKEN, "The username " + username + " is not available");
            }
        }
        if (request.param("realName") != null) {
            account.realName = request.param("realName");
        }
        if (request.param("image") != null) {
            account.image = request.param("image");
        }
        if (request.param("description") != null) {
            account.description = request.param("description");
        }
        if (request.param("privateProfile") != null) {
            account.privateProfile = Boolean.parseBoolean(request.param("privateProfile"));
        }
        if (username != null) {
            account.username = username;
        } else if (account.username == null && "true".equals(request.param("generateUsername"))) {
            account.username = freeUsername(account);
        }
        save();
        return userInfo(account);
    }

    /** A username made from the real name or the email, with a number added until it is free. */
    String freeUsername(Account account) {
        String base = (account.realName != null && !account.realName.trim().isEmpty()
                ? account.realName : account.email.substring(0, account.email.indexOf('@')))
                .replaceAll("[^A-Za-z0-9_]", "").toLowerCase(Locale.US);
        if (base.length() < 3) {
            base = "reader" + base;
        }
        if (base.length() > 24) {
            base = base.substring(0, 24);
        }
        String candidate = base;
        for (int i = 2; findByLogin(candidate) != null; i++) {
            candidate = base + i;
        }
        return candidate;
    }

    JsonObject userInfo(Account account) {
        JsonObject info = success();
        info.addProperty("userid", account.uid);
        info.addProperty("name", account.realName);
        info.addProperty("privateProfile", account.privateProfile);
        info.addProperty("hasToc", tocSections(account).size() > 0);
        JsonArray services = new JsonArray();
        services.add(flipboardService(account));
        services.addAll(account.services);
        info.add("myServices", services);
        info.add("myReadLaterServices", account.readLaterServices);
        info.add("magazines", MagazineCalls.listed(account));
        JsonArray states = new JsonArray();
        states.add(state(account, true));
        info.add("states", states);
        info.add("experiments", new JsonObject());
        return info;
    }

    JsonObject flipboardService(Account account) {
        JsonObject service = new JsonObject();
        service.addProperty("service", "flipboard");
        service.addProperty("userid", account.uid);
        service.addProperty("remoteid", account.uid);
        service.addProperty("email", account.email);
        service.addProperty("name", account.realName);
        service.addProperty("screenname", account.username);
        service.addProperty("description", account.description);
        service.addProperty("confirmedEmail", false);
        service.addProperty("allowedToSubscribe", true);
        service.addProperty("createdTime", account.createdTime);
        JsonObject profile = sectionInfo("flipboard/user%2F" + account.uid,
                account.realName != null ? account.realName : account.username, account.description, "profile", null, null);
        profile.addProperty("userid", account.uid);
        service.add("profileSection", profile);
        if (account.image != null) {
            JsonObject image = new JsonObject();
            image.addProperty("mediumURL", account.image);
            image.addProperty("largeURL", account.image);
            service.add("profileImage", image);
        }
        return service;
    }

    // ---- user state

    JsonObject state(Account account, boolean withData) {
        JsonObject state = new JsonObject();
        state.addProperty("type", "user");
        state.addProperty("revision", String.valueOf(account.stateRevision));
        state.addProperty("dateModified", account.stateModified);
        if (withData) {
            state.add("data", account.stateData);
        } else {
            state.addProperty("unmodified", true);
        }
        return state;
    }

    /** The state; only its revision when the app already has that revision. */
    JsonObject userState(Account account, String knownRevision) {
        JsonObject answer = success();
        answer.addProperty("type", "user");
        answer.addProperty("userid", Long.parseLong(account.uid));
        answer.addProperty("revision", String.valueOf(account.stateRevision));
        boolean current = String.valueOf(account.stateRevision).equals(knownRevision);
        answer.add("state", state(account, !current));
        return answer;
    }

    /** Stores the state sent as form field "data"; refused when based on an older revision. */
    JsonObject putState(Request request, Account account) throws IOException {
        String base = request.param("revision");
        if (base != null && !base.equals(String.valueOf(account.stateRevision))) {
            JsonObject answer = failure(ERROR_STALE_REVISION,
                    "State revision " + base + " is out of date; the current one is " + account.stateRevision);
            answer.add("state", state(account, true));
            return answer;
        }
        String data = request.param("data");
        if (data == null) {
            return failure(400, "No state data sent");
        }
        account.stateData = new JsonParser().parse(data).getAsJsonObject();
        account.stateRevision++;
        account.stateModified = System.currentTimeMillis();
        save();
        return userState(account, null);
    }

    static List<String> tocSections(Account account) {
        List<String> ids = new ArrayList<>();
        JsonElement toc = account == null ? null : account.stateData.get("tocSections");
        if (toc != null && toc.isJsonArray()) {
            for (JsonElement section : toc.getAsJsonArray()) {
                JsonElement id = section.isJsonObject() ? section.getAsJsonObject().get("remoteid") : null;
                if (id != null && !id.isJsonNull()) {
                    ids.add(id.getAsString());
                }
            }
        }
        return ids;
    }

    // ---- feeds

    /**
     * Streams, per requested section: a metadata item describing it, its items from pageKey on
     * (items the app already holds unchanged go as id only), and an end-of-section item.
     */
    void updateFeed(Request request, Account account) throws IOException {
        int limit = request.intParam("limit", DEFAULT_FEED_LIMIT);
        if (limit <= 0) {
            limit = DEFAULT_FEED_LIMIT;
        }
        int offset = request.intParam("pageKey", 0);
        Set<String> known = new HashSet<>(request.params("item"));
        List<String> coverSources = splitIds(request.param("coverSections"));

        request.exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        request.exchange.sendResponseHeaders(200, 0);
        Writer out = new OutputStreamWriter(request.exchange.getResponseBody(), StandardCharsets.UTF_8);
        if (account != null) {
            write(out, userMetadata(account));
        }
        for (String sectionId : splitIds(request.param("sections"))) {
            List<JsonObject> items;
            JsonObject meta = new JsonObject();
            meta.addProperty("type", "metadata");
            meta.addProperty("sectionID", sectionId);
            if (sectionId.equals(COVER_STORIES)) {
                items = coverStories(coverSources, account);
                meta.add("section", sectionInfo(sectionId, "Cover Stories", "The top stories of your sections",
                        "coverstories", null, request.host()));
            } else if (sections.containsKey(sectionId)) {
                JsonObject section = sections.get(sectionId);
                items = new ArrayList<>();
                for (JsonElement item : section.getAsJsonArray("items")) {
                    items.add(item.getAsJsonObject());
                }
                meta.add("section", sectionInfo(sectionId, section.get("title").getAsString(),
                        section.get("description").getAsString(), section.get("feedType").getAsString(),
                        section.has("imageColor") ? sectionId : null, request.host()));
                if (section.has("meta")) {
                    for (Map.Entry<String, JsonElement> field : section.getAsJsonObject("meta").entrySet()) {
                        meta.getAsJsonObject("section").add(field.getKey(), field.getValue());
                    }
                }
            } else {
                items = Collections.emptyList();
                for (Feed feed : feeds) {
                    List<JsonObject> found = feed.items(sectionId, account, meta, request.host());
                    if (found != null) {
                        items = found;
                        break;
                    }
                }
            }
            // An invite comes in the metadata, of an empty magazine too (MagazineCalls.invitedFeed).
            if (!items.isEmpty() || meta.has("invite")) {
                write(out, meta);
            }
            int end = Math.min(items.size(), offset + limit);
            for (int i = offset; i < end; i++) {
                JsonObject item = feedItem(items.get(i), sectionId, request.host());
                if (i == end - 1 && end < items.size()) {
                    item.addProperty("nextPageKey", String.valueOf(end));
                }
                if (known.contains(item.get("id").getAsString() + item.get("hashCode").getAsLong())) {
                    JsonObject abbreviated = new JsonObject();
                    abbreviated.add("id", item.get("id"));
                    abbreviated.addProperty("sectionID", sectionId);
                    item = abbreviated;
                }
                write(out, item);
            }
            JsonObject eos = new JsonObject();
            eos.addProperty("type", "metadata");
            eos.addProperty("sectionID", sectionId);
            eos.addProperty("EOS", true);
            if (end >= items.size()) {
                eos.addProperty("neverLoadMore", true);
            }
            if (items.isEmpty()) {
                eos.addProperty("noItemsText", "There is nothing in this section yet");
            }
            write(out, eos);
        }
        out.flush();
    }

    static void write(Writer out, JsonObject object) throws IOException {
        out.write(GSON.toJson(object));
        out.write('\n');
        out.flush();
    }

    JsonObject userMetadata(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("userid", Long.parseLong(account.uid));
        user.addProperty("name", account.realName);
        JsonObject revisions = new JsonObject();
        revisions.addProperty("user", String.valueOf(account.stateRevision));
        user.add("stateRevisions", revisions);
        JsonArray services = new JsonArray();
        services.add(flipboardService(account));
        user.add("myServices", services);
        user.add("myReadLaterServices", new JsonArray());
        JsonObject item = new JsonObject();
        item.addProperty("type", "userMetadata");
        item.add("user", user);
        return item;
    }

    /**
     * The top two items of each source section, taken in turns: the sections the request names
     * in coverSections, else the signed-in user's sections, else every section.
     */
    List<JsonObject> coverStories(List<String> sources, Account account) {
        List<String> ids = new ArrayList<>(sources.isEmpty() ? tocSections(account) : sources);
        ids.retainAll(sections.keySet());
        if (ids.isEmpty()) {
            ids.addAll(sections.keySet());
        }
        List<JsonObject> items = new ArrayList<>();
        for (int rank = 0; rank < 2; rank++) {
            for (String id : ids) {
                JsonArray sectionItems = sections.get(id).getAsJsonArray("items");
                if (rank < sectionItems.size()) {
                    items.add(sectionItems.get(rank).getAsJsonObject());
                }
            }
        }
        return items;
    }

    static JsonObject sectionInfo(String id, String title, String description, String feedType,
                                          String imageKey, String host) {
        JsonObject section = new JsonObject();
        section.addProperty("remoteid", id);
        section.addProperty("title", title);
        section.addProperty("description", description);
        section.addProperty("feedType", feedType);
        section.addProperty("service", "flipboard");
        if (imageKey != null) {
            section.add("image", image(host, imageKey, 600, 400));
        }
        return section;
    }

    /** A data-file item as the app's FeedItem reads it. */
    JsonObject feedItem(JsonObject data, String sectionId, String host) {
        JsonObject item = new JsonObject();
        for (Map.Entry<String, JsonElement> field : data.entrySet()) {
            if (!field.getKey().equals("minutesAgo") && !field.getKey().equals("imageColor")) {
                item.add(field.getKey(), field.getValue());
            }
        }
        item.addProperty("sectionID", sectionId);
        item.addProperty("service", "flipboard");
        int minutesAgo = data.has("minutesAgo") ? data.get("minutesAgo").getAsInt() : 0;
        item.addProperty("dateCreated", startMillis / 1000 - minutesAgo * 60L);
        if (data.has("imageColor")) {
            item.add("image", image(host, data.get("id").getAsString(), 1200, 800));
        }
        if (data.has("items")) {
            JsonArray parts = new JsonArray();
            for (JsonElement part : data.getAsJsonArray("items")) {
                parts.add(feedItem(part.getAsJsonObject(), sectionId, host));
            }
            item.add("items", parts);
        }
        item.addProperty("hashCode", data.toString().hashCode() & 0xffffffffL);
        return item;
    }

    static JsonObject image(String host, String key, int width, int height) {
        String url = host + "/images/" + encode(key) + ".png";
        JsonObject image = new JsonObject();
        image.addProperty("smallURL", url + "?w=" + width / 4 + "&h=" + height / 4);
        image.addProperty("mediumURL", url + "?w=" + width / 2 + "&h=" + height / 2);
        image.addProperty("largeURL", url + "?w=" + width + "&h=" + height);
        image.addProperty("original_width", width);
        image.addProperty("original_height", height);
        return image;
    }

    /** A PNG in the colour the data file gives the item, section or ad named by the key. */
    void sendImage(Request request, String name) throws IOException {
        String key = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        String color = imageColor(key);
        if (color == null) {
            sendJson(request.exchange, 404, failure(404, "No image " + name));
            return;
        }
        int width = Math.max(1, Math.min(2000, request.intParam("w", 600)));
        int height = Math.max(1, Math.min(2000, request.intParam("h", 400)));
        Color base = new Color(Integer.parseInt(color, 16));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Top to bottom: each row is one colour, so the PNG stays small enough for a decoder
        // that reads the whole stream to learn the size (Robolectric's legacy graphics).
        g.setPaint(new GradientPaint(0, 0, base.brighter(), 0, height, base.darker()));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(request.exchange, 200, "image/png", png.toByteArray());
    }

    String imageColor(String key) {
        if (sections.containsKey(key) && sections.get(key).has("imageColor")) {
            return sections.get(key).get("imageColor").getAsString();
        }
        for (JsonObject section : sections.values()) {
            for (JsonElement item : section.getAsJsonArray("items")) {
                JsonObject object = item.getAsJsonObject();
                if (object.get("id").getAsString().equals(key) && object.has("imageColor")) {
                    return object.get("imageColor").getAsString();
                }
                for (JsonElement part : object.has("items") ? object.getAsJsonArray("items") : new JsonArray()) {
                    if (part.getAsJsonObject().get("id").getAsString().equals(key)) {
                        return part.getAsJsonObject().get("imageColor").getAsString();
                    }
                }
            }
        }
        for (JsonObject ad : ads) {
            JsonObject item = ad.has("item") ? ad.getAsJsonObject("item") : ad;
            if (item.get("id").getAsString().equals(key) && item.has("imageColor")) {
                return item.get("imageColor").getAsString();
            }
        }
        return null;
    }

    static List<String> splitIds(String ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
        }
        return list;
    }

    // ---- favourites and boards

    JsonObject favorites(Account account, boolean withSuccess) {
        JsonObject answer = withSuccess ? success() : new JsonObject();
        answer.add("results", account.favorites);
        answer.addProperty("version", account.favoritesVersion);
        return answer;
    }

    JsonObject addFavorite(Request request, Account account) {
        String sectionId = request.param("sectionId");
        if (sectionId == null) {
            return failure(400, "No sectionId sent");
        }
        JsonObject answer;
        if (indexOfFavorite(account, sectionId) >= 0) {
            answer = failure(400, sectionId + " is already a favourite");
        } else if (account.favorites.size() >= MAX_FAVORITES) {
            answer = failure(400, "You can have at most " + MAX_FAVORITES + " favourites");
            answer.addProperty("maxReached", true);
        } else {
            JsonObject favorite = new JsonObject();
            favorite.addProperty("remoteid", sectionId);
            favorite.addProperty("title", request.param("title"));
            favorite.addProperty("imageURL", request.param("imageURL"));
            favorite.addProperty("service", "flipboard");
            JsonObject known = sections.get(sectionId);
            if (known != null) {
                favorite.add("feedType", known.get("feedType"));
            }
            account.favorites.add(favorite);
            account.favoritesVersion++;
            save();
            answer = success();
        }
        answer.add("favorites", favorites(account, false));
        return answer;
    }

    JsonObject removeFavorites(Request request, Account account) {
        int removed = 0;
        for (String sectionId : request.params("sections")) {
            int index = indexOfFavorite(account, sectionId);
            if (index >= 0) {
                account.favorites.remove(index);
                removed++;
            }
        }
        if (removed == 0) {
            return failure(400, "None of these sections is a favourite");
        }
        account.favoritesVersion++;
        save();
        return success();
    }

    JsonObject moveFavorite(Request request, Account account) {
        int from = request.intParam("fromIndex", -1);
        int to = request.intParam("toIndex", -1);
        int size = account.favorites.size();
        if (from < 0 || from >= size || to < 0 || to >= size) {
            return failure(400, "Indexes out of range: " + from + ", " + to);
        }
        JsonElement moved = account.favorites.remove(from);
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : account.favorites) {
            list.add(e);
        }
        list.add(to, moved);
        account.favorites = new JsonArray();
        for (JsonElement e : list) {
            account.favorites.add(e);
        }
        account.favoritesVersion++;
        save();
        return success();
    }

    static int indexOfFavorite(Account account, String sectionId) {
        for (int i = 0; i < account.favorites.size(); i++) {
            if (account.favorites.get(i).getAsJsonObject().get("remoteid").getAsString().equals(sectionId)) {
                return i;
            }
        }
        return -1;
    }

    /** Topics the user does not follow yet; the editors' picks among all topics. */
    JsonObject recommendBoards(Account account) {
        List<String> following = tocSections(account);
        JsonArray recommended = new JsonArray();
        JsonArray editorial = new JsonArray();
        for (JsonObject section : sections.values()) {
            if (!"topic".equals(section.get("feedType").getAsString())) {
                continue;
            }
            String id = section.get("remoteid").getAsString();
            if (!following.contains(id)) {
                recommended.add(topicInfo(section));
            }
            if (section.has("editorial") && section.get("editorial").getAsBoolean()) {
                editorial.add(topicInfo(section));
            }
        }
        JsonObject answer = success();
        answer.add("recommendedResults", recommended);
        answer.add("editorialResults", editorial);
        return answer;
    }

    static JsonObject topicInfo(JsonObject section) {
        JsonObject topic = new JsonObject();
        topic.add("remoteid", section.get("remoteid"));
        topic.add("title", section.get("title"));
        topic.add("feedType", section.get("feedType"));
        topic.addProperty("service", "flipboard");
        return topic;
    }

    JsonObject boards(String boardIds, Account account) {
        List<String> wanted = splitIds(boardIds);
        JsonArray results = new JsonArray();
        for (JsonElement board : account.boards) {
            if (wanted.isEmpty() || wanted.contains(board.getAsJsonObject().get("boardId").getAsString())) {
                results.add(board);
            }
        }
        JsonObject answer = success();
        answer.add("results", results);
        return answer;
    }

    /** A board named by title, on a root topic, made of the given sections. */
    JsonObject createBoard(Request request, Account account) {
        String title = request.param("title");
        if (title == null || title.trim().isEmpty()) {
            return failure(400, "A board needs a title");
        }
        String boardId = account.uid + "-" + (account.boards.size() + 1);
        JsonObject board = new JsonObject();
        board.addProperty("remoteid", "auth/board/" + boardId);
        board.addProperty("boardId", boardId);
        board.addProperty("title", title);
        board.addProperty("description", request.param("description"));
        board.addProperty("feedType", "board");
        board.addProperty("service", "flipboard");
        board.addProperty("version", 1);
        String rootTopic = request.param("rootTopic");
        if (rootTopic != null && sections.containsKey(rootTopic)) {
            board.add("rootTopic", topicInfo(sections.get(rootTopic)));
        }
        JsonArray subsections = new JsonArray();
        for (String id : request.params("addSection")) {
            if (sections.containsKey(id)) {
                subsections.add(topicInfo(sections.get(id)));
            }
        }
        board.add("subsections", subsections);
        account.boards.add(board);
        save();
        JsonObject answer = success();
        JsonArray results = new JsonArray();
        results.add(board);
        answer.add("results", results);
        return answer;
    }

    // ---- links

    /**
     * Short links end in a section's last path segment (".../news" for auth/topic/news) or an
     * item id; they lengthen to the section's app link or the item's article URL.
     */
    JsonObject lengthenUrl(String url) {
        if (url == null) {
            return failure(400, "No url sent");
        }
        String code = url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        code = code.substring(code.lastIndexOf('/') + 1);
        JsonObject result = new JsonObject();
        result.addProperty("link", url);
        for (JsonObject section : sections.values()) {
            String id = section.get("remoteid").getAsString();
            if (id.substring(id.lastIndexOf('/') + 1).equals(code)) {
                result.addProperty("type", "section");
                result.addProperty("url", "flipboard://showSection/" + encode(id)
                        + "?title=" + encode(section.get("title").getAsString()));
            }
            for (JsonElement item : section.getAsJsonArray("items")) {
                JsonObject object = item.getAsJsonObject();
                if (object.get("id").getAsString().equals(code)) {
                    result.addProperty("type", "item");
                    result.add("url", object.get("sourceURL"));
                }
            }
        }
        if (!result.has("url")) {
            return failure(404, "Unknown short link " + url);
        }
        JsonObject answer = success();
        answer.add("result", result);
        return answer;
    }

    // ---- ad server

    /**
     * The next ad for the feed in turn; "no-ad" until the app has shown enough pages since its
     * last ad. Each answer carries fresh impression and click tokens.
     */
    JsonObject adQuery(Request request) {
        // A query may report what became of the ad handed out before (impression_value/_event).
        String reported = request.param("impression_value");
        if (reported != null && adTokens.containsKey(reported) && request.param("impression_event") != null) {
            adTokens.put(reported, request.param("impression_event"));
        }
        JsonObject answer = success();
        JsonArray list = new JsonArray();
        // Ads not yet live ("live": false) are served only when the app's ad_override names their id.
        List<JsonObject> served = new ArrayList<>();
        for (JsonObject ad : ads) {
            String override = request.param("ad_override");
            if (override != null ? override.equals(ad.get("ad_id").getAsString()) : !ad.has("live") || ad.get("live").getAsBoolean()) {
                served.add(ad);
            }
        }
        if (!served.isEmpty()) {
            String feed = String.valueOf(request.param("feed_id"));
            int turn = adQueries.containsKey(feed) ? adQueries.get(feed) : 0;
            adQueries.put(feed, turn + 1);
            JsonObject ad = new JsonParser().parse(served.get(turn % served.size()).toString()).getAsJsonObject();
            int pagesSince = request.intParam("pages_since_last_ad", Integer.MAX_VALUE);
            String token = "ad" + nextAdToken++;
            if (pagesSince < ad.get("min_pages_before_shown").getAsInt()) {
                JsonObject noAd = new JsonObject();
                noAd.addProperty("ad_type", "no-ad");
                noAd.addProperty("no_ad_impression_value", token + "-none");
                adTokens.put(token + "-none", "issued");
                list.add(noAd);
            } else {
                ad.addProperty("impression_value", token + "-impression");
                ad.addProperty("click_value", token + "-click");
                adTokens.put(token + "-impression", "issued");
                adTokens.put(token + "-click", "issued");
                if (ad.has("assets")) {
                    ReadingCalls.fullPageAd(ad, token, request.host());
                } else {
                    ad.add("item", feedItem(ad.getAsJsonObject("item"), String.valueOf(request.param("feed_id")),
                            request.host()));
                    // A native ad's item carries the click value that a tap on it reports.
                    ad.getAsJsonObject("item").addProperty("clickValue", token + "-click");
                }
                ad.add("impression_tracking_urls", new JsonArray());
                ad.add("click_tracking_urls", new JsonArray());
                list.add(ad);
            }
        }
        answer.add("ads", list);
        return answer;
    }

    /**
     * Impressions and clicks count only against tokens this server handed out; metrics are
     * counted per metric value.
     */
    JsonObject adEvent(String value, String event) {
        boolean known = value != null && (event.equals("metric") || adTokens.containsKey(value));
        if (!known) {
            return failure(400, "Unknown " + event + " value " + value);
        }
        if (event.equals("metric")) {
            Integer count = adMetrics.get(value);
            adMetrics.put(value, count == null ? 1 : count + 1);
        } else {
            adTokens.put(value, event);
        }
        JsonObject answer = success();
        answer.add("ads", new JsonArray());
        return answer;
    }

    // ---- static files

    /** The data/static file, with the server header the app checks and an ETag for 304s. */
    void sendStaticFile(Request request, String name) throws IOException {
        HttpExchange exchange = request.exchange;
        exchange.getResponseHeaders().set("X-Flipboard-Server", "content-server-stand-in");
        byte[] content = STATIC_FILES.contains(name) ? readResourceBytes("data/static/" + name) : null;
        // "${server}" in a static file stands for this server's own address (config.json's UsageV2Host).
        content = content == null ? null : new String(content, StandardCharsets.UTF_8).replace("${server}", request.host()).getBytes(StandardCharsets.UTF_8);
        if (content == null) {
            sendJson(exchange, 404, failure(404, "No static file " + name));
            return;
        }
        String etag = "\"" + hex(digest("SHA-1", content)).substring(0, 16) + "\"";
        exchange.getResponseHeaders().set("Etag", etag);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(startMillis)));
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", content);
    }

    // ---- helpers

    static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("code", 200);
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    static JsonObject failure(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("code", code);
        answer.addProperty("errorcode", code);
        answer.addProperty("errormessage", message);
        answer.addProperty("displaymessage", message);
        answer.addProperty("time", System.currentTimeMillis() / 1000);
        return answer;
    }

    static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void save() {
        if (stateFile == null) {
            return;
        }
        File parent = stateFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(stateFile), StandardCharsets.UTF_8)) {
            GSON.toJson(stored, out);
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + stateFile, e);
        }
    }

    static JsonElement readResource(String name) throws IOException {
        byte[] bytes = readResourceBytes(name);
        if (bytes == null) {
            throw new IOException("missing resource " + name + " beside " + ContentServer.class.getName());
        }
        return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
    }

    static byte[] readResourceBytes(String name) throws IOException {
        InputStream in = ContentServer.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseForm(String form, Map<String, List<String>> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = into.get(key);
            if (values == null) {
                values = new ArrayList<>();
                into.put(key, values);
            }
            values.add(value);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hash(String salt, String password) {
        return hex(digest("SHA-256", (salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
