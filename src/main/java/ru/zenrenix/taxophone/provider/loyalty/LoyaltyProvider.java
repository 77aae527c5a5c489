/*
 * Caches the referral programme's flag and state from the server in two volatile fields; a
 * background fetch overwrites them and the getters read them. The singleton starts the first fetch
 * when it is created, and refreshReferral repeats it. Until a fetch finishes, the programme reads
 * as unavailable and in no state. Bonus use is not cached but read from PaymentProvider on each
 * call.
 */
package ru.zenrenix.taxophone.provider.loyalty;

import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;

/**
 * The client's standing in the company's loyalty programmes: the referral programme's state as
 * the server reports it ("none", "active" after a friend's code was entered, "completed" once the
 * bonus was earned) and whether bonuses are to be spent on the order.
 */
public class LoyaltyProvider {

    private static final String STATE_ACTIVE = "active";

    private static final String STATE_COMPLETED = "completed";

    private static LoyaltyProvider instance;

    private volatile boolean referralEnabled;

    private volatile String referralState;

    private LoyaltyProvider() {
    }

    public static LoyaltyProvider getInstance() {
        if (instance == null) {
            synchronized (LoyaltyProvider.class) {
                if (instance == null) {
                    instance = new LoyaltyProvider();
                    // Runs inside the lock but only schedules work on the io scheduler, so
                    // getInstance returns at once.
                    instance.refreshReferral();
                }
            }
        }
        return instance;
    }

    /**
     * The referral programme is on for the client.
     */
    public boolean isReferralAvailable() {
        return referralEnabled;
    }

    public boolean isReferralActive() {
        // Calling equals on the constant means a null state gives false instead of throwing.
        return STATE_ACTIVE.equals(referralState);
    }

    public boolean isReferralCompleted() {
        return STATE_COMPLETED.equals(referralState);
    }

    /**
     * Reloads the referral state in the background, e.g. after an order was created.
     */
    public void refreshReferral() {
        Completable.fromAction(this::fetchReferral)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, Logger.getInstance()::logException);
    }

    /**
     * The client chose to spend bonuses on the order, and has bonuses to spend.
     */
    public boolean isBonusEnabled() {
        PaymentProvider paymentProvider = PaymentProvider.getInstance();
        // Both must hold: a client who chose bonuses but has none available gets false.
        return paymentProvider.getOrderPayment().isUseBonus() && paymentProvider.isBonusesAvailable();
    }

    private void fetchReferral() throws IOException {
        String token = AuthProvider.getInstance().getAuthToken();
        // Without a token both fields are cleared and no request is sent, so a refresh after
        // logout hides the programme.
        if (token == null) {
            referralEnabled = false;
            referralState = null;
            return;
        }
        Response<JsonObject> response = ZenreNixApi.getInstance().getReferralInfo(token, ZenreNixApi.getCompany());
        JsonObject body = response != null ? response.body() : null;
        // On a failed answer the exception goes to refreshReferral's logger, and the previous flag
        // and state stay; a success without data keeps them too.
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("referral info is not available");
        }
        JsonObject data = body.getAsJsonObject("data");
        if (data == null) {
            return;
        }
        // Missing or null fields read as disabled and no state; a "state" of "active" makes
        // isReferralActive true.
        referralEnabled = data.has("enabled") && !data.get("enabled").isJsonNull() && data.get("enabled").getAsBoolean();
        referralState = data.has("state") && !data.get("state").isJsonNull() ? data.get("state").getAsString() : null;
    }
}
