/*
 * Reads the referral link state and decides whether a referral order may proceed, showing a
 * warning dialog when it may not. transferReferralOrders then moves the addresses and crew type
 * carried by the referral into the order and crew type providers.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.provider.referral.models.ReferralState;
import ru.zenrenix.taxophone.view.activities.AuthActivity;

@SuppressLint("Registered")
public class ReferralLinkActivity extends AppCompatActivity {
    /**
     * Returns false when the app was not opened from a link or when a warning is shown. Returns
     * true for REF_OKAY and for any state not listed.
     */
    protected boolean checkReferralLink() {
        ReferralProvider rp = ReferralProvider.getInstance();
        String ecode = rp.getState();

        String warningText = null;
        switch (ecode) {
            case "REF_NOT_OPENED_FROM_LINK":
                // not a referral link
                return false;
            case "REF_OKAY":
                // everything is okay
                return true;
            case "REF_ALREADY_USED":
                warningText = getString(R.string.activity_referral_link_warning_already_used, rp.getAlreadyUsedInfo());
                break;
            case "REF_WRONG_VTM":
                warningText = rp.getWrongVtmMessage(this);
                break;
            case "REF_NOT_AUTH":
                warningText = getString(R.string.activity_referral_link_warning_need_auth);
                break;
            default:
                return true;
        }

        showReferralWarning(warningText);
        return false;
    }

    /**
     * Each address is moved only if it has coordinates and is then cleared from the referral
     * state, so a second call does not apply it again.
     */
    protected void transferReferralOrders() {
        // передаем сформированные заказы из состояния в модель
        ReferralProvider rp = ReferralProvider.getInstance();
        ReferralState rs = rp.getReferralState();

        AddressBeforeCreating abc = rs.getOrderAddresses();
        if (abc != null && abc.hasCoordinates()) {
            OrderProvider.getInstance().setPreliminaryAddress(abc);
            // The departure address also becomes the preliminary address; the extra address goes
            // to position 1.
            OrderProvider.getInstance().setDepartureAddress(abc);
            rs.setOrderAddresses(null);
        }

        abc = rs.getExtraAddresses();
        if (abc != null && abc.hasCoordinates()) {
            OrderProvider.getInstance().putAddressBeforeCreating(1, abc);
            rs.setExtraAddresses(null);
        }

        // The crew type is copied on every call, without a check.
        CrewTypesProvider.getInstance().setSelectedCrewType(rs.getCrewType());
    }

    protected void showReferralWarning(String warningText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(warningText)
                .setPositiveButton(R.string.app_ok, (dialog, id) -> {
                    dialog.dismiss();
                });

        // The sign-in button is chosen by comparing the message with the need-auth string, so it
        // appears for the REF_NOT_AUTH warning and starts a new sign-in.
        if (warningText.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            builder.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn, (dialog, id) -> {
                dialog.dismiss();
                AuthActivity.startNewAuth(this);
            });
        }

        builder.create().show();
    }
}
