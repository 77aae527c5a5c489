/*
 * Keeps the client's session and profile in PreferenceStorage, and the short-lived sign-in state
 * (code by call, code wait time, rejection flags) in volatile fields of the single instance.
 * Sign-in goes requestCode, then authorize with the code, or straight to register when codes are
 * off. Both authorize and register end in openSession, which stores the token and profile;
 * onAuthorized then registers the push token. checkSession checks a stored token at start-up and
 * ends the session if the server rejects it. Every server answer is read as code, descr and data
 * through the helpers at the end, and only code 0 means success.
 */
package ru.zenrenix.taxophone.provider.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.exceptions.AuthException;
import ru.zenrenix.taxophone.provider.auth.mask.PhoneMaskConstants;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushTokenStorage;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

/**
 * The client's session: sign-in by phone (with a confirmation code, or the simplified sign-in
 * without one), the session token every API call carries, and the signed-in profile. The sign-in
 * settings come from the company options (PreferenceStore).
 */
public class AuthProvider {

    private static final String KEY_TOKEN = "AuthToken";
    private static final String KEY_CLIENT_ID = "AuthClientId";
    private static final String KEY_USER_NAME = "AuthUserName";
    private static final String KEY_USER_PHONE = "AuthUserPhone";
    private static final String KEY_SAVED_NAME = "AuthSavedName";
    private static final String KEY_SAVED_PHONE = "AuthSavedPhone";
    private static final String KEY_REGISTERED = "AuthRegistered";
    private static final String KEY_PASSWORD_REQUIRED = "AuthPasswordRequired";
    private static final String KEY_PRIVACY_VERSION = "AuthPrivacyAcceptedVersion";
    private static final String KEY_INFO_DIALOG_SHOWN = "AuthInfoDialogShown";

    // Company options that shape the sign-in form
    private static final String OPTION_PHONE_MASK = "phone_mask";
    private static final String OPTION_SMS_AUTH = "use_sms_auth";
    private static final String OPTION_LOGIN_ONLY = "auth_login_only";
    private static final String OPTION_EMAIL_OPTIONAL = "auth_email_optional";

    /** Server code: the session token is unknown or expired. */
    private static final int CODE_NOT_SIGNED_IN = 100;
    /** Server code: the confirmation code has expired (or was never requested). */
    private static final int CODE_CODE_EXPIRED = 102;

    private static AuthProvider instance;

    /**
     * Taken from the data of a successful requestCode answer; false until the first such answer
     * arrives.
     */
    private volatile boolean codeByCall;
    /** Time (System.currentTimeMillis) from which a new code may be requested. */
    private volatile long nextCodeRequestTime;
    /**
     * Set by checkSession on a CODE_NOT_SIGNED_IN answer; cleared by openSession and onAuthorized.
     */
    private volatile boolean unauthorizedAccess;
    /**
     * Worked out in openSession by comparing the answer's client_id with the stored one before
     * that stored id is overwritten.
     */
    private volatile boolean sameClient;
    private volatile boolean clientTypeChanged;
    private volatile boolean startedAfterLogout;

    /**
     * The whole method is synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized AuthProvider getInstance() {
        if (instance == null) {
            instance = new AuthProvider();
        }
        return instance;
    }

    // region Session

    /**
     * The session token sent with every authorised request; null when nobody is signed in.
     */
    public String getAuthToken() {
        String token = PreferenceStorage.getString(KEY_TOKEN);
        // An empty stored string counts as no token, so isAuthorized treats it as signed out.
        return TextUtils.isEmpty(token) ? null : token;
    }

    public boolean isAuthorized() {
        return getAuthToken() != null;
    }

    /**
     * Server id of the last signed-in client. It is kept when the session ends, so the next
     * sign-in can tell whether the same client came back (isSameClient).
     */
    public String getClientId() {
        String clientId = PreferenceStorage.getString(KEY_CLIENT_ID);
        return TextUtils.isEmpty(clientId) ? null : clientId;
    }

    /**
     * True once this device has signed in (or the server reported the phone as known), even after
     * the session has ended.
     */
    public boolean isRegistered() {
        // The stored flag is only ever set to true in this class and never cleared, so it outlives
        // endSession.
        return isAuthorized() || PreferenceStorage.getBoolean(KEY_REGISTERED, false);
    }

    /**
     * Signed in, with a name and phone, and with an e-mail when the company requires one.
     */
    public boolean isProfileComplete() {
        if (!isAuthorized() || TextUtils.isEmpty(getUserName()) || TextUtils.isEmpty(getUserPhone())) {
            return false;
        }
        // When the e-mail is required (isPasswordRequired), an empty saved e-mail in
        // ClientTypeManager makes the profile incomplete; otherwise a name and phone are enough.
        return !isPasswordRequired() || !TextUtils.isEmpty(ClientTypeManager.getInstance().getSavedEmail());
    }

    /**
     * True after the server rejected the stored session (it was signed in elsewhere or expired)
     * and until the next successful sign-in.
     */
    public boolean isUnauthorizedAccess() {
        return unauthorizedAccess;
    }

    /**
     * Whether the client of the last sign-in is the one who was signed in before it.
     */
    public boolean isSameClient() {
        return sameClient;
    }

    /**
     * The user's acceptance of the company's current privacy policy version is stored.
     */
    public boolean isPrivacyAccepted() {
        return isAuthorized()
                && PreferenceStorage.getLong(KEY_PRIVACY_VERSION) >= TaxiCompanyProvider.getInstance().getPrivacyVersion();
    }

    // endregion

    // region Sign-in settings

    /**
     * The phone has to be confirmed with a code. Otherwise the simplified sign-in is used.
     */
    public boolean isSmsAuthEnabled() {
        return PreferenceStore.getInstance().getBoolean(OPTION_SMS_AUTH);
    }

    /**
     * Sign-in without a confirmation code (the opposite of isSmsAuthEnabled).
     */
    public boolean isSimplifiedAuth() {
        return !isSmsAuthEnabled();
    }

    /**
     * The last code was (or will be) dictated by a phone call rather than sent by SMS.
     */
    public boolean isCodeByCall() {
        return codeByCall;
    }

    /**
     * The form asks only for name and phone, without the e-mail field.
     */
    public boolean isLoginOnly() {
        return PreferenceStore.getInstance().getBoolean(OPTION_LOGIN_ONLY);
    }

    public boolean isEmailOptional() {
        return PreferenceStore.getInstance().getBoolean(OPTION_EMAIL_OPTIONAL);
    }

    /**
     * The e-mail field of the form (kept as "password" by AuthActivity) must be filled in.
     */
    public boolean isPasswordRequired() {
        // True only when both options are off, meaning the e-mail is asked for and is not
        // optional.
        return !isLoginOnly() && !isEmailOptional();
    }

    /**
     * The server asked the signed-in client to set a password (authorize's password_required).
     */
    public boolean isPasswordSetupRequired() {
        // Requires a session, so a flag left over from an ended session reads as false.
        return isAuthorized() && PreferenceStorage.getBoolean(KEY_PASSWORD_REQUIRED, false);
    }

    // endregion

    // region Profile

    /**
     * Name of the signed-in client; null when nobody is signed in.
     */
    public String getUserName() {
        return isAuthorized() ? emptyToNull(PreferenceStorage.getString(KEY_USER_NAME)) : null;
    }

    /**
     * Phone of the signed-in client; null when nobody is signed in.
     */
    public String getUserPhone() {
        return isAuthorized() ? emptyToNull(PreferenceStorage.getString(KEY_USER_PHONE)) : null;
    }

    /**
     * Name last entered for a code request or sign-in, kept to fill in the form again.
     */
    public String getSavedName() {
        return emptyToNull(PreferenceStorage.getString(KEY_SAVED_NAME));
    }

    /**
     * Phone last entered for a code request or sign-in, kept to fill in the form again.
     */
    public String getSavedPhone() {
        return emptyToNull(PreferenceStorage.getString(KEY_SAVED_PHONE));
    }

    /**
     * The company's phone mask, with PhoneMaskConstants.SERVER_DIGIT_PLACEHOLDER for each digit;
     * null when the company has none.
     */
    public String getPhoneMask() {
        return emptyToNull(PreferenceStore.getInstance().getString(OPTION_PHONE_MASK));
    }

    /**
     * The fixed start of the mask, e.g. "+7" for "+7 (###) ###-##-##"; "" without a mask.
     */
    public String getPhonePrefix() {
        String mask = getPhoneMask();
        if (mask == null) {
            return "";
        }
        // Everything before the first digit placeholder is the prefix; a mask with no placeholders
        // is taken whole.
        int digitIndex = mask.indexOf(PhoneMaskConstants.SERVER_DIGIT_PLACEHOLDER);
        String head = digitIndex >= 0 ? mask.substring(0, digitIndex) : mask;
        // Trailing characters other than digits and '+' are cut, so "+7 (" becomes "+7"; trim then
        // removes the outer spaces.
        return head.replaceAll("[^0-9+]+$", "").trim();
    }

    /**
     * Time left before a new code may be requested, as "mm:ss" ("00:00" when allowed now).
     */
    public String getRemainingTime() {
        long left = Math.max(0L, nextCodeRequestTime - System.currentTimeMillis());
        // Rounded up to whole seconds, so 1 ms left still shows "00:01". For example, 61500 ms
        // gives 62 s, shown as "01:02".
        long seconds = (left + 999L) / 1000L;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // endregion

    // region Checks and phone formatting

    /**
     * The number has as many digits as the company's mask (with or without the prefix digits);
     * without a mask, 10 to 15 digits.
     */
    public boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        // Only digits count, so spaces, brackets and dashes in the input are ignored.
        String digits = phone.replaceAll("\\D", "");
        int national = countPlaceholders(getPhoneMask());
        if (national == 0) {
            return digits.length() >= 10 && digits.length() <= 15;
        }
        String prefixDigits = getPhonePrefix().replaceAll("\\D", "");
        // Mask "+7 (###) ###-##-##" has 10 placeholders and prefix digit "7", so numbers with 10
        // or 11 digits pass.
        return digits.length() == national || digits.length() == national + prefixDigits.length();
    }

    /**
     * Checks the form's e-mail field (AuthActivity keeps it as "password"): empty is allowed only
     * when the e-mail is not required, anything else must be an e-mail address.
     */
    public boolean isPasswordValid(String value) {
        if (TextUtils.isEmpty(value)) {
            return !isPasswordRequired();
        }
        return Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
    }

    /**
     * Letters, digits, '-' and '_', 3 to 32 of them.
     */
    public boolean isPromoCodeValid(String promoCode) {
        // The value is trimmed first. \p{L} and \p{N} accept letters and digits of any script, so
        // Cyrillic passes as well as Latin, while two characters or a space inside fail.
        return promoCode != null && promoCode.trim().matches("[\\p{L}\\p{N}_-]{3,32}");
    }

    /**
     * The digits of the number without the company prefix, e.g. "+7 999 123-45-67" gives
     * "9991234567" for the mask "+7 (###) ###-##-##".
     */
    public String normalizePhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        String prefixDigits = getPhonePrefix().replaceAll("\\D", "");
        int national = countPlaceholders(getPhoneMask());
        // The prefix is removed only when the number is longer than the mask's digit count. So
        // "79991234567" (11 digits) gives "9991234567", while a 10-digit number that happens to
        // start with 7 keeps that 7.
        if (!prefixDigits.isEmpty() && digits.startsWith(prefixDigits)
                && (national == 0 || digits.length() > national)) {
            digits = digits.substring(prefixDigits.length());
        }
        return digits;
    }

    /**
     * Writes the number in the company's mask, e.g. "+79991234567" gives "+7 (999) 123-45-67".
     * Returned unchanged when there is no mask or the digits do not fill it.
     */
    public String formatPhone(String phone) {
        String mask = getPhoneMask();
        if (mask == null || phone == null) {
            return phone;
        }
        String digits = normalizePhone(phone);
        // normalizePhone has already removed the prefix digits, so "+79991234567" and "9991234567"
        // both give 10 digits for a 10-placeholder mask.
        if (digits.length() != countPlaceholders(mask)) {
            return phone;
        }
        StringBuilder formatted = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length(); i++) {
            // Walks the mask once: each placeholder takes the next digit in order, and every other
            // character is copied as is. next never runs past the digits, because their count was
            // checked against the placeholders above.
            String symbol = mask.substring(i, i + 1);
            if (symbol.equals(PhoneMaskConstants.SERVER_DIGIT_PLACEHOLDER)) {
                formatted.append(digits.charAt(next++));
            } else {
                formatted.append(symbol);
            }
        }
        return formatted.toString();
    }

    private static int countPlaceholders(String mask) {
        if (mask == null) {
            return 0;
        }
        int count = 0;
        // Counts occurrences from left to right. A null mask gives 0, which the callers read as
        // having no mask.
        int index = mask.indexOf(PhoneMaskConstants.SERVER_DIGIT_PLACEHOLDER);
        while (index >= 0) {
            count++;
            index = mask.indexOf(PhoneMaskConstants.SERVER_DIGIT_PLACEHOLDER, index + 1);
        }
        return count;
    }

    // endregion

    // region Sign-in flow

    /**
     * Asks the server to send a confirmation code. Emits true when it was sent and false when the
     * server could not be reached or refused to send it. Errors: AuthTooFrequentException (wait
     * getRemainingTime()), and the access gates AuthUnknownUserException, AuthBlockedException,
     * AuthBlackListException.
     */
    public Single<Boolean> requestCode(final String name, final String phone) {
        // fromCallable runs the request on whatever scheduler the subscriber chooses, and an
        // AuthException thrown inside becomes the Single's error.
        return Single.fromCallable(() -> sendCodeRequest(name, phone));
    }

    private boolean sendCodeRequest(String name, String phone) throws AuthException {
        JsonObject body = bodyOf(ZenreNixApi.getInstance().requestCode(phone, name));
        // No response or no body means false rather than an error.
        if (body == null) {
            return false;
        }
        int code = codeOf(body);
        JsonObject data = dataOf(body);
        if (code == 0) {
            // On success, the delivery mode and the wait time are stored for the screens, and the
            // entered name and phone are saved so the form can be filled in again.
            codeByCall = booleanOf(data, "code_by_call");
            holdCodeRequests(data);
            PreferenceStorage.putString(KEY_SAVED_NAME, name);
            PreferenceStorage.putString(KEY_SAVED_PHONE, phone);
            // registered can only set the flag; a false answer leaves an earlier true in place.
            if (booleanOf(data, "registered")) {
                PreferenceStorage.putBoolean(KEY_REGISTERED, true);
            }
            return true;
        }
        if (code == AuthException.CODE_TOO_FREQUENT) {
            // A refused request still updates the wait time, so getRemainingTime shows how long
            // until the next attempt.
            holdCodeRequests(data);
            throw new AuthException.AuthTooFrequentException(descrOf(body));
        }
        // forAccessCode returns an exception only for the access-gate codes; any other nonzero
        // code falls through to false.
        AuthException gate = AuthException.forAccessCode(code, descrOf(body));
        if (gate != null) {
            throw gate;
        }
        return false;
    }

    private void holdCodeRequests(JsonObject data) {
        JsonElement seconds = data.get("remaining_seconds");
        // A missing or non-primitive remaining_seconds means no wait. A value of 60 sets the next
        // allowed request one minute from now.
        long wait = seconds != null && seconds.isJsonPrimitive() ? seconds.getAsLong() : 0L;
        nextCodeRequestTime = System.currentTimeMillis() + wait * 1000L;
    }

    /**
     * Signs in with the confirmation code. email is the form's e-mail field (AuthActivity's
     * "password"); with emailGiven it is saved to the client's profile. Emits true when signed in
     * and false when the server could not be reached. A refusal is an AuthException whose message
     * is the text to show (R.string.activity_end_auth_error_102 for an expired code), or one of
     * the access gates.
     */
    public Single<Boolean> authorize(final String phone, final String name, final String code,
                                     final String email, final boolean emailGiven) {
        // The request itself runs inside the callable, so it also happens on the subscriber's
        // thread.
        return Single.fromCallable(() -> openSession(
                ZenreNixApi.getInstance().authorize(phone, name, code, null), name, phone, email, emailGiven));
    }

    /**
     * The simplified sign-in without a code; answers like authorize. The server refuses it for a
     * phone that has to be confirmed, and AuthActivity then requests a code.
     */
    public Single<Boolean> register(final String phone, final String name, final String email,
                                    final boolean emailGiven) {
        return Single.fromCallable(() -> openSession(
                ZenreNixApi.getInstance().register(phone, name, null), name, phone, email, emailGiven));
    }

    private boolean openSession(Response<JsonObject> response, String name, String phone,
                                String email, boolean emailGiven) throws AuthException {
        JsonObject body = bodyOf(response);
        if (body == null) {
            return false;
        }
        int code = codeOf(body);
        // Refusals are checked in this order: access gates first, then the expired code with its
        // fixed text, then the server's descr, or a generic text when descr is empty.
        if (code != 0) {
            AuthException gate = AuthException.forAccessCode(code, descrOf(body));
            if (gate != null) {
                throw gate;
            }
            Context context = TaxophoneApplication.getAppContext();
            if (code == CODE_CODE_EXPIRED) {
                throw new AuthException(context.getString(R.string.activity_end_auth_error_102));
            }
            String descr = descrOf(body);
            throw new AuthException(TextUtils.isEmpty(descr) ? context.getString(R.string.activity_end_auth_error) : descr);
        }

        JsonObject data = dataOf(body);
        String token = textOf(data, "token");
        // A success answer without a token does not sign in, and the stored session stays as it
        // was.
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        String clientId = textOf(data, "client_id");
        String previousClientId = getClientId();
        // Compared before KEY_CLIENT_ID is overwritten below; with no previous id, the client does
        // not count as the same one.
        sameClient = previousClientId != null && previousClientId.equals(clientId);

        String userName = textOf(data, "name");
        String userPhone = textOf(data, "phone");
        PreferenceStorage.putString(KEY_TOKEN, token);
        PreferenceStorage.putString(KEY_CLIENT_ID, clientId);
        // The server's name and phone win; the entered values are used only when the answer leaves
        // them out.
        PreferenceStorage.putString(KEY_USER_NAME, TextUtils.isEmpty(userName) ? name : userName);
        PreferenceStorage.putString(KEY_USER_PHONE, TextUtils.isEmpty(userPhone) ? phone : userPhone);
        PreferenceStorage.putString(KEY_SAVED_NAME, name);
        PreferenceStorage.putString(KEY_SAVED_PHONE, phone);
        PreferenceStorage.putBoolean(KEY_REGISTERED, true);
        PreferenceStorage.putBoolean(KEY_PASSWORD_REQUIRED, booleanOf(data, "password_required"));
        JsonElement privacyVersion = data.get("privacy_accepted_version");
        // Only a present, primitive version is stored; otherwise the earlier accepted version
        // stays.
        if (privacyVersion != null && privacyVersion.isJsonPrimitive()) {
            PreferenceStorage.putLong(KEY_PRIVACY_VERSION, privacyVersion.getAsLong());
        }
        unauthorizedAccess = false;

        // With emailGiven, the entered e-mail is saved and sent to the server; otherwise the
        // server's e-mail, possibly null, replaces the saved one.
        if (emailGiven) {
            saveEmail(token, email);
        } else {
            ClientTypeManager.getInstance().setSavedEmail(textOf(data, "email"));
        }
        return true;
    }

    /**
     * The e-mail goes to the client's profile on the server; a failure there only gets logged,
     * the sign-in stands.
     */
    private void saveEmail(String token, String email) {
        // A null e-mail is saved and sent as "". The local copy is set before the request, so it
        // stays even when the server refuses it.
        String value = email != null ? email.trim() : "";
        ClientTypeManager.getInstance().setSavedEmail(value);
        JsonObject profile = new JsonObject();
        profile.addProperty("email", value);
        // This request blocks the calling thread, which is the one running the sign-in Single.
        JsonObject body = bodyOf(ZenreNixApi.getInstance().updateClientInfo(token, profile));
        if (body == null || codeOf(body) != 0) {
            Logger.getInstance().logError(AuthProvider.class, "e-mail not saved to the profile");
        }
    }

    /**
     * Checks the stored session with the server (start-up). A rejected token ends the session
     * locally and sets isUnauthorizedAccess. The access gates are thrown as AuthException
     * subtypes, no answer as IOException.
     */
    public void checkSession() throws AuthException, IOException {
        String token = getAuthToken();
        if (token == null) {
            // With no stored token there is nothing to check, and no error is raised.
            return;
        }
        JsonObject body = bodyOf(ZenreNixApi.getInstance().getClientInfo(token));
        if (body == null) {
            throw new IOException("client info: no answer");
        }
        int code = codeOf(body);
        // Only CODE_NOT_SIGNED_IN ends the session here; other refusals keep the token and come
        // out as exceptions.
        if (code == CODE_NOT_SIGNED_IN) {
            endSession();
            unauthorizedAccess = true;
            return;
        }
        AuthException gate = AuthException.forAccessCode(code, descrOf(body));
        if (gate != null) {
            throw gate;
        }
        if (code != 0) {
            // Any other nonzero code is reported as an IOException, the same as no answer at all.
            throw new IOException("client info: code " + code);
        }
        JsonObject data = dataOf(body);
        String userName = textOf(data, "name");
        // Empty fields in the answer keep the stored values. The e-mail is replaced whenever its
        // key is present, even when the value is JSON null.
        if (!TextUtils.isEmpty(userName)) {
            PreferenceStorage.putString(KEY_USER_NAME, userName);
        }
        String userPhone = textOf(data, "phone");
        if (!TextUtils.isEmpty(userPhone)) {
            PreferenceStorage.putString(KEY_USER_PHONE, userPhone);
        }
        if (data.has("email")) {
            ClientTypeManager.getInstance().setSavedEmail(textOf(data, "email"));
        }
    }

    /**
     * Forgets the session and the signed-in profile; the client id stays for isSameClient.
     */
    private void endSession() {
        // The client id, the registration flag, the saved form values, and the privacy and
        // password flags all stay stored.
        PreferenceStorage.remove(KEY_TOKEN);
        PreferenceStorage.remove(KEY_USER_NAME);
        PreferenceStorage.remove(KEY_USER_PHONE);
    }

    /**
     * Called once the screens have taken the new session: registers the device's push token for
     * it.
     */
    public void onAuthorized() {
        // Cleared here as well as in openSession, so the flag also ends once the screens take a
        // session.
        unauthorizedAccess = false;
        final String token = getAuthToken();
        final String pushToken = PushTokenStorage.getToken();
        // With no session or no push token yet, there is nothing to register.
        if (token == null || TextUtils.isEmpty(pushToken)) {
            return;
        }
        // Runs on the io scheduler without waiting for the result; a failure is only logged.
        Completable.fromAction(() -> ZenreNixApi.getInstance().registerPushToken(token, pushToken))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, Logger.getInstance()::logException);
    }

    /**
     * Asks the server to send the client a password by SMS.
     */
    public void requestPasswordSetup() {
        final String token = getAuthToken();
        if (token == null) {
            return;
        }
        Completable.fromAction(() -> ZenreNixApi.getInstance().requestPasswordSetup(token))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> PreferenceStorage.putBoolean(KEY_PASSWORD_REQUIRED, false),
                        Logger.getInstance()::logException);
    }

    /**
     * Stores the acceptance of the company's current privacy policy version and reports it to the
     * server.
     */
    public void acceptPrivacyPolicy() {
        final int version = TaxiCompanyProvider.getInstance().getPrivacyVersion();
        // Stored locally before the server call and whatever its outcome, so isPrivacyAccepted
        // turns true at once, even without a token or when the report fails.
        PreferenceStorage.putLong(KEY_PRIVACY_VERSION, version);
        final String token = getAuthToken();
        if (token == null) {
            return;
        }
        Completable.fromAction(() -> ZenreNixApi.getInstance().acceptPrivacyPolicy(token, version))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, Logger.getInstance()::logException);
    }

    /**
     * Remembers that the information dialog has been shown on this device.
     */
    public void onInfoDialogShown() {
        PreferenceStorage.putBoolean(KEY_INFO_DIALOG_SHOWN, true);
    }

    /**
     * Set when the user switches the client type (balance screen or main menu list).
     */
    public void setClientTypeChanged(boolean changed) {
        clientTypeChanged = changed;
    }

    /**
     * Whether the sign-in screen was opened right after a logout.
     */
    public void setStartedAfterLogout(boolean afterLogout) {
        startedAfterLogout = afterLogout;
    }

    // endregion

    // region Server answers

    private static JsonObject bodyOf(Response<JsonObject> response) {
        // A null response gives null; so does a Retrofit response without a body, which includes
        // unsuccessful replies.
        return response != null ? response.body() : null;
    }

    private static int codeOf(JsonObject body) {
        JsonElement code = body.get("code");
        // Gives -1 for a missing or non-primitive code; callers treat it as a failure, since only
        // 0 means success.
        return code != null && code.isJsonPrimitive() ? code.getAsInt() : -1;
    }

    private static JsonObject dataOf(JsonObject body) {
        JsonElement data = body.get("data");
        // Returns an empty object rather than null, so callers can read fields without null
        // checks.
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    private static String descrOf(JsonObject body) {
        return textOf(body, "descr");
    }

    private static String textOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only primitives are read: JSON null, arrays and objects give null, and numbers come back
        // as text.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static boolean booleanOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or non-primitive value gives false. Gson parses any non-boolean primitive as
        // text, so 1 or "yes" also give false.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    // endregion
}
