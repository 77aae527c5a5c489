/*
 * Exposes the taxi backend as one Java method per endpoint, each building a Retrofit call from the
 * package-private Service interface and passing it to ApiClient.execute. getInstance caches a
 * single instance tied to ApiClient's base URL plus "zenrenix/", and builds a new OkHttp client
 * and Retrofit service when that URL changes. A static company key, set through setCompany, is
 * shared by every instance and is added as tm_key by an interceptor to any request that lacks one.
 * Sign-in calls send a JSON body built by phoneBody with no Authorization header; later calls take
 * the session token as their token argument.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import ru.zenrenix.taxophone.api.ApiClient;

/**
 * The taxi service's backend. Every answer is the envelope {code, descr, data}; code 0 is success.
 * Each method is synchronous and returns null when the server cannot be reached.
 * The session token goes in the Authorization header, the company (tm_key) as a query parameter.
 */
public class ZenreNixApi {

    /**
     * The suffix handed to ApiClient.baseUrl; the Service paths are relative, so they all resolve
     * under the URL built from it.
     */
    private static final String PATH = "zenrenix/";
    /**
     * One query name is shared by the interceptor and the Service annotations, so the
     * interceptor's presence check and the explicit company arguments always agree on the
     * parameter name.
     */
    private static final String TM_KEY = "tm_key";

    /**
     * Only replaced, never changed in place, and only inside the synchronized getInstance, so the
     * class lock guards it.
     */
    private static ZenreNixApi instance;
    /** Company key added to requests that do not carry one (see setCompany). */
    private static volatile String companyKey;

    /**
     * Kept only so getInstance can tell whether the cached service still matches the current base
     * URL.
     */
    private final String baseUrl;
    private final Service service;

    /**
     * The base URL is read on each call, so a test can point the app at a new stand-in server.
     */
    public static synchronized ZenreNixApi getInstance() {
        String url = ApiClient.baseUrl(PATH);
        // A changed URL builds a new client and service; a caller still holding the old instance
        // keeps talking to the old URL, so fetch through getInstance on each use.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new ZenreNixApi(url);
        }
        return instance;
    }

    private ZenreNixApi(String baseUrl) {
        this.baseUrl = baseUrl;
        // Each instance gets its own client, built from the builder ApiClient.httpClient() returns
        // with the company interceptor added to it.
        OkHttpClient client = ApiClient.httpClient()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // The volatile field is read once so the emptiness check and the value added
                    // to the URL are the same key even if setCompany runs meanwhile.
                    String key = companyKey;
                    // An explicit tm_key always wins: Retrofit leaves null @Query values out of
                    // the URL, so only calls that passed no company, or null, reach this branch.
                    // Example: getCompanyOptions(null) with the key set to K goes out as
                    // company/options?tm_key=K, while getCompanyOptions("M") keeps tm_key=M. An
                    // explicit empty value still counts as present, since queryParameter returns
                    // "" for it, not null.
                    if (key != null && !key.isEmpty() && request.url().queryParameter(TM_KEY) == null) {
                        // The builder keeps the query parameters already in the URL and appends
                        // tm_key after them.
                        HttpUrl url = request.url().newBuilder().addQueryParameter(TM_KEY, key).build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        service = ApiClient.retrofit(baseUrl, client).build().create(Service.class);
    }

    /**
     * Sets the company (TaxiCompany.tm_key) sent with calls that have no company argument, such
     * as getServerTime, getCrewGroups and getCrewProperties. Null or empty clears it.
     */
    public static void setCompany(String tmKey) {
        // Static, so the key survives getInstance building a new instance and is seen by every
        // instance's interceptor; it applies to requests started after the write, not to ones
        // already sent.
        companyKey = tmKey;
    }

    public static String getCompany() {
        // May return null or an empty string; the interceptor treats both as no company.
        return companyKey;
    }

    // Reference data and configuration

    public Response<JsonObject> getServerTime() {
        // The time request has no company argument, so tm_key reaches the server only through the
        // interceptor; with no company set, the request carries none.
        return ApiClient.execute(service.getServerTime());
    }

    public Response<JsonObject> getCrewGroups() {
        // Like getServerTime, its request carries whatever company setCompany last stored, or
        // none.
        return ApiClient.execute(service.getCrewGroups());
    }

    /** Crew properties (requirements); this was ApiFunction.getCrewProperties. */
    public Response<JsonObject> getCrewProperties() {
        return ApiClient.execute(service.getCrewProperties());
    }

    /** Client options, e.g. {"options":{"language":"ru"}}. */
    public Response<JsonObject> sendOptions(String authorization, JsonObject body) {
        // The token is sent as the Authorization header exactly as given, with no prefix added
        // here.
        return ApiClient.execute(service.sendOptions(authorization, body));
    }

    // Cost

    public Response<JsonObject> calculateCost(String userKey, JsonObject body) {
        // userKey fills the same Authorization header that other methods call authToken or token.
        return ApiClient.execute(service.calculateCost(userKey, body));
    }

    public Response<JsonObject> calculatePreliminaryCost(String authToken, JsonObject body) {
        return ApiClient.execute(service.calculatePreliminaryCost(authToken, body));
    }

    // Orders

    /**
     * Creates a taxi order, or an order bundle when the body has order_bundle_type_id. The guid
     * makes the call idempotent: the same guid gives the same order.
     */
    public Response<JsonObject> createOrder(String authToken, String guid, JsonObject body) {
        // guid travels as a query parameter beside the JSON body; a null guid is left out of the
        // URL.
        return ApiClient.execute(service.createOrder(authToken, guid, body));
    }

    public Response<JsonObject> setCrew(String authToken, JsonObject body) {
        return ApiClient.execute(service.setCrew(authToken, body));
    }

    /**
     * One order; lastDate (yyyyMMddHHmmss) limits the crew track to newer points, null for all.
     */
    public Response<JsonObject> getOrder(String userKey, String orderId, boolean fromHistory, String lastDate) {
        // orderId fills the {order_id} path segment, which Retrofit URL-encodes; fromHistory is a
        // primitive and so is always sent, as true or false, while a null lastDate is left out.
        return ApiClient.execute(service.getOrder(userKey, orderId, fromHistory, lastDate));
    }

    /**
     * The client's active and recently finished orders in the company cityVtmKey.
     * onlyOne is !use_simultaneous_orders; ids is a comma list of orders the client tracks.
     */
    public Response<JsonObject> getOrders(String userKey, boolean onlyOne, String ids, String cityVtmKey) {
        // The company goes out as an explicit tm_key, so passing null lets the interceptor add the
        // setCompany key instead; a null ids is left out of the query.
        return ApiClient.execute(service.getOrders(userKey, onlyOne, ids, cityVtmKey));
    }

    public Response<JsonObject> updateOrder(String authToken, JsonObject body) {
        return ApiClient.execute(service.updateOrder(authToken, body));
    }

    /** Body {order_id, order_cancel_reason_id | client_comment}. */
    public Response<JsonObject> cancelOrder(String authToken, JsonObject body) {
        return ApiClient.execute(service.cancelOrder(authToken, body));
    }

    /** "I'm coming out": body {order_id}. */
    public Response<JsonObject> notifyDriver(String authToken, JsonObject body) {
        return ApiClient.execute(service.notifyDriver(authToken, body));
    }

    /** Connects client and driver by phone: body {order_id}. */
    public Response<JsonObject> connectWithDriver(String authToken, JsonObject body) {
        return ApiClient.execute(service.connectWithDriver(authToken, body));
    }

    /** data.route:[{lat, lon}]; code 116 means no route. */
    public Response<JsonObject> getOrderRoute(long orderId, String authToken, String language) {
        // orderId is a long path value here, so it cannot be null, unlike the String id of
        // getOrder.
        return ApiClient.execute(service.getOrderRoute(orderId, authToken, language));
    }

    /** Body {rating, order_id, text, favourite_kind}. */
    public Response<JsonObject> postRating(String userKey, JsonObject body) {
        return ApiClient.execute(service.postRating(userKey, body));
    }

    public Response<JsonObject> updateOrderSums(String token, JsonObject body) {
        return ApiClient.execute(service.updateOrderSums(token, body));
    }

    // Chat

    /**
     * data.messages; afterId / beforeId select newer / older messages than those ids (null for
     * none), markRead marks the driver's messages returned as read by the client.
     */
    public Response<JsonObject> getChatMessages(String authToken, String vtmKey, long orderId, Integer limit,
                                                Long afterId, Long beforeId, boolean markRead) {
        // limit, afterId and beforeId are boxed so null can drop them from the query, while
        // markRead is primitive and always sent. Example: limit 20, afterId 57, beforeId null
        // gives order_id, limit=20, after_id=57 and mark_read=false, with no before_id.
        return ApiClient.execute(service.getChatMessages(authToken, vtmKey, orderId, limit, afterId, beforeId,
                markRead));
    }

    /** Body {order_id, text}; data.message_id. */
    public Response<JsonObject> sendChatMessage(String authToken, String vtmKey, JsonObject body) {
        // vtmKey becomes the tm_key query value; null defers to the interceptor's stored company.
        return ApiClient.execute(service.sendChatMessage(authToken, vtmKey, body));
    }

    /** Body {order_id, message_id}. */
    public Response<JsonObject> markChatMessageRead(String authToken, String vtmKey, JsonObject body) {
        return ApiClient.execute(service.markChatMessageRead(authToken, vtmKey, body));
    }

    // History

    /**
     * Finished orders, newest first. hidden also returns orders deleted from the history;
     * lastModified (yyyyMMddHHmmss, may be null) keeps orders finished after it; completeState
     * 0 = all, 1 = completed only, 2 = aborted only.
     */
    public Response<JsonObject> getOrdersHistory(String securityKey, boolean hidden, String lastModified,
                                                 int completeState) {
        // completeState is a primitive int and is always sent, so a caller selects no filter by
        // passing 0, not by leaving it out; hidden is likewise always sent.
        return ApiClient.execute(service.getOrdersHistory(securityKey, hidden, lastModified, completeState));
    }

    /** Body {order_id}; without order_id the whole history is cleared. */
    public Response<JsonObject> deleteOrderFromHistory(String securityKey, JsonObject body) {
        return ApiClient.execute(service.deleteOrderFromHistory(securityKey, body));
    }

    // Special transport (order bundles). Arguments are taken by position: session token, company.

    public Response<JsonObject> getOrderBundleTypes(String sessionToken, String tmKey) {
        return ApiClient.execute(service.getOrderBundleTypes(sessionToken, tmKey));
    }

    /** Availability of a bundle: body OrderBundleRequest. */
    public Response<JsonObject> checkOrderBundle(String sessionToken, String tmKey, JsonObject body) {
        return ApiClient.execute(service.checkOrderBundle(sessionToken, tmKey, body));
    }

    /** Whether the bundle {order_bundle_id} is still active (code 0) or not (other code). */
    public Response<JsonObject> checkBundle(String sessionToken, String tmKey, JsonObject body) {
        return ApiClient.execute(service.checkBundle(sessionToken, tmKey, body));
    }

    /** The client's current bundles: data.order_bundles. */
    public Response<JsonObject> getOrderBundleList(String sessionToken, String tmKey) {
        return ApiClient.execute(service.getOrderBundleList(sessionToken, tmKey));
    }

    /** Bundle history, at most limit bundles: data.order_bundles. */
    public Response<JsonObject> getOrderBundles(int limit, String sessionToken, String tmKey) {
        // limit comes first here, before the token and company, and is always sent because it is a
        // primitive.
        return ApiClient.execute(service.getOrderBundles(limit, sessionToken, tmKey));
    }

    /** Transport orders of one bundle: data.orders. */
    public Response<JsonObject> getOrders(long bundleId, String sessionToken, String tmKey) {
        // Overloads getOrders by argument types: a leading long selects this bundle variant, which
        // calls getBundleOrders and the bundles/{bundle_id}/orders path, while the (String,
        // boolean, String, String) form reaches the client's order list.
        return ApiClient.execute(service.getBundleOrders(bundleId, sessionToken, tmKey));
    }

    // Sign-in (the phone is sent as typed; the server keeps its digits)

    /**
     * Sends a sign-in code to the phone (by SMS, or by a call when the company says so).
     * data: {remaining_seconds, code_length, code_by_call, registered}. Codes: 130 too frequent
     * (data.remaining_seconds), 131 app not allowed for this user, 132 client blocked,
     * 133 black list, 134 bad phone.
     */
    public Response<JsonObject> requestCode(String phone, String name) {
        // code and password are null at this step, yet phoneBody still adds those keys, so every
        // sign-in body has the same four keys.
        return ApiClient.execute(service.requestCode(phoneBody(phone, name, null, null)));
    }

    /**
     * Checks the code (or the password when password is set and code is empty) and opens a
     * session. data: {token, client_id, name, phone, email, password_required,
     * privacy_version, privacy_accepted_version}. Code 102: no code was requested or it
     * expired (request a new one), 103: wrong code or password.
     */
    public Response<JsonObject> authorize(String phone, String name, String code, String password) {
        // Same body shape as requestCode with code and password filled in; either may be null, and
        // phoneBody keeps the key either way.
        return ApiClient.execute(service.authorize(phoneBody(phone, name, code, password)));
    }

    /**
     * Sign-in without a code (simplified mode): registers the phone, or signs in a known one
     * whose password matches. data as authorize. Code 103: wrong password.
     */
    public Response<JsonObject> register(String phone, String name, String password) {
        // Only the endpoint and a null code set this body apart from the one authorize sends.
        return ApiClient.execute(service.register(phoneBody(phone, name, null, password)));
    }

    /** Sets the client's password. */
    public Response<JsonObject> setPassword(String token, String password) {
        // The body is built here so callers pass only the password; Gson stores a null password as
        // a JSON null under the key.
        JsonObject body = new JsonObject();
        body.addProperty("password", password);
        return ApiClient.execute(service.setPassword(token, body));
    }

    /**
     * Asks the server to send the signed-in client an SMS with a password to sign in with
     * (code 0 = sent).
     */
    public Response<JsonObject> requestPasswordSetup(String token) {
        // Nothing but the token is passed; the request carries no JSON fields.
        return ApiClient.execute(service.requestPasswordSetup(token));
    }

    /** Accepts the privacy policy of the given version (CompanyInfo.privacy_version). */
    public Response<JsonObject> acceptPrivacyPolicy(String token, int version) {
        JsonObject body = new JsonObject();
        // version is an int, so the body always carries a number, e.g. 3 gives {"version":3}.
        body.addProperty("version", version);
        return ApiClient.execute(service.acceptPrivacyPolicy(token, body));
    }

    /** Closes the session. */
    public Response<JsonObject> logout(String token) {
        // Leaves the setCompany key as it is; only the server session is closed by this call.
        return ApiClient.execute(service.logout(token));
    }

    /** Registers the device's push (FCM) token for the session. */
    public Response<JsonObject> registerPushToken(String token, String pushToken) {
        JsonObject body = new JsonObject();
        body.addProperty("push_token", pushToken);
        // platform is always android; only pushToken varies, e.g.
        // {"push_token":T,"platform":"android"}.
        body.addProperty("platform", "android");
        return ApiClient.execute(service.registerPushToken(token, body));
    }

    // Companies, cities and company data

    /**
     * ProviderConfig: data {title, tm_keys:[TaxiCompany with geo_objects], options}.
     */
    public Response<JsonObject> getProviderConfig() {
        // Takes no token and no company argument; only the interceptor can add tm_key to this
        // request.
        return ApiClient.execute(service.getProviderConfig());
    }

    /** Company options: data {timestamp, options:{use_prior_orders, ...}}. */
    public Response<JsonObject> getCompanyOptions(String tmKey) {
        // A null tmKey falls back to the setCompany key through the interceptor; an explicit value
        // asks about another company without changing the stored one.
        return ApiClient.execute(service.getCompanyOptions(tmKey));
    }

    /**
     * Company info: data {timestamp, phone, call_number, privacy_policy (HTML),
     * privacy_version, tariffs_url, tariffs (text)}.
     */
    public Response<JsonObject> getCompanyInfo(String tmKey) {
        return ApiClient.execute(service.getCompanyInfo(tmKey));
    }

    /** Order cancel reasons: data.cancel_reasons [{id, comment}]. */
    public Response<JsonObject> getCancelReasons(String tmKey) {
        return ApiClient.execute(service.getCancelReasons(tmKey));
    }

    // Client

    /**
     * Profile: data {client_id, name, phone, email, has_password, language, referral_code}; also
     * the start-up session check: 100 unknown or expired token, 131 app not allowed, 132 blocked,
     * 133 black list.
     */
    public Response<JsonObject> getClientInfo(String token) {
        return ApiClient.execute(service.getClientInfo(token));
    }

    /** Profile change: body {name?, email?}. */
    public Response<JsonObject> updateClientInfo(String token, JsonObject body) {
        return ApiClient.execute(service.updateClientInfo(token, body));
    }

    /**
     * The client's accounts (client types) in the company with balances and limits:
     * data.client_types [{id, name, type, balance, bonus_balance, cashless_balance, ...}].
     */
    public Response<JsonObject> getClientTypes(String token, String tmKey) {
        return ApiClient.execute(service.getClientTypes(token, tmKey));
    }

    // Crews

    /**
     * Free crews near a point, nearest first: data.crews [{crew_id, code, crew_group_id, lat, lon,
     * distance, rating, favourite_kind, status, car_mark, ..., photo_url, track:[{lat, lon,
     * time}]}]. crewGroupId 0 means any group; radius in metres, 0 = any; limit 0 = all.
     */
    public Response<JsonObject> getCrewsNearby(String token, String tmKey, double lat, double lon,
                                               int crewGroupId, int radius, int limit) {
        // lat and lon are written in Java's decimal form of the doubles, e.g. 55.75 as lat=55.75;
        // the three ints are always sent, so 0 is how a caller asks for no filter.
        return ApiClient.execute(service.getCrewsNearby(token, tmKey, lat, lon, crewGroupId, radius, limit));
    }

    /**
     * Recent track of one crew: data.track [{lat, lon, time}], points after lastDate
     * (yyyyMMddHHmmss, may be null).
     */
    public Response<JsonObject> getCrewTrack(String token, long crewId, String lastDate) {
        // crewId fills the {crew_id} path segment; a null lastDate leaves last_date out of the
        // query.
        return ApiClient.execute(service.getCrewTrack(token, crewId, lastDate));
    }

    /**
     * The driver's photo of a crew: data {photo: Base64 PNG, "" when none}; width/height 0 = the
     * original size.
     */
    public Response<JsonObject> getDriverPhoto(String token, long crewId, int width, int height) {
        return ApiClient.execute(service.getDriverPhoto(token, crewId, width, height));
    }

    /**
     * Road events in the company's area: data.road_events [{id, type (accident|road_works|
     * traffic_jam|other), lat, lon, text, create_time_iso8601}].
     */
    public Response<JsonObject> getRoadEvents(String token, String tmKey) {
        return ApiClient.execute(service.getRoadEvents(token, tmKey));
    }

    /**
     * Reports a road event: body {type (accident|road_works|traffic_jam|other), lat, lon, text}.
     * data.road_event {id, type, lat, lon, text, create_time_iso8601}, listed by getRoadEvents
     * from then on.
     */
    public Response<JsonObject> createRoadEvent(String token, String tmKey, JsonObject body) {
        return ApiClient.execute(service.createRoadEvent(token, tmKey, body));
    }

    // News, discounts, referral

    /** data.news [{id, title, text, read, link, category_id, date_iso8601}] newer than afterId. */
    public Response<JsonObject> getNews(String token, String tmKey, long afterId) {
        // afterId is a primitive long and is always sent, so there is no way to omit it from this
        // request.
        return ApiClient.execute(service.getNews(token, tmKey, afterId));
    }

    /** Body {ids:[...]}. */
    public Response<JsonObject> markNewsRead(String token, JsonObject body) {
        // Unlike getNews, this takes no company argument, so any tm_key on it comes only from the
        // interceptor.
        return ApiClient.execute(service.markNewsRead(token, body));
    }

    /** data.discounts [{id, kind (discount|guide), title, text, image_url, link, viewed}]. */
    public Response<JsonObject> getDiscounts(String token, String tmKey) {
        return ApiClient.execute(service.getDiscounts(token, tmKey));
    }

    /** Body {ids:[...]}. */
    public Response<JsonObject> markDiscountsViewed(String token, JsonObject body) {
        return ApiClient.execute(service.markDiscountsViewed(token, body));
    }

    /**
     * Referral programme: data {enabled, code, share_text, referrer_bonus, referral_bonus,
     * used_code, state (none|active|completed), high_tariff, card:{card_number, card_brand}?}.
     */
    public Response<JsonObject> getReferralInfo(String token, String tmKey) {
        return ApiClient.execute(service.getReferralInfo(token, tmKey));
    }

    /**
     * Enters a friend's code. data as getReferralInfo. Codes: 140 unknown code, 141 own code or
     * a code already used, 142 the code belongs to another company.
     */
    public Response<JsonObject> activateReferralCode(String token, String tmKey, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        // The code is wrapped here as {"code":...}; the company comes from tmKey or, when that is
        // null, from the interceptor.
        return ApiClient.execute(service.activateReferralCode(token, tmKey, body));
    }

    // Bank cards and card payments

    /** data.cards [{id, number, brand, payment_system, authorized}]. */
    public Response<JsonObject> getBankCards(String token) {
        return ApiClient.execute(service.getBankCards(token));
    }

    /**
     * Binds a card; body CardRequest {owner_id, owner_type, taxi_id, card_number, card_holder,
     * card_expiry, card_cvv, email, phone}. data {card:{id, number, brand, payment_system,
     * authorized}, paymentType ("web_form"), formUrl} (CardRequest's Java names).
     */
    public Response<JsonObject> bindCard(String token, JsonObject body) {
        return ApiClient.execute(service.bindCard(token, body));
    }

    /** Code 150: no such card. */
    public Response<JsonObject> deleteCard(String token, String cardId) {
        JsonObject body = new JsonObject();
        body.addProperty("card_id", cardId);
        // cardId is sent as the string card_id, so it keeps whatever form the caller gives, e.g.
        // "42" stays "42".
        return ApiClient.execute(service.deleteCard(token, body));
    }

    /**
     * Pays an order by a bound card: body {order_id, card_id, amount}.
     * data CardPayment under its Java field names {paymentId, status, amount, commission, cardId,
     * orderId, created, finished, paymentSystem, redirectUrl (amount|web_form), description,
     * currency, webFormUrl}.
     */
    public Response<JsonObject> payWithCard(String token, JsonObject body) {
        return ApiClient.execute(service.payWithCard(token, body));
    }

    /** data CardPayment. Code 151: no such payment. */
    public Response<JsonObject> getCardPayment(String token, String paymentId) {
        // paymentId fills the {payment_id} path segment and is URL-encoded by Retrofit.
        return ApiClient.execute(service.getCardPayment(token, paymentId));
    }

    /** Confirms a card payment (3-DS style) with a code or the held amount: data CardPayment. */
    public Response<JsonObject> confirmCardPayment(String token, String paymentId, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("payment_id", paymentId);
        body.addProperty("code", code);
        // Both fields are always added; a null code becomes a JSON null under its key rather than
        // being left out of the object.
        return ApiClient.execute(service.confirmCardPayment(token, body));
    }

    /** Cancels a bundle: body {order_bundle_id}. Code 160: no such bundle. */
    public Response<JsonObject> cancelOrderBundle(String sessionToken, String tmKey, JsonObject body) {
        // The company is explicit, with the interceptor's key used when it is null, as in the
        // other bundle calls.
        return ApiClient.execute(service.cancelOrderBundle(sessionToken, tmKey, body));
    }

    /**
     * Shared by requestCode, authorize and register so their bodies carry the same four keys;
     * Gson's addProperty stores a null String as a JSON null, so missing values still appear as
     * keys. Example: requestCode("P", "N") builds phone P, name N, and code and password both
     * null.
     */
    private static JsonObject phoneBody(String phone, String name, String code, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("name", name);
        body.addProperty("code", code);
        body.addProperty("password", password);
        return body;
    }

    /** Retrofit interface of the backend. */
    interface Service {

        /**
         * Header name shared by every token parameter below; Retrofit leaves the header off when
         * the token is null.
         */
        String AUTH = "Authorization";

        @GET("time")
        Call<JsonObject> getServerTime();

        @GET("crew_groups")
        Call<JsonObject> getCrewGroups();

        @GET("crew_props")
        Call<JsonObject> getCrewProperties();

        @POST("client/options")
        Call<JsonObject> sendOptions(@Header(AUTH) String token, @Body JsonObject body);

        @POST("orders/cost")
        Call<JsonObject> calculateCost(@Header(AUTH) String token, @Body JsonObject body);

        @POST("orders/preliminary_cost")
        Call<JsonObject> calculatePreliminaryCost(@Header(AUTH) String token, @Body JsonObject body);

        @POST("orders/create")
        Call<JsonObject> createOrder(@Header(AUTH) String token, @Query("guid") String guid,
                                     @Body JsonObject body);

        @POST("orders/set_crew")
        Call<JsonObject> setCrew(@Header(AUTH) String token, @Body JsonObject body);

        /**
         * {order_id} must be filled, since Retrofit rejects a null path value when it builds the
         * request.
         */
        @GET("orders/{order_id}")
        Call<JsonObject> getOrder(@Header(AUTH) String token, @Path("order_id") String orderId,
                                  @Query("from_history") boolean fromHistory,
                                  @Query("last_date") String lastDate);

        @GET("orders")
        Call<JsonObject> getOrders(@Header(AUTH) String token, @Query("only_one") boolean onlyOne,
                                   @Query("ids") String ids, @Query(TM_KEY) String tmKey);

        @POST("orders/update")
        Call<JsonObject> updateOrder(@Header(AUTH) String token, @Body JsonObject body);

        @POST("orders/cancel")
        Call<JsonObject> cancelOrder(@Header(AUTH) String token, @Body JsonObject body);

        @POST("orders/notify_driver")
        Call<JsonObject> notifyDriver(@Header(AUTH) String token, @Body JsonObject body);

        @POST("orders/connect_driver")
        Call<JsonObject> connectWithDriver(@Header(AUTH) String token, @Body JsonObject body);

        @GET("orders/{order_id}/route")
        Call<JsonObject> getOrderRoute(@Path("order_id") long orderId, @Header(AUTH) String token,
                                       @Query("lang") String language);

        @POST("orders/rating")
        Call<JsonObject> postRating(@Header(AUTH) String token, @Body JsonObject body);

        @POST("orders/sums")
        Call<JsonObject> updateOrderSums(@Header(AUTH) String token, @Body JsonObject body);

        @GET("chat/messages")
        Call<JsonObject> getChatMessages(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                         @Query("order_id") long orderId, @Query("limit") Integer limit,
                                         @Query("after_id") Long afterId, @Query("before_id") Long beforeId,
                                         @Query("mark_read") boolean markRead);

        @POST("chat/send")
        Call<JsonObject> sendChatMessage(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                         @Body JsonObject body);

        @POST("chat/read")
        Call<JsonObject> markChatMessageRead(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                             @Body JsonObject body);

        @GET("history")
        Call<JsonObject> getOrdersHistory(@Header(AUTH) String token, @Query("hidden") boolean hidden,
                                          @Query("last_modified") String lastModified,
                                          @Query("complete_state") int completeState);

        @POST("history/delete")
        Call<JsonObject> deleteOrderFromHistory(@Header(AUTH) String token, @Body JsonObject body);

        @GET("bundles/types")
        Call<JsonObject> getOrderBundleTypes(@Header(AUTH) String token, @Query(TM_KEY) String tmKey);

        @POST("bundles/check")
        Call<JsonObject> checkOrderBundle(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                          @Body JsonObject body);

        @POST("bundles/check_bundle")
        Call<JsonObject> checkBundle(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                     @Body JsonObject body);

        @GET("bundles")
        Call<JsonObject> getOrderBundleList(@Header(AUTH) String token, @Query(TM_KEY) String tmKey);

        /**
         * limit is the first parameter here, unlike the other bundle calls; the public wrapper
         * keeps that same order.
         */
        @GET("bundles/history")
        Call<JsonObject> getOrderBundles(@Query("limit") int limit, @Header(AUTH) String token,
                                         @Query(TM_KEY) String tmKey);

        @GET("bundles/{bundle_id}/orders")
        Call<JsonObject> getBundleOrders(@Path("bundle_id") long bundleId, @Header(AUTH) String token,
                                         @Query(TM_KEY) String tmKey);

        /**
         * The sign-in endpoints take no Authorization parameter; the JSON body is all they send.
         */
        @POST("auth/request_code")
        Call<JsonObject> requestCode(@Body JsonObject body);

        @POST("auth/authorize")
        Call<JsonObject> authorize(@Body JsonObject body);

        @POST("auth/register")
        Call<JsonObject> register(@Body JsonObject body);

        @POST("auth/password")
        Call<JsonObject> setPassword(@Header(AUTH) String token, @Body JsonObject body);

        @POST("auth/password_setup")
        Call<JsonObject> requestPasswordSetup(@Header(AUTH) String token);

        @POST("auth/privacy")
        Call<JsonObject> acceptPrivacyPolicy(@Header(AUTH) String token, @Body JsonObject body);

        @POST("auth/logout")
        Call<JsonObject> logout(@Header(AUTH) String token);

        @POST("client/push_token")
        Call<JsonObject> registerPushToken(@Header(AUTH) String token, @Body JsonObject body);

        @GET("config")
        Call<JsonObject> getProviderConfig();

        @GET("company/options")
        Call<JsonObject> getCompanyOptions(@Query(TM_KEY) String tmKey);

        @GET("company/info")
        Call<JsonObject> getCompanyInfo(@Query(TM_KEY) String tmKey);

        @GET("company/cancel_reasons")
        Call<JsonObject> getCancelReasons(@Query(TM_KEY) String tmKey);

        @GET("client")
        Call<JsonObject> getClientInfo(@Header(AUTH) String token);

        @POST("client")
        Call<JsonObject> updateClientInfo(@Header(AUTH) String token, @Body JsonObject body);

        @GET("client/types")
        Call<JsonObject> getClientTypes(@Header(AUTH) String token, @Query(TM_KEY) String tmKey);

        /**
         * The query names differ from the Java names: crewGroupId goes out as crew_group_id, and
         * radius and limit keep theirs.
         */
        @GET("crews/nearby")
        Call<JsonObject> getCrewsNearby(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                        @Query("lat") double lat, @Query("lon") double lon,
                                        @Query("crew_group_id") int crewGroupId, @Query("radius") int radius,
                                        @Query("limit") int limit);

        @GET("crews/{crew_id}/track")
        Call<JsonObject> getCrewTrack(@Header(AUTH) String token, @Path("crew_id") long crewId,
                                      @Query("last_date") String lastDate);

        @GET("crews/{crew_id}/driver_photo")
        Call<JsonObject> getDriverPhoto(@Header(AUTH) String token, @Path("crew_id") long crewId,
                                        @Query("width") int width, @Query("height") int height);

        @GET("road_events")
        Call<JsonObject> getRoadEvents(@Header(AUTH) String token, @Query(TM_KEY) String tmKey);

        @POST("road_events/create")
        Call<JsonObject> createRoadEvent(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                         @Body JsonObject body);

        @GET("news")
        Call<JsonObject> getNews(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                 @Query("after_id") long afterId);

        @POST("news/read")
        Call<JsonObject> markNewsRead(@Header(AUTH) String token, @Body JsonObject body);

        @GET("discounts")
        Call<JsonObject> getDiscounts(@Header(AUTH) String token, @Query(TM_KEY) String tmKey);

        @POST("discounts/viewed")
        Call<JsonObject> markDiscountsViewed(@Header(AUTH) String token, @Body JsonObject body);

        @GET("referral")
        Call<JsonObject> getReferralInfo(@Header(AUTH) String token, @Query(TM_KEY) String tmKey);

        @POST("referral/activate")
        Call<JsonObject> activateReferralCode(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                              @Body JsonObject body);

        @GET("cards")
        Call<JsonObject> getBankCards(@Header(AUTH) String token);

        @POST("cards/bind")
        Call<JsonObject> bindCard(@Header(AUTH) String token, @Body JsonObject body);

        @POST("cards/delete")
        Call<JsonObject> deleteCard(@Header(AUTH) String token, @Body JsonObject body);

        @POST("cards/pay")
        Call<JsonObject> payWithCard(@Header(AUTH) String token, @Body JsonObject body);

        /**
         * The payment id is a String path value, so a null id is rejected by Retrofit when it
         * builds the request.
         */
        @GET("cards/payments/{payment_id}")
        Call<JsonObject> getCardPayment(@Header(AUTH) String token, @Path("payment_id") String paymentId);

        @POST("cards/payments/confirm")
        Call<JsonObject> confirmCardPayment(@Header(AUTH) String token, @Body JsonObject body);

        /**
         * Like the other bundle calls it takes the company explicitly, so a null tmKey leaves
         * tm_key to the interceptor.
         */
        @POST("bundles/cancel")
        Call<JsonObject> cancelOrderBundle(@Header(AUTH) String token, @Query(TM_KEY) String tmKey,
                                           @Body JsonObject body);
    }
}
