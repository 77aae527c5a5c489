/*
 * Shows the app's modal dialogs for every activity further down the hierarchy, and queues dialog
 * fragments until the activity resumes. Most show methods create the dialog, attach the caller's
 * listener, usually make it non-cancelable, and show it through showSafely with a fixed tag; two
 * of them use plain show instead. Fragments handed to addPendingFragment are added only in
 * onResume.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.view.dialog.ActivityStartErrorDialog;
import ru.zenrenix.taxophone.view.dialog.NetworkErrorDialog;
import ru.zenrenix.taxophone.view.dialog.CityOfferDialog;
import ru.zenrenix.taxophone.view.dialog.LocationCityOfferDialog;
import ru.zenrenix.taxophone.view.dialog.ClientNotRegisteredDialog;
import ru.zenrenix.taxophone.view.dialog.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.view.dialog.InfoDialog;

@SuppressLint("Registered")
public class DialogActivity extends OrderChecksActivity {

    /**
     * Queue of dialog fragments waiting for onResume; the first one added is shown first.
     */
    private ArrayList<androidx.fragment.app.DialogFragment> pendingFragments = new ArrayList<>();

    /**
     * Looks up the city that contains the location and asks the user about it only if one is
     * found. Accepting passes that city to onSelectionConfirmed, and declining calls
     * onCityOfferDeclined.
     */
    protected void offerCityFromLocation(Location location) {
        final GeoObject city = CityProvider.getInstance().findCityByLocation(location);

        if (city == null) {
            return;
        }

        LocationCityOfferDialog dialog = new LocationCityOfferDialog();
        dialog.setListener(new LocationCityOfferDialog.LocationCityOfferListener() {
            @Override
            public void onAccept() {
                DialogActivity.this.onSelectionConfirmed(city);
            }

            @Override
            public void onDecline() {
                DialogActivity.this.onCityOfferDeclined();
            }
        });

        dialog.setCityName(city.getName());

        // Not cancelable, so back presses and outside taps don't dismiss it; the user has to
        // accept or decline.
        dialog.setCancelable(false);

        // Uses the same tag as showCityOfferDialog.
        dialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    public void addPendingFragment(androidx.fragment.app.DialogFragment fragment) {
        pendingFragments.add(fragment);
    }

    public void showNetworkErrorDialog(NetworkErrorDialog.NetworkErrorListener listener) {
        NetworkErrorDialog dialog = new NetworkErrorDialog();

        dialog.setListener(listener);
        dialog.setCancelable(false);
        // The choose-another button appears when either a city or a company can still be chosen.
        dialog.setShowChooseAnotherButton(CityProvider.getInstance().isCitySelectionAvailable() || CityProvider.getInstance().isCompanySelectionAvailable());

        String callPhone = TaxiCompanyProvider.getInstance().getCallNumber();
        // TextUtils.isEmpty treats null and the empty string alike, so the call button is hidden
        // when there is no call number.
        dialog.setShowCallButton(!TextUtils.isEmpty(callPhone));

        dialog.showSafely(getSupportFragmentManager(), "NETWORK_ERROR_DIALOG_TAG", this);
    }

    protected void showCityOfferDialog(CityOfferDialog.CityOfferListener listener) {
        CityOfferDialog dialog = new CityOfferDialog();

        dialog.setListener(listener);
        dialog.setCancelable(false);

        dialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    protected void showDeprecatedVersionDialog(DeprecatedVersionDialog.DeprecatedVersionListener listener) {
        DeprecatedVersionDialog dialog = new DeprecatedVersionDialog();

        dialog.setListener(listener);
        dialog.setCancelable(false);

        dialog.showSafely(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG", this);
    }

    protected void showInfoDialog(InfoDialog.InfoListener listener) {
        InfoDialog infoDialog = new InfoDialog();

        infoDialog.setListener(listener);

        // Shown without a tag; AuthProvider is told the info dialog was shown right after the show
        // request.
        infoDialog.showSafely(getSupportFragmentManager(), null, this);
        AuthProvider.getInstance().onInfoDialogShown();
    }

    protected void showClientNotRegisteredDialog() {
        ClientNotRegisteredDialog dialog = new ClientNotRegisteredDialog();
        dialog.show(getSupportFragmentManager(), "CLIENT_NOT_REGISTERED_DIALOG_TAG");
    }

    protected void showMobileAppNotAllowedDialog() {
        ActivityStartErrorDialog dialog = new ActivityStartErrorDialog();
        dialog.show(getSupportFragmentManager(), "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Empties the queue in insertion order. Each entry is removed before it is committed, so
        // no fragment is added twice, and commitAllowingStateLoss keeps the commit from failing if
        // state was already saved.
        if (pendingFragments != null) {
            while (!pendingFragments.isEmpty()) {
                androidx.fragment.app.DialogFragment fragment = pendingFragments.remove(0);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(fragment, null)
                        .commitAllowingStateLoss();
            }
        }
    }
}
