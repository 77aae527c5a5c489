/*
 * Combines a client-type switcher, a referral code field and the payment options list into one
 * menu panel, and forwards their callbacks to a PaymentOptionsListener. refresh updates the
 * referral field's visibility, refreshes the payment options and shows the switcher only when
 * ClientTypeManager allows a client type to be chosen. Choosing a client runs refresh before the
 * listener hears of it. destroy unsubscribes the switcher.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.types.PaymentOptionsViewState;
import ru.zenrenix.taxophone.view.view.types.ReferralViewState;

public class MenuSelectPaymentOptionsView extends DestroyableView implements PaymentOptionsListView.Listener,
        ClientTypeHorizontalListView.ClientTypeListener, ReferralEditTextView.Listener {

    private ClientTypeHorizontalListView clientTypeList;
    private ReferralEditTextView referralEdit;
    private PaymentOptionsListView paymentOptionsList;

    private PaymentOptionsListener listener;

    public MenuSelectPaymentOptionsView(Context context) {
        super(context);
        initViews();
    }

    public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Связываем нужные элементы
     */
    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_main_activity_menu_payment_options_view, this, true);
        clientTypeList = rootView.findViewById(R.id.client_type_button);
        // The switcher is made selectable and all three children are wired to this view when the
        // layout is inflated, so their callbacks arrive here from the start.
        clientTypeList.setSelectable(true);
        clientTypeList.setListener(this);

        referralEdit = rootView.findViewById(R.id.payment_options_referral_edit);
        referralEdit.setListener(this);
        referralEdit.setState(ReferralViewState.IN_MENU);

        paymentOptionsList = rootView.findViewById(R.id.payment_options_list);
        paymentOptionsList.setViewState(PaymentOptionsViewState.MAIN_SCREEN);
        paymentOptionsList.setListener(this);
    }

    /**
     * Показываем или скрываем переключатель клиентов
     */
    private void setClientTypeButtonVisibility(boolean visible) {
        clientTypeList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Обновляем реферальную строку, способы оплаты и переключатель клиентов
     */
    @Override
    public void refresh() {
        updateReferralVisibility();
        paymentOptionsList.refresh();
        // The switcher's visibility is decided again on every refresh, so a change in
        // ClientTypeManager shows up after the next refresh.
        setClientTypeButtonVisibility(ClientTypeManager.getInstance().isClientTypeSelectionAvailable());
    }

    @Override
    public void onPaymentOptionChanged() {
        if (listener != null) {
            listener.onPaymentOptionsChanged();
        }
    }

    @Override
    public void onPaymentOptionsLoaded() {
    }

    @Override
    public void onClientTypeRequested() {
        if (listener != null) {
            listener.onClientTypeChanged();
        }
    }

    @Override
    public void onReferralApplied() {
        if (listener != null) {
            listener.onPaymentOptionsChanged();
        }
    }

    @Override
    public void onClientChosen() {
        // The panel is refreshed first, so it already reflects the new client when
        // onMainScreenShown runs.
        refresh();
        if (listener != null) {
            listener.onMainScreenShown();
        }
    }

    @Override
    public void onTouchStarted() {
        // Touches on the referral field map to onReferralEdited at the start and onReferralDone at
        // the end.
        if (listener != null) {
            listener.onReferralEdited();
        }
    }

    @Override
    public void onTouchEnded() {
        if (listener != null) {
            listener.onReferralDone();
        }
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        // The null check allows destroy to run even when the switcher was never bound.
        if (clientTypeList != null) {
            clientTypeList.unsubscribe();
        }
    }

    public void updateReferralVisibility() {
        ClientInfo client = ClientTypeManager.getInstance().getCurrentClientInfo();
        boolean hasPhone = (client != null) && client.hasPhone();
        boolean clientInitiated = (client != null) && client.isInitiated();
        boolean hasReferralHighTariff = ReferralProvider.getInstance().hasReferralHighTariff();

        // The field is hidden only when there is no phone and either the client is not initiated
        // or a referral high tariff applies. Examples: a phone present always shows it; a null
        // client hides it; no phone with an initiated client and no high tariff shows it.
        if (!hasPhone && (!clientInitiated || hasReferralHighTariff)) {
            referralEdit.setVisibility(View.GONE);
        } else {
            // The field is refreshed before it is made visible, so it appears with current
            // content.
            referralEdit.refresh();
            referralEdit.setVisibility(View.VISIBLE);
        }
    }

    public void refreshPaymentOptions() {
        // Unlike refresh, which calls the list's refresh, this calls reloadOptions.
        paymentOptionsList.reloadOptions();
    }

    public interface PaymentOptionsListener {

        void onPaymentOptionsChanged();

        void onMainScreenShown();

        void onReferralEdited();

        void onReferralDone();

        void onClientTypeChanged();
    }
}
