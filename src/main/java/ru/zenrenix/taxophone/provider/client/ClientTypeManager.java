/*
 * Keeps the signed-in client's client types in memory and tracks the selected type and the current
 * override. fetchClientTypes queries the server with the auth token and city key, turns a non-zero
 * code into an AuthException gate or an IOException, and parses client_types with Gson, dropping
 * null entries. applyClientTypes then restores the stored selection id and matches the current
 * override against the new list. Every change of selection or current type goes to a behavior
 * subject through publish. The selected id and the e-mail live in PreferenceStorage, so they
 * outlast clear.
 */
package ru.zenrenix.taxophone.provider.client;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import retrofit2.Response;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.exceptions.AuthException;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.preferences.PreferenceStorage;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;

/**
 * The signed-in client's types (personal and company accounts) with their balances and limits.
 * The selected type is the one new orders are made for; an order of another type (a viewed or
 * repeated order) makes that type current until a type is selected again.
 */
public class ClientTypeManager {

    /**
     * PreferenceStorage keys; the selected id is written as a long and read back with an int cast.
     */
    private static final String KEY_SELECTED_ID = "SelectedClientTypeId";
    private static final String KEY_EMAIL = "ClientEmail";

    private static ClientTypeManager instance;

    /**
     * Replaced as a whole and never changed in place, so a reader that took the volatile reference
     * iterates a list nobody modifies.
     */
    private volatile List<ClientInfo> clientTypes = Collections.emptyList();

    private volatile ClientInfo selectedClientInfo;

    /** Overrides the selection while an order of another client type is in hand. */
    private volatile ClientInfo currentClientInfo;

    /**
     * Created without a default value: a subscriber gets nothing until the first publish with a
     * non-null type.
     */
    private final BehaviorSubject<ClientInfo> clientInfoStream = BehaviorSubject.create();

    public static synchronized ClientTypeManager getInstance() {
        if (instance == null) {
            instance = new ClientTypeManager();
        }
        return instance;
    }

    // region Loading

    /**
     * Loads the client types from the server. Emits the loaded list (empty when nobody is signed
     * in); errors: IOException, or an AuthException access gate.
     */
    public Single<List<ClientInfo>> loadClientTypes() {
        // fromCallable defers the request until subscription; the IOException or AuthException
        // becomes onError.
        return Single.fromCallable(this::fetchClientTypes);
    }

    /**
     * The synchronous form of loadClientTypes.
     */
    public List<ClientInfo> fetchClientTypes() throws IOException, AuthException {
        String token = AuthProvider.getInstance().getAuthToken();
        // With no token no request is made; the in-memory state is cleared and the now empty list
        // returned.
        if (token == null) {
            clear();
            return clientTypes;
        }
        Response<JsonObject> response = ZenreNixApi.getInstance().getClientTypes(token,
                CityProvider.getInstance().getCityVtmKey());
        // A missing response, body or code field is treated as no answer at all.
        JsonObject body = response != null ? response.body() : null;
        if (body == null || !body.has("code")) {
            throw new IOException("client types: no answer");
        }
        int code = body.get("code").getAsInt();
        if (code != 0) {
            // forAccessCode yields a gate for access codes and null otherwise; the server's descr
            // text is passed along when present.
            AuthException gate = AuthException.forAccessCode(code, body.has("descr") ? body.get("descr").getAsString() : null);
            if (gate != null) {
                throw gate;
            }
            throw new IOException("client types: code " + code);
        }
        JsonElement data = body.get("data");
        // A data field that is not an object, or a client_types field that is missing or not an
        // array, gives an empty list, which still replaces the old one rather than failing.
        JsonElement list = data != null && data.isJsonObject() ? data.getAsJsonObject().get("client_types") : null;
        List<ClientInfo> loaded = new ArrayList<>();
        if (list != null && list.isJsonArray()) {
            List<ClientInfo> parsed = new Gson().fromJson(list, new TypeToken<List<ClientInfo>>() { }.getType());
            // JSON null entries become null elements in Gson's list and are skipped, so
            // getClientInfo's loop never meets a null.
            for (ClientInfo info : parsed) {
                if (info != null) {
                    loaded.add(info);
                }
            }
        }
        applyClientTypes(loaded);
        return loaded;
    }

    /**
     * Keeps the stored selection when the new list still has it, else selects the first type.
     */
    private synchronized void applyClientTypes(List<ClientInfo> loaded) {
        // Wrapped so callers of getClientTypes cannot modify the list.
        clientTypes = Collections.unmodifiableList(loaded);
        // A stored id missing from the new list gives null and the first type is taken. For
        // example, with stored id 7 and loaded ids [3, 5], type 3 becomes selected; with an empty
        // list the selection becomes null.
        ClientInfo selected = getClientInfo((int) PreferenceStorage.getLong(KEY_SELECTED_ID));
        if (selected == null && !loaded.isEmpty()) {
            selected = loaded.get(0);
        }
        selectedClientInfo = selected;
        ClientInfo current = currentClientInfo;
        // The override survives only if its id is still in the list, and it is swapped for the
        // fresh instance carrying the new balances. Id 5 present again keeps the override; id 9
        // gone clears it, so the selection takes effect.
        currentClientInfo = current != null ? getClientInfo(current.getId()) : null;
        // Published after both fields are set so listeners see a consistent pair.
        publish();
    }

    /**
     * Reloads the client types in the background (after an order, or when an order of another
     * client shows up).
     */
    public void refreshClientInfo() {
        // Runs on the io scheduler and discards the list; the state changes through
        // applyClientTypes, and failures are only logged.
        loadClientTypes()
                .subscribeOn(Schedulers.io())
                .subscribe(types -> { }, Logger.getInstance()::logException);
    }

    /**
     * After the first order with a referral code: the client's types and referral state change on
     * the server, so both are reloaded in the background.
     */
    public void ensureClientConnection() {
        // The referral info loads only after the types load succeeded; toSingleDefault passes the
        // types through, and a failure in either step is only logged.
        loadClientTypes()
                .flatMap(types -> ReferralProvider.getInstance().loadReferralInfo().toSingleDefault(types))
                .subscribeOn(Schedulers.io())
                .subscribe(types -> { }, Logger.getInstance()::logException);
    }

    /**
     * Forgets the types and the selection in memory (another client or company); the stored
     * selection is kept for the next load of the same client.
     */
    public synchronized void clear() {
        // Nothing is published here, so the stream keeps its last value until the next load.
        clientTypes = Collections.emptyList();
        selectedClientInfo = null;
        currentClientInfo = null;
    }

    // endregion

    // region Client types

    /**
     * Never null; empty until loaded.
     */
    public List<ClientInfo> getClientTypes() {
        return clientTypes;
    }

    /**
     * Linear search by id over the current list; null when absent, which includes every id before
     * the first load.
     */
    public ClientInfo getClientInfo(int id) {
        for (ClientInfo info : clientTypes) {
            if (info.getId() == id) {
                return info;
            }
        }
        return null;
    }

    public boolean hasClient(int id) {
        return getClientInfo(id) != null;
    }

    /**
     * The client type in effect: the one set for the order in hand, else the selected one. Null
     * until the types are loaded.
     */
    public ClientInfo getCurrentClientInfo() {
        // The volatile field is read once into a local so the check and the return see the same
        // value.
        ClientInfo current = currentClientInfo;
        return current != null ? current : selectedClientInfo;
    }

    /**
     * Makes the type current for the order in hand, without changing the selection.
     */
    public void setCurrentClientInfo(ClientInfo clientInfo) {
        currentClientInfo = clientInfo;
        publish();
    }

    public ClientInfo getSelectedClientInfo() {
        return selectedClientInfo;
    }

    /**
     * Selects the type for new orders (stored for the next start); it becomes the current one.
     */
    public void setSelectedClientInfo(ClientInfo clientInfo) {
        // Null is ignored: the selection cannot be cleared through this setter.
        if (clientInfo == null) {
            return;
        }
        selectedClientInfo = clientInfo;
        // Dropping the override makes the new selection the current type at once.
        currentClientInfo = null;
        PreferenceStorage.putLong(KEY_SELECTED_ID, clientInfo.getId());
        publish();
    }

    /**
     * Emits the current client type on subscription and on every change. Others may push the
     * current one again to make listeners refresh.
     */
    public BehaviorSubject<ClientInfo> getClientInfoStream() {
        return clientInfoStream;
    }

    /**
     * Nothing is emitted while no type is known, so the stream never receives null.
     */
    private void publish() {
        ClientInfo info = getCurrentClientInfo();
        if (info != null) {
            clientInfoStream.onNext(info);
        }
    }

    /**
     * The kind of account, as shown in lists: "Personal" or "Company".
     */
    public String getTitle(ClientInfo clientInfo) {
        // A null info and INDIVIDUAL both get the personal title; only ENTITY gets the company
        // one.
        int title = clientInfo != null && clientInfo.getClientType() == ClientInfo.Type.ENTITY
                ? R.string.activity_balance_item_client_type_entity
                : R.string.activity_balance_item_client_type_individual;
        return TaxophoneApplication.getAppContext().getString(title);
    }

    /**
     * The client has more than one type to choose from.
     */
    public boolean isClientTypeSelectionAvailable() {
        // True only for two or more types; a single type leaves nothing to pick.
        return clientTypes.size() > 1;
    }

    /**
     * The client types have been loaded.
     */
    public boolean isClientTypeInfoAvailable() {
        return !clientTypes.isEmpty();
    }

    // endregion

    // region Profile

    /**
     * The client's e-mail (receipts are sent there); null when none is known.
     */
    public String getSavedEmail() {
        String email = PreferenceStorage.getString(KEY_EMAIL);
        // An empty stored string counts as no e-mail.
        return TextUtils.isEmpty(email) ? null : email;
    }

    public void setSavedEmail(String email) {
        PreferenceStorage.putString(KEY_EMAIL, email);
    }

    // endregion
}
