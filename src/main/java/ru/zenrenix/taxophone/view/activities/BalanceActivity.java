/*
 * Shows the client's balance screen: a selectable list of client types plus bonus and cashless
 * sections read from PaymentProvider. onCreate binds the top bar and views, starts loading client
 * types on the io scheduler and applies the static mode. The result handler fills every section
 * once data arrives. Picking a list item changes the selected client type and redraws both
 * sections. The load subscription is kept in a CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressManager;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.adapters.RadioButtonAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.types.AddressListener;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;

public class BalanceActivity extends RestartAppActivity {

    /**
     * Static, so it is shared by all instances and set through setMode before start. It keeps its
     * value across launches until changed and is read only in applyMenuMode.
     */
    public static int mode;

    private RecyclerView clientTypesList;
    private RadioButtonAdapter clientTypesAdapter;

    private ProgressBar progressBar;
    private ScrollView scrollView;

    private TextView bonusTitleView;
    private TextView bonusValueView;
    private TextView bonusLeftView;
    private TextView bonusMaxView;
    private ImageView bonusIconView;

    private TextView cashlessTitleView;
    private TextView cashlessValueView;
    private TextView cashlessLeftView;
    private TextView cashlessAvailableView;
    private TextView cashlessMinLimitView;
    private TextView cashlessDefaultView;
    private ImageView cashlessIconView;

    private TopBarView topBar;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Views and the adapter are bound before loadBalance subscribes, since the result handler
     * writes to them.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        clearPreliminaryOrder();
        createDialogs();
        loadBalance();
        applyMenuMode();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BalanceActivity.class));
    }

    public static void setMode(int mode) {
        BalanceActivity.mode = mode;
    }


    /**
     * Selecting a row calls selectClientType with the row index, which indexes the manager's
     * client type list.
     */
    private void initClientTypes() {
        clientTypesList = findViewById(R.id.list_client_types);
        clientTypesAdapter = new RadioButtonAdapter(this);
        clientTypesAdapter.setOnItemSelectedListener(this::selectClientType);
        clientTypesList.setAdapter(clientTypesAdapter);
        clientTypesList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Configures the top bar, then calls resetFlags after topBar is assigned so its null check
     * passes and the title is set.
     */
    private void clearPreliminaryOrder() {
        topBar = findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setButtonsVisible(true, false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        resetFlags();
        topBar.setClickListener(this::onBackClick);
    }

    /**
     * Binds all balance views, then builds the client type list and its adapter.
     */
    private void createDialogs() {
        progressBar = findViewById(R.id.balance_progress);
        scrollView = findViewById(R.id.balance_scroll);

        bonusTitleView = findViewById(R.id.balance_bonus_title);
        bonusValueView = findViewById(R.id.balance_bonus_value);
        bonusLeftView = findViewById(R.id.balance_bonus_left);
        bonusMaxView = findViewById(R.id.balance_bonus_max);
        bonusIconView = findViewById(R.id.balance_bonus_icon);

        cashlessTitleView = findViewById(R.id.balance_cashless_title);
        cashlessValueView = findViewById(R.id.balance_cashless_value);
        cashlessLeftView = findViewById(R.id.balance_cashless_left);
        cashlessAvailableView = findViewById(R.id.balance_cashless_available);
        cashlessMinLimitView = findViewById(R.id.balance_cashless_min_limit);
        cashlessDefaultView = findViewById(R.id.balance_cashless_default);
        cashlessIconView = findViewById(R.id.balance_cashless_icon);

        initClientTypes();
    }


    private void applyMenuMode() {
        // Mode 1: opened while choosing payment options from the main menu
        if (mode == 1) {
            AddressManager addressManager = AddressManager.getInstance();
            addressManager.setActivityListener(MainActivity.ScreenMode.MENU_VIEW);
            addressManager.setAddressListener(AddressListener.SELECTING_PAYMENT_OPTIONS);
        }
    }


    private void onBackClick(View v){
        onBackPressed();
    }

    /**
     * An error is only logged, so the progress bar stays visible and the content stays hidden.
     */
    private void loadBalance() {
        io.reactivex.disposables.Disposable s = ClientTypeManager.getInstance().loadClientTypes().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onBalanceLoaded, BalanceActivity::logError);
        disposables.add(s);
    }

    /**
     * A null list toasts and leaves the screen. Any non-null list, even an empty one, shows the
     * content.
     */
    private void onBalanceLoaded(List<ClientInfo> clients) throws Exception {
        if (clients != null) {
            updateClientTypes();
            updateBonusSection();
            updateCashlessSection();
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            showFinishButton(clients);
        } else {
            Toast.makeText(this, R.string.activity_balance_error, Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    private static void logError(Throwable e) throws Exception {
        Logger.getInstance().logException(e);
    }

    /**
     * The finish button appears only with more than one client type. For example, one client type
     * hides it.
     */
    private void showFinishButton(List<ClientInfo> clients) {
        FooterButtonView buttonView = findViewById(R.id.balance_finish_button);
        if (clients != null && clients.size() > 1) {
            buttonView.setText(R.string.fragment_referral_code_checked_button);
            buttonView.setOnClickListener(this::onFinishClick);
            buttonView.setVisibility(View.VISIBLE);
        } else {
            buttonView.setVisibility(View.GONE);
        }
    }

    private void onFinishClick(View v) {
        finish();
    }

    /**
     * Visibility follows the manager's availability flag. Items are replaced only when it returns
     * a non-null list.
     */
    private void updateClientTypes() {
        if (ClientTypeManager.getInstance().isClientTypeSelectionAvailable()) {
            List<ClientInfo> clientTypes = ClientTypeManager.getInstance().getClientTypes();
            if (clientTypes != null) {
                clientTypesAdapter.setItems(clientTypes);
                clientTypesAdapter.notifyDataSetChanged();
            }
            clientTypesList.setVisibility(View.VISIBLE);
        } else {
            clientTypesList.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when balance is enabled globally and bonus is enabled. The early return keeps
     * hidden views from being filled.
     */
    private void updateBonusSection() {
        final boolean visible = PaymentProvider.isBalanceEnabled()
                && PaymentProvider.getInstance().isBonusEnabled();
        setBonusVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;

        bonusTitleView.setText(R.string.activity_balance_bonus_title);

        bonusValueView.setText(PaymentProvider.getInstance().getBonusBalance());

        // Each line's visibility and text are set independently. An empty value keeps the view's
        // previous text.
        bonusLeftView.setVisibility(PaymentProvider.getInstance().isBonusLeftVisible() ? View.VISIBLE : View.GONE);
        final String left = PaymentProvider.getInstance().getBonusLeft();
        if (!TextUtils.isEmpty(left)) {
            bonusLeftView.setText(getString(R.string.activity_balance_bonus_left, left));
        }

        bonusMaxView.setVisibility(PaymentProvider.getInstance().isBonusMaxVisible() ? View.VISIBLE : View.GONE);
        final String max = PaymentProvider.getInstance().getBonusMax();
        if (!TextUtils.isEmpty(max)) {
            bonusMaxView.setText(getString(R.string.activity_balance_bonus_max, max));
        }

        bonusIconView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_bonus));
    }

    private void updateCashlessSection() {
        final boolean visible = PaymentProvider.isBalanceEnabled()
                && PaymentProvider.getInstance().isCashlessEnabled();
        setCashlessVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;

        // With no selected client the title keeps its previous text.
        final ClientInfo client = ClientTypeManager.getInstance().getSelectedClientInfo();
        if (client != null) {
            cashlessTitleView.setText(client.getName());
        }

        cashlessValueView.setText(PaymentProvider.getInstance().getCashlessBalance());

        cashlessLeftView.setVisibility(PaymentProvider.getInstance().isCashlessLeftVisible() ? View.VISIBLE : View.GONE);
        final String left = PaymentProvider.getInstance().getCashlessLeft();
        if (!TextUtils.isEmpty(left)) {
            cashlessLeftView.setText(getString(R.string.activity_balance_cashless_left, left));
        }

        // Shown only when the left line is hidden. For example, if both visibility flags are true,
        // only the left line appears.
        cashlessAvailableView.setVisibility(PaymentProvider.getInstance().isCashlessAvailableVisible()
                && !PaymentProvider.getInstance().isCashlessLeftVisible() ? View.VISIBLE : View.GONE);
        final String available = PaymentProvider.getInstance().getCashlessLeft();
        if (!TextUtils.isEmpty(available)) {
            cashlessAvailableView.setText(getString(R.string.activity_balance_cashless_available, available));
        }

        cashlessMinLimitView.setVisibility(PaymentProvider.getInstance().isCashlessMinLimitVisible() ? View.VISIBLE : View.GONE);
        final String min = PaymentProvider.getInstance().getCashlessMinLimit();
        if (!TextUtils.isEmpty(min)) {
            cashlessMinLimitView.setText(getString(R.string.activity_balance_cashless_min_limit,min));
        }

        cashlessDefaultView.setText(R.string.activity_balance_cashless_default);
        // The default label appears only when payment is cashless only.
        cashlessDefaultView.setVisibility(PaymentProvider.getInstance().isCashlessOnly() ? View.VISIBLE : View.GONE);

        cashlessIconView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));
    }

    /**
     * Sets all five bonus views together. updateBonusSection then overrides the left and max lines
     * individually when the section is visible.
     */
    private void setBonusVisibility(int visibility) {
        bonusTitleView.setVisibility(visibility);
        bonusValueView.setVisibility(visibility);
        bonusLeftView.setVisibility(visibility);
        bonusMaxView.setVisibility(visibility);
        bonusIconView.setVisibility(visibility);
    }

    /**
     * Sets all seven cashless views together, before the per-line visibility in
     * updateCashlessSection.
     */
    private void setCashlessVisibility(int visibility) {
        cashlessTitleView.setVisibility(visibility);
        cashlessValueView.setVisibility(visibility);
        cashlessLeftView.setVisibility(visibility);
        cashlessAvailableView.setVisibility(visibility);
        cashlessMinLimitView.setVisibility(visibility);
        cashlessDefaultView.setVisibility(visibility);
        cashlessIconView.setVisibility(visibility);
    }

    /**
     * Marks the client type and crew types as changed even when the list is null, then stores the
     * chosen entry and redraws the adapter and both sections.
     */
    private void selectClientType(int newIndex) {
        AuthProvider.getInstance().setClientTypeChanged(true);
        List<ClientInfo> clients = ClientTypeManager.getInstance().getClientTypes();

        if (clients != null) {
            ClientTypeManager.getInstance().setSelectedClientInfo(clients.get(newIndex));
        }

        CrewTypesProvider.getInstance().setCrewTypesChanged(true);

        clientTypesAdapter.notifyDataSetChanged();
        updateBonusSection();
        updateCashlessSection();
    }

    /**
     * Sets the screen title and does nothing if the top bar is not bound yet.
     */
    private void resetFlags() {
        if (topBar != null){
            topBar.setTitle(getString(R.string.activity_balance_title));
            topBar.updateTitle();
        }
    }

}
