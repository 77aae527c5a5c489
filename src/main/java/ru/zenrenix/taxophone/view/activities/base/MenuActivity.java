/*
 * Builds each screen inside a shared navigation drawer and keeps the drawer's items in line with
 * app state. A subclass calls initLayout with its own layout, which inflates the drawer shell,
 * puts the subclass layout in its content container, styles the logo button and wires the drawer.
 * updateMenuItems runs from onResume and each time the drawer finishes opening; it reads the city,
 * auth, client, referral, order and news providers to set each item's title, visibility and
 * enabled state. Item taps go to handleMenuItem, which opens the matching screen and closes the
 * drawer.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.client.ClientTypeManager;
import ru.zenrenix.taxophone.provider.client.models.ClientInfo;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.discounts.DiscountsProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.news.NewsManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.provider.city.CityProvider;
import ru.zenrenix.taxophone.provider.vtm.model.GeoObject;
import ru.zenrenix.taxophone.provider.vtm.model.TaxiCompany;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class MenuActivity extends LocaleActivity {

    /**
     * Says which host screen the menu belongs to. It is set through setMode and read by
     * updateMenuItems to decide which items are disabled; while no mode is set, the mode rules
     * change no item's enabled state.
     */
    public enum ScreenMode {
        MAIN_ACTIVITY, SELECT_CREW_ACTIVITY
    }

    protected DrawerLayout drawerLayout;
    protected ConstraintLayout taxiCompanyLogoLayout;
    /**
     * When false, taps on the company logo don't open the drawer.
     */
    protected boolean drawerOnLogoClick = true;

    /**
     * Taps left on the header logging button before logging is turned on. updateMenuItems sets it
     * back to 20, so the countdown restarts each time the drawer reopens or the screen resumes.
     */
    private int loggingClicksLeft = 20;

    private NavigationView navigationView;
    private TextView unreadNewsTextView;

    /**
     * Cached in setupHeader so that updateMenuItems can retitle them.
     */
    private MenuItem cityMenuItem;
    private MenuItem companyMenuItem;
    private MenuItem userMenuItem;

    private ScreenMode mode;
    /**
     * The last toast from the logging button, cancelled before a new one is shown so the counts
     * don't pile up.
     */
    private Toast toast;

    @SuppressLint("NonConstantResourceId")
    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_item_city:
                AnalyticsProvider.getInstance().trackCityClick();
                SelectCityActivity.startForInitialSelection(this);
                break;

            case R.id.nav_item_company:
                AnalyticsProvider.getInstance().trackCompanyClick();
                // When the city has a single company, the company's own screen opens instead of
                // the company selection list.
                if (CityProvider.getInstance().isSingleCompany()) {
                    TaxiCompanyActivity.start(this);
                } else {
                    SelectVtmActivity.startFromCurrent(this);
                }
                break;

            case R.id.nav_item_news:
                AnalyticsProvider.getInstance().trackNewsClick();
                NewsActivity.openList(this);
                break;

            case R.id.nav_item_user:
                AuthActivity.startNewAuth(this);
                break;

            case R.id.nav_item_balance:
                AnalyticsProvider.getInstance().trackBalanceClick();
                // The static BalanceActivity mode is set before start, because start receives only
                // the context.
                BalanceActivity.setMode(0);
                BalanceActivity.start(this);
                break;

            case R.id.nav_item_enter_code:
                AnalyticsProvider.getInstance().trackEnterCodeClick();
                ReferralCodeEnterActivity.start(this);
                break;

            case R.id.nav_item_my_code:
                AnalyticsProvider.getInstance().trackMyCodeClick();
                ReferralCodeSharingActivity.start(this);
                break;

            case R.id.nav_item_bundles_history:
                // Checked again at tap time, so the screen opens only if the current client info
                // still allows it.
                if (isBundlesHistoryAvailable()) {
                    BundlesHistoryActivity.start(this);
                }
                break;

            case R.id.nav_item_orders_history:
                AnalyticsProvider.getInstance().trackOrdersHistoryClick();
                OrdersHistoryActivity.start(this);
                break;

            case R.id.nav_item_guide:
                AnalyticsProvider.getInstance().trackGuideClick();
                GuidesActivity.start(this);
                break;

            case R.id.nav_item_about:
                AboutCompanyActivity.start(this);
                break;

            case R.id.nav_item_lang:
                AnalyticsProvider.getInstance().trackLangClick();
                SelectLangActivity.start(this);
                break;

            case R.id.nav_item_favorite_addresses:
                AnalyticsProvider.getInstance().trackFavoriteAddressesClick();
                FavoriteAddressActivity.start(this);
                break;

            case R.id.menu_item_tariffs:
                AnalyticsProvider.getInstance().trackTariffsClick();
                TariffsActivity.start(this);
                break;

            default:
                MainActivity.launch(this);
                break;
        }

        closeDrawers();
    }

    @SuppressLint("StringFormatInvalid")
    private void setupLoggingButton(View headerView) {
        // Wired only when the header icon resource exists (see setupHeader).
        ImageView imageView = headerView.findViewById(R.id.menu_logging_button);
        imageView.setOnClickListener(this::onLoggingButtonClick);

    }

    /**
     * Starting from 20: taps 1 to 10 show nothing, taps 11 to 20 show a toast counting from 10
     * down to 1, and tap 21, which finds the count at 0, shows the enabled message and turns
     * logging on.
     */
    private void onLoggingButtonClick(View view) {
        // Does nothing once the logger reports that logging is already on.
        if (Logger.getInstance().isLoggingEnabled()) {
            return;
        }

        if (toast != null) {
            toast.cancel();
        }

        if (loggingClicksLeft > 0 && loggingClicksLeft <= 10) {
            toast = Toast.makeText(this, getString(R.string.menu_activity_logging_enabling_clicks, loggingClicksLeft), Toast.LENGTH_SHORT);
            toast.show();
        } else if (loggingClicksLeft == 0) {
            toast = Toast.makeText(this, R.string.menu_activity_logging_enabled_msg, Toast.LENGTH_LONG);
            toast.show();

            Logger.getInstance().setLoggingEnabled(true);
        }

        loggingClicksLeft--;
    }

    private boolean onMenuItemSelected(MenuItem item) {
        handleMenuItem(item);
        return true;
    }

    private void setupContentLayout(int activityLayout) {
        // setup main menu
        setContentView(R.layout.activity_menu);

        // add activity content
        LinearLayout container = findViewById(R.id.content_container);

        // With a non-null root, inflate attaches the layout to the container and returns the
        // container itself. The lookups below therefore search the inflated subclass layout, which
        // must include the logo views.
        View activityLayoutView = getLayoutInflater().inflate(activityLayout, container);

        View clickableLogo = activityLayoutView.findViewById(R.id.taxi_company_logo_clickable);

        taxiCompanyLogoLayout = activityLayoutView.findViewById(R.id.taxi_company_logo);
        // getIdentifier returns 0 when the app has no drawable named icon_menu, and that selects
        // the tinted standard icon below.
        int drawableId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        ImageView logoImageView = activityLayoutView.findViewById(R.id.taxi_company_logo_image);
        // With a custom icon, the button background and image padding are cleared, and the icon
        // loads as a square of the extra-extra-large dimension with disk caching off.
        if (drawableId != 0) {
            clickableLogo.setBackgroundResource(0);

            int size = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);

            logoImageView.setPadding(0, 0, 0, 0);

            Glide.with(this)
                    .load(drawableId)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(size, size)
                    .into(logoImageView);
        } else {
            // Fallback: the standard menu icon tinted with the map buttons color and inset by the
            // smallest margin on every side.
            int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
            logoImageView.setPadding(padding, padding, padding, padding);
            logoImageView.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_menu_standard, R.color.map_buttons_color));
        }

        clickableLogo.setOnClickListener(this::onLogoClick);
    }

    private void onLogoClick(View v) {
        if (drawerOnLogoClick) {
            openDrawer();
        }
    }

    /**
     * drawerLayout and its listener are set up even when the layout has no navigation view.
     * Without one, header and item-listener setup are skipped and updateMenuItems returns early.
     */
    private void initNavigation() {
        drawerLayout = findViewById(R.id.drawer_layout);
        initDrawerListener();

        navigationView = findViewById(R.id.nav_view);

        if (navigationView == null) {
            return;
        }

        setupHeader();
        setupNavigationListener();
    }

    private void initDrawerListener() {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // do nothing
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Items are refreshed each time the drawer opens, and then subclasses get the
                // onDrawerOpened hook.
                updateMenuItems();
                MenuActivity.this.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                MenuActivity.this.onDrawerClosed();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // do nothing
            }
        });
    }

    private void setupHeader() {
        // The header icon loads as a circle-cropped bitmap only when an ic_launcher drawable
        // exists, and only in that case is the logging button wired.
        int drawableId = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());
        if (drawableId != 0) {
            View headerView = navigationView.getHeaderView(0);
            ImageView headerIcon = headerView.findViewById(R.id.menu_header_icon);

            Glide.with(this)
                    .asBitmap()
                    .load(drawableId)
                    .centerCrop()
                    .apply(new RequestOptions().circleCrop())
                    .into(headerIcon);

            setupLoggingButton(headerView);
        }

        // These cached items are always set when navigationView is non-null, because setupHeader
        // runs right after the view is found.
        Menu menu = navigationView.getMenu();
        cityMenuItem = menu.findItem(R.id.nav_item_city);
        companyMenuItem = menu.findItem(R.id.nav_item_company);
        userMenuItem = menu.findItem(R.id.nav_item_user);
    }

    private void updateMenuItems() {
        // Protects the cached menu items, which exist only if a navigation view was found.
        if (navigationView == null) {
            return;
        }

        boolean isNavigationAvailable = CityProvider.getInstance().isCitySelectionAvailable();
        boolean isAuthorized = AuthProvider.getInstance().isAuthorized();
        boolean isClientTypeInfoAvailable = ClientTypeManager.getInstance().isClientTypeInfoAvailable();
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();
        boolean isClientBonusTypeAllowed = clientInfo != null && clientInfo.isBonusTypeAllowed();
        boolean isClientCashlessTypeAllowed = clientInfo != null && clientInfo.isCashlessTypeAllowed();
        boolean isReferralCodeUsed = ReferralProvider.getInstance().isReferralCodeUsed();
        boolean isReferralEnabled = ReferralProvider.getInstance().isReferralEnabled();
        boolean isOrderInProgress = OrderProvider.getInstance().isOrderInProgress();

        Menu menu = navigationView.getMenu();

        // The user title is reset to the anonymous text here and set again further down from the
        // auth data.
        userMenuItem.setTitle(R.string.menu_top_item_user_anon);

        MenuItem langItem = menu.findItem(R.id.nav_item_lang);

        langItem.setTitle(R.string.menu_item_lang);
        // The language item is disabled while an order is in progress.
        langItem.setEnabled(!isOrderInProgress);

        MenuItem orderHistoryItem = menu.findItem(R.id.nav_item_orders_history);
        orderHistoryItem.setTitle(R.string.activity_orders_history_title_list_view);

        MenuItem bundlesHistoryItem = menu.findItem(R.id.nav_item_bundles_history);
        bundlesHistoryItem.setVisible(isBundlesHistoryAvailable());
        bundlesHistoryItem.setTitle(R.string.bundles_history_menu_title);

        MenuItem addressesHistoryItem = menu.findItem(R.id.nav_item_favorite_addresses);
        addressesHistoryItem.setTitle(R.string.menu_item_favorite_addresses);

        MenuItem orderHistoryItem2 = menu.findItem(R.id.nav_item_orders_history);
        orderHistoryItem2.setTitle(R.string.activity_orders_history_title_list_view);

        MenuItem priceListItem = menu.findItem(R.id.menu_item_tariffs);
        priceListItem.setTitle(R.string.menu_item_tariffs);
        TaxiCompany taxiCompany = CityProvider.getInstance().getCurrentCompany();
        // The tariffs item is shown only when the current company's tariffs URL is non-empty.
        priceListItem.setVisible(!TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getTariffsUrl(taxiCompany)));

        MenuItem cityItem = menu.findItem(R.id.nav_item_city);
        cityItem.setVisible(isNavigationAvailable);

        MenuItem newsItem = menu.findItem(R.id.nav_item_news);
        // The unread badge comes from the news item's action view. It is refreshed only for
        // authorized users, who are also the only ones who see the item.
        unreadNewsTextView = newsItem.getActionView().findViewById(R.id.unread_new_textview);
        if (isAuthorized) {
            updateNewsCounter();
        }
        newsItem.setVisible(isAuthorized);
        newsItem.setTitle(R.string.menu_item_news);

        MenuItem balanceItem = menu.findItem(R.id.nav_item_balance);
        balanceItem.setVisible(isBalanceVisible());
        balanceItem.setTitle(R.string.menu_item_balance);

        MenuItem enterCodeItem = menu.findItem(R.id.nav_item_enter_code);
        // Enter-code is shown for bonus clients, or for cashless clients who haven't used a
        // referral code yet. With no client info both flags are false, so the item is hidden.
        enterCodeItem.setVisible(isClientBonusTypeAllowed || (isClientCashlessTypeAllowed && !isReferralCodeUsed));
        enterCodeItem.setTitle(R.string.menu_bottom_item_enter_code);

        MenuItem myCodeItem = menu.findItem(R.id.nav_item_my_code);
        // My-code needs all three: the cashless type, available client type info, and referrals
        // turned on.
        myCodeItem.setVisible(isClientCashlessTypeAllowed && isClientTypeInfoAvailable && isReferralEnabled);
        myCodeItem.setTitle(R.string.menu_bottom_item_my_code);

        MenuItem guidesItem = menu.findItem(R.id.nav_item_guide);
        guidesItem.setTitle(R.string.menu_bottom_item_guide);
        guidesItem.setVisible(DiscountsProvider.getInstance().hasGuides());

        MenuItem aboutItem = menu.findItem(R.id.nav_item_about);
        aboutItem.setVisible(true);
        aboutItem.setTitle(R.string.activity_about_company_title);

        GeoObject city = CityProvider.getInstance().getCurrentCity();
        // The city and company titles are replaced only when a current value exists; otherwise the
        // previous title stays.
        if (city != null) {
            cityMenuItem.setTitle(city.getName());
        }

        TaxiCompany company = CityProvider.getInstance().getCurrentCompany();
        if (company != null) {
            companyMenuItem.setTitle(company.getCompanyName());
        }

        String authPhoneOrName = AuthProvider.getInstance().getUserName();
        String authPhone = AuthProvider.getInstance().getUserPhone();

        // Shows name and phone on two lines when the user is authorized and at least one of them
        // is non-empty; otherwise the anonymous title.
        if (isAuthorized && (!TextUtils.isEmpty(authPhoneOrName) || !TextUtils.isEmpty(authPhone))) {
            userMenuItem.setTitle(authPhoneOrName + "\n" + authPhone);
        } else {
            userMenuItem.setTitle(R.string.menu_top_item_user_anon);
        }

        loggingClicksLeft = 20;

        // On the crew selection screen, the user item is always disabled and enter-code is
        // disabled if it is shown. The company item, and the city item if visible, are disabled
        // only when OrderProvider doesn't allow changing company.
        if (mode == ScreenMode.SELECT_CREW_ACTIVITY) {
            userMenuItem.setEnabled(false);
            if (enterCodeItem.isVisible()) {
                enterCodeItem.setEnabled(false);
            }
            if (!OrderProvider.getInstance().canChangeCompany()) {
                companyMenuItem.setEnabled(false);
                if (cityItem.isVisible()) {
                    cityItem.setEnabled(false);
                }
            } else {
                companyMenuItem.setEnabled(true);
            }
        } else if (mode == ScreenMode.MAIN_ACTIVITY) {
            // On the main screen, an authorized user can use the user item only when there are no
            // current orders; an anonymous user always can.
            if (AuthProvider.getInstance().isAuthorized()) {
                userMenuItem.setEnabled(!OrderProvider.getInstance().hasCurrentOrders());
            } else {
                userMenuItem.setEnabled(true);
            }
        }

    }

    /**
     * Reads the unread count for the current city id. 0 hides the badge, 1 to 99 shows the number,
     * and 100 or more shows 99+, so 150 appears as 99+.
     */
    private void updateNewsCounter() {
        String cityId = CityProvider.getInstance().getCityId();

        long unreadNewsCount = NewsManager.getInstance().getUnreadCount(cityId);

        if (unreadNewsCount == 0) {
            unreadNewsTextView.setVisibility(View.GONE);
        } else if (unreadNewsCount > 0 && unreadNewsCount < 100) {
            unreadNewsTextView.setVisibility(View.VISIBLE);
            unreadNewsTextView.setText(String.valueOf(unreadNewsCount));
        } else if (unreadNewsCount >= 100) {
            unreadNewsTextView.setVisibility(View.VISIBLE);
            unreadNewsTextView.setText("99+");
        }
    }

    private void setupNavigationListener() {
        navigationView.setNavigationItemSelectedListener(this::onMenuItemSelected);
    }

    private void openDrawer() {
        // The hook runs here, before the drawer is asked to open, and the drawer listener calls it
        // again once opening completes.
        onDrawerOpened();
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    protected void onDrawerOpened() {
        // for override
    }

    protected void onDrawerClosed() {
        // for override
    }

    /**
     * False until client type info is available; after that, true only when the current client has
     * an account balance or a bonus balance.
     */
    private boolean isBalanceVisible() {
        if (!ClientTypeManager.getInstance().isClientTypeInfoAvailable()) {
            return false;
        }

        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

        return clientInfo != null && (clientInfo.hasAccountBalance() || clientInfo.hasBonusBalance());
    }

    protected void setMode(ScreenMode mode) {
        this.mode = mode;
    }

    protected boolean isBundlesHistoryAvailable() {
        ClientInfo clientInfo = ClientTypeManager.getInstance().getCurrentClientInfo();

        return clientInfo != null && clientInfo.isBundlesHistoryAvailable();
    }

    protected void closeDrawers() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Entry point for subclasses. The content is built first because initNavigation looks up the
     * drawer and navigation views in the layout that setupContentLayout sets.
     */
    protected void initLayout(int activityLayout) {
        setupContentLayout(activityLayout);
        initNavigation();
    }

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the drawer items each time the screen comes back to the foreground.
        updateMenuItems();
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
