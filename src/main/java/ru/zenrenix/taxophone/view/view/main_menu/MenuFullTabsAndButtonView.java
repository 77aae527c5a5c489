/*
 * Builds a row of tabs for the sections the order currently offers: requirements, payment and
 * pre-order time, each tagged with its DisplayingType. updateTabs asks OrderProvider and
 * PaymentProvider which sections exist; it runs at construction and again on refresh, and it keeps
 * the previously selected type. setSelectedTab lets the host bring the row in line with its pager.
 * The selectingFromCode flag is shared by these paths and the TabLayout listener, so only the
 * client's own taps reach FullTabsListener. Tabs are matched by their tag and never by position,
 * because the set of tabs changes from order to order.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;

/**
 * The tab row of a full-mode order above the pager: options, payment and pre-order time, each
 * only when the order has it. The host attaches the row in place of the crew groups, so it takes
 * their height.
 */
public class MenuFullTabsAndButtonView extends BaseView {

    /**
     * Tab indices of setSelectedTab; they must match the host's onPageSelected.
     */
    public static final int TAB_REQUIREMENTS = 0;
    /**
     * These are the host's page indices, not tab positions. When there is no requirements tab, the
     * payment tab sits at position 0 but is still TAB_PAYMENT (1), which is why setSelectedTab
     * maps each index to a type.
     */
    public static final int TAB_PAYMENT = 1;
    public static final int TAB_PRE_ORDER = 2;

    public interface FullTabsListener {
        /**
         * The client chose a tab: SELECTING_REQUIREMENTS, SELECTING_PAYMENT_OPTIONS or
         * SELECTING_PRE_ORDER_TIME.
         */
        void onTabSelected(DisplayingType type);
    }

    /**
     * Every tab in it carries its DisplayingType as its tag; onTabClicked and setSelectedTab
     * depend on that tag.
     */
    private TabLayout tabLayout;

    private FullTabsListener listener;

    /**
     * Set while a tab is selected from code, so the host is not told about its own choice.
     */
    private boolean selectingFromCode;

    public MenuFullTabsAndButtonView(Context context) {
        super(context);
        initViews();
    }

    public MenuFullTabsAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuFullTabsAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);
        tabLayout = findViewById(R.id.full_tabs);
        // Only a new selection is reported; tapping the tab that is already selected calls
        // onTabReselected, which does nothing, so the host is not told again.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabClicked(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The providers are already read when the view is built; refresh reads them again later.
        updateTabs();
    }

    public void setListener(FullTabsListener listener) {
        this.listener = listener;
    }

    /**
     * True in full mode when the row has a tab to show.
     */
    public boolean hasTabs() {
        // False whenever full mode is off, even if tabs exist, and false in full mode when the
        // order offers no section.
        return OrderProvider.getInstance().isFullMode() && !isEmpty();
    }

    public boolean isEmpty() {
        return tabLayout.getTabCount() == 0;
    }

    @Override
    public void refresh() {
        updateTabs();
    }

    /**
     * Rebuilds the tabs from what the order offers now; the selected tab is kept when it is still
     * there.
     */
    public void updateTabs() {
        // Read before removeAllTabs, because removing the tabs loses the selection.
        DisplayingType selected = getSelectedType();

        // Removing tabs and adding a selected tab both fire onTabSelected; the flag makes
        // onTabClicked ignore these calls.
        selectingFromCode = true;
        tabLayout.removeAllTabs();
        // The order of these checks sets the order of the tabs: requirements, then payment, then
        // pre-order time.
        if (OrderProvider.getInstance().hasRequirements()) {
            addTab(R.string.requirements_views_list_title, DisplayingType.SELECTING_REQUIREMENTS, selected);
        }
        if (PaymentProvider.getInstance().isPaymentSelectionAvailable()) {
            addTab(R.string.order_detail_payments_title, DisplayingType.SELECTING_PAYMENT_OPTIONS, selected);
        }
        if (OrderProvider.getInstance().isPreOrderTimeAvailable()) {
            addTab(R.string.requirements_views_pre_order_title, DisplayingType.SELECTING_PRE_ORDER_TIME, selected);
        }
        // Cleared after the rebuild so that later taps by the client reach the listener again.
        selectingFromCode = false;
    }

    /**
     * The row gets a fixed height (in pixels), so it matches the crew groups row it replaces.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view is attached it has no layout params. New ones take the full width, so
        // setHeight(120) at that point gives a 120-pixel row as wide as its parent.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        // Called even when only the existing params' height was changed, so that the new height is
        // applied.
        setLayoutParams(params);
    }

    /**
     * Selects the tab of TAB_REQUIREMENTS, TAB_PAYMENT or TAB_PRE_ORDER without telling the
     * listener; a tab the row does not have is ignored.
     */
    public void setSelectedTab(int index) {
        DisplayingType type;
        switch (index) {
            case TAB_REQUIREMENTS:
                type = DisplayingType.SELECTING_REQUIREMENTS;
                break;
            case TAB_PAYMENT:
                type = DisplayingType.SELECTING_PAYMENT_OPTIONS;
                break;
            case TAB_PRE_ORDER:
                type = DisplayingType.SELECTING_PRE_ORDER_TIME;
                break;
            default:
                return;
        }

        // The tabs are searched by tag, because a type's position depends on which tabs the order
        // offers.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Comparing with == works because enum constants are single instances.
            if (tab != null && tab.getTag() == type) {
                // A tab that is already selected is left alone, so nothing fires and the flag is
                // not touched.
                if (!tab.isSelected()) {
                    selectingFromCode = true;
                    tab.select();
                    selectingFromCode = false;
                }
                return;
            }
        }
    }

    private void addTab(int titleResId, DisplayingType type, DisplayingType selected) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(titleResId);
        tab.setTag(type);
        // Only the tab of the previously selected type is added as selected. On the first build
        // the previous type is null, so no tab is added as selected.
        tabLayout.addTab(tab, type == selected);
    }

    private DisplayingType getSelectedType() {
        // A position of -1 means no tab is selected, and the method then returns null.
        int position = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = position >= 0 ? tabLayout.getTabAt(position) : null;
        return tab != null ? (DisplayingType) tab.getTag() : null;
    }

    private void onTabClicked(TabLayout.Tab tab) {
        // Skips selections made from code, a missing listener, and tabs without a tag.
        if (selectingFromCode || listener == null || tab.getTag() == null) {
            return;
        }
        listener.onTabSelected((DisplayingType) tab.getTag());
    }
}
