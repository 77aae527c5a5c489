/*
 * Singleton holding three independent sets of referral state in volatile fields. Server info is
 * set by applyInfo, a friend's code and token wait for the next order, and link data is set by
 * processIntent. Server calls run synchronously inside RxJava fromAction or fromCallable, so they
 * execute on whichever scheduler subscribes. Both server calls read the same {code, data} answer
 * shape through bodyOf, codeOf and dataOf, and code 0 means success. getState mixes the link with
 * the session, the city's company key and usedCode. Only the prompt flags are stored in
 * PreferenceStorage and survive restarts; everything else lives in memory.
 */
package ru.zenrenix.taxophone.provider.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.provider.referral.models.ReferralCard;
import ru.zenrenix.taxophone.provider.referral.models.ReferralState;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;

/**
 * Referral programme: the client's own code to share and its bonuses (the server's referral
 * info), a friend's code applied to the next order (from a referral link, a push or the code entry
 * screen), and the order a referral link may bring along.
 *
 * A referral link is any URI with a "code" query parameter; it may also carry "token", "tm_key"
 * (the company the code is for), "from", "from_lat", "from_lon", "to", "to_lat", "to_lon",
 * "crew_group", "card_number" and "card_brand".
 */
public class ReferralProvider {

    /**
     * These strings are what getState returns; callers compare against them.
     */
    public static final String STATE_NOT_OPENED_FROM_LINK = "REF_NOT_OPENED_FROM_LINK";
    public static final String STATE_OKAY = "REF_OKAY";
    public static final String STATE_ALREADY_USED = "REF_ALREADY_USED";
    public static final String STATE_WRONG_VTM = "REF_WRONG_VTM";
    public static final String STATE_NOT_AUTH = "REF_NOT_AUTH";

    /**
     * Keys in PreferenceStorage, so these values outlive the process.
     */
    private static final String KEY_DISMISSED = "ReferralDismissed";
    private static final String KEY_SHARE_TIME = "ReferralShareTime";

    /**
     * Created lazily in the synchronized getInstance.
     */
    private static ReferralProvider instance;

    // The client's referral info from the server
    private volatile boolean enabled;
    /**
     * Volatile makes each write visible across threads, but applyInfo sets the fields one by one.
     * A reader during an update can therefore see a mix of old and new values.
     */
    private volatile String code;
    private volatile String shareText;
    private volatile String referrerBonus;
    private volatile String referralBonus;
    private volatile String usedCode;
    private volatile boolean highTariff;
    private volatile ReferralCard card;

    // A friend's code to apply to the next order
    private volatile String referralCode;
    private volatile String referralToken;
    /**
     * Set only through setReferralCodeReceived; isReferralActive reads it.
     */
    private volatile boolean referralCodeReceived;

    // The referral link the app was opened with
    private volatile ReferralState linkState;
    /**
     * The link's tm_key, compared with the current city's company key in getState and used to look
     * up a name in getWrongVtmMessage.
     */
    private volatile String linkTmKey;

    public static synchronized ReferralProvider getInstance() {
        if (instance == null) {
            instance = new ReferralProvider();
        }
        return instance;
    }

    // region Server info

    /**
     * Loads the signed-in client's referral info (nothing to load without a session).
     */
    public Completable loadReferralInfo() {
        // fromAction defers the request until subscription, and an IOException reaches the
        // subscriber as onError.
        return Completable.fromAction(this::fetchReferralInfo);
    }

    /**
     * The synchronous form of loadReferralInfo.
     */
    public void fetchReferralInfo() throws IOException {
        String token = AuthProvider.getInstance().getAuthToken();
        // Without a session the info is cleared and the Completable completes normally rather than
        // failing.
        if (token == null) {
            reset();
            return;
        }
        // The current city's company key goes with the request, so the answer is for that company.
        JsonObject body = bodyOf(ZenreNixApi.getInstance().getReferralInfo(token,
                CityProvider.getInstance().getCityVtmKey()));
        if (body == null) {
            throw new IOException("referral info: no answer");
        }
        // Any non-zero code fails, including -1, which codeOf gives when "code" is missing or not
        // a primitive.
        if (codeOf(body) != 0) {
            throw new IOException("referral info: code " + codeOf(body));
        }
        // A missing or non-object "data" becomes an empty object. Flags then become false, texts
        // null, and bonuses whatever formatCost gives for 0.
        applyInfo(dataOf(body));
    }

    /**
     * Enters a friend's code. Emits true when the server accepted it and false when it refused it
     * (unknown code, the client's own or an already used one, a code of another company).
     */
    public Single<Boolean> checkReferralCode(final String friendCode) {
        // Refusals come out as false and only transport or empty-answer problems as errors, so
        // callers can tell "wrong code" from "no connection".
        return Single.fromCallable(() -> activateCode(friendCode));
    }

    private boolean activateCode(String friendCode) throws IOException {
        String token = AuthProvider.getInstance().getAuthToken();
        // No request is made without a session or with an empty code.
        if (token == null || TextUtils.isEmpty(friendCode)) {
            return false;
        }
        JsonObject body = bodyOf(ZenreNixApi.getInstance().activateReferralCode(token,
                CityProvider.getInstance().getCityVtmKey(), friendCode.trim()));
        if (body == null) {
            throw new IOException("referral code: no answer");
        }
        // A non-zero code is a refusal, not an error, and the stored info is left as it was.
        if (codeOf(body) != 0) {
            return false;
        }
        // Acceptance replaces all the info with the answer's data, which is how usedCode and the
        // bonuses update right away.
        applyInfo(dataOf(body));
        return true;
    }

    private void applyInfo(JsonObject data) {
        enabled = booleanOf(data, "enabled");
        code = textOf(data, "code");
        shareText = textOf(data, "share_text");
        // The bonus is read as text and parsed: "150" or 150 gives 150.0 before formatting, while
        // a missing or unparsable value gives 0.
        referrerBonus = PaymentProvider.getInstance().formatCost(doubleOf(textOf(data, "referrer_bonus")));
        referralBonus = PaymentProvider.getInstance().formatCost(doubleOf(textOf(data, "referral_bonus")));
        usedCode = textOf(data, "used_code");
        highTariff = booleanOf(data, "high_tariff");
        JsonElement cardData = data.get("card");
        // Gson maps "card" only when it is an object; any other type leaves no card, so hasCard is
        // false.
        card = cardData != null && cardData.isJsonObject() ? new Gson().fromJson(cardData, ReferralCard.class) : null;
    }

    /**
     * Forgets the client's referral info (a new sign-in loads it again). A referral link the app
     * was opened with is kept, so it can be used after signing in.
     */
    public void reset() {
        // The next-order code, token and link fields are not touched here.
        enabled = false;
        code = null;
        shareText = null;
        referrerBonus = null;
        referralBonus = null;
        usedCode = null;
        highTariff = false;
        card = null;
    }

    /**
     * The programme is on for the client and there is a code to share.
     */
    public boolean isReferralEnabled() {
        return enabled && !TextUtils.isEmpty(code);
    }

    /**
     * The client's own code, to share.
     */
    public String getCode() {
        return code;
    }

    /**
     * The text to share: the server's text, or the bare code when it sent none.
     */
    public String getShareText() {
        // Example: an empty share_text with code "AB12" shares "AB12".
        return !TextUtils.isEmpty(shareText) ? shareText : code;
    }

    /**
     * Bonus of the client who shares the code.
     */
    public String getReferrerBonus() {
        return referrerBonus;
    }

    /**
     * Bonus of the friend who uses the code.
     */
    public String getReferralBonus() {
        return referralBonus;
    }

    /**
     * The client has already used a friend's code.
     */
    public boolean isReferralCodeUsed() {
        return !TextUtils.isEmpty(usedCode);
    }

    /**
     * The friend's code the client has used.
     */
    public String getAlreadyUsedInfo() {
        return usedCode;
    }

    public boolean hasReferralHighTariff() {
        return highTariff;
    }

    public boolean hasCard() {
        return card != null;
    }

    public ReferralCard getCard() {
        return card;
    }

    // endregion

    // region Code for the next order

    /**
     * The friend's code sent with the next order.
     */
    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * The link's token sent with the next order.
     */
    public String getReferralToken() {
        return referralToken;
    }

    /**
     * A code came by push.
     */
    public void setReferralCodeReceived(boolean received) {
        referralCodeReceived = received;
    }

    // endregion

    // region Referral link

    /**
     * Takes a referral link from the intent the app was opened with; other intents change
     * nothing.
     */
    public void processIntent(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        // The opacity check must come first, because Android's getQueryParameter throws on opaque
        // URIs such as "mailto:" ones.
        if (uri == null || uri.isOpaque() || TextUtils.isEmpty(uri.getQueryParameter("code"))) {
            return;
        }
        // Each new link overwrites the previous code, token, company key and state; missing
        // optional parameters become null.
        referralCode = uri.getQueryParameter("code");
        referralToken = uri.getQueryParameter("token");
        linkTmKey = uri.getQueryParameter("tm_key");
        // A missing or non-numeric crew_group becomes 0.
        linkState = new ReferralState(
                uri.getQueryParameter("card_number"),
                uri.getQueryParameter("card_brand"),
                intOf(uri.getQueryParameter("crew_group")),
                addressOf(uri, "from"),
                addressOf(uri, "to"));
    }

    private static AddressBeforeCreating addressOf(Uri uri, String name) {
        String text = uri.getQueryParameter(name);
        // Missing or unparsable coordinates become 0.
        double latitude = doubleOf(uri.getQueryParameter(name + "_lat"));
        double longitude = doubleOf(uri.getQueryParameter(name + "_lon"));
        // The address is dropped only with no text and both coordinates exactly 0. A "from" text
        // with no coordinates still gives an address at 0,0.
        if (TextUtils.isEmpty(text) && latitude == 0 && longitude == 0) {
            return null;
        }
        AddressBeforeCreating address = new AddressBeforeCreating();
        address.setAddress(text);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setSource("referral");
        return address;
    }

    /**
     * The check result for the link: REF_NOT_OPENED_FROM_LINK without one, REF_NOT_AUTH while
     * nobody is signed in, REF_WRONG_VTM when the code is for another company, REF_ALREADY_USED
     * when the client has used another code before, else REF_OKAY.
     */
    public String getState() {
        // The first failing check wins: for example, a signed-out client with a link for another
        // company gets REF_NOT_AUTH.
        if (linkState == null) {
            return STATE_NOT_OPENED_FROM_LINK;
        }
        if (!AuthProvider.getInstance().isAuthorized()) {
            return STATE_NOT_AUTH;
        }
        String currentKey = CityProvider.getInstance().getCityVtmKey();
        // An empty tm_key matches any company.
        if (!TextUtils.isEmpty(linkTmKey) && !linkTmKey.equals(currentKey)) {
            return STATE_WRONG_VTM;
        }
        // isReferralCodeUsed runs first, so usedCode is non-null here. Case is ignored, so a used
        // "ab12" with the link code "AB12" still gives REF_OKAY. referralCode may have been
        // changed by setReferralCode since the link arrived.
        if (isReferralCodeUsed() && !usedCode.equalsIgnoreCase(referralCode)) {
            return STATE_ALREADY_USED;
        }
        return STATE_OKAY;
    }

    /**
     * Names the company the link's code is for.
     */
    public String getWrongVtmMessage(Context context) {
        // Starts from the raw tm_key, so it is shown when no company of the city matches. A
        // non-empty title is preferred over the company name.
        String companyName = linkTmKey;
        for (TaxiCompany company : CityProvider.getInstance().getCompanies()) {
            if (company.getTmKey().equals(linkTmKey)) {
                companyName = !TextUtils.isEmpty(company.getTitle()) ? company.getTitle() : company.getCompanyName();
                break;
            }
        }
        return context.getString(R.string.referral_wrong_vtm_message, companyName);
    }

    public boolean hasState() {
        return linkState != null;
    }

    /**
     * What the referral link brought along; null when the app was not opened from one.
     */
    public ReferralState getReferralState() {
        return linkState;
    }

    /**
     * A referral link or a pushed code is waiting to be used.
     */
    public boolean isReferralActive() {
        // Unlike hasState, this is also true for a code that came by push without a link.
        return linkState != null || referralCodeReceived;
    }

    /**
     * The referral link brings its own pickup point, so the start-up need not look for the
     * device's location.
     */
    public boolean isReferralHandled() {
        ReferralState state = linkState;
        // True only when the link's state yields an address and that address reports coordinates.
        AddressBeforeCreating pickup = state != null ? state.getOrderAddresses() : null;
        return pickup != null && pickup.hasCoordinates();
    }

    // endregion

    // region Rate prompt after sharing

    /**
     * The rate-the-app prompt shown around the referral offer has not been dismissed.
     */
    public boolean isReferralPending() {
        // Defaults to pending until dismissReferral, and stays dismissed across restarts.
        return !PreferenceStorage.getBoolean(KEY_DISMISSED, false);
    }

    public void dismissReferral() {
        PreferenceStorage.putBoolean(KEY_DISMISSED, true);
    }

    /**
     * When the client last opened the share dialog (epoch milliseconds).
     */
    public void setShareTime(long time) {
        PreferenceStorage.putLong(KEY_SHARE_TIME, time);
    }

    // endregion

    // region Helpers

    private static JsonObject bodyOf(Response<JsonObject> response) {
        // A null response or body gives null, which both callers treat as "no answer".
        return response != null ? response.body() : null;
    }

    private static int codeOf(JsonObject body) {
        JsonElement value = body.get("code");
        // -1 for a missing or non-primitive code, so it can never be mistaken for success.
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : -1;
    }

    private static JsonObject dataOf(JsonObject body) {
        JsonElement data = body.get("data");
        // A fresh empty object lets applyInfo read keys without null checks.
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static String textOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Numbers also come back as text (150 gives "150"). JSON null is not a primitive, so it
        // gives null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static boolean booleanOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Examples: true or "true" give true, while 1 gives false, because a non-boolean primitive
        // is parsed from its text.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static int intOf(String text) {
        try {
            // Example: null or "abc" gives 0, and "3" gives 3.
            return text != null ? Integer.parseInt(text) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double doubleOf(String text) {
        try {
            // Example: "55.75" gives 55.75, while null or "12a" gives 0.
            return text != null ? Double.parseDouble(text) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // endregion
}
