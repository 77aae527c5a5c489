/*
 * Renders one address row of the order form as a departure, stop, arrival or suggested address,
 * depending on the displaying type. The host configures the row through setters for the type,
 * arrival index, suggestion, click listeners and loading state. The type, index and suggestion
 * setters only store values; the row is rebuilt when updateView runs while isDisplayed() holds.
 * Each updateView call re-reads the OrderProvider, CrewTypesProvider and
 * SpecialTransportRepository singletons and runs its steps in a fixed order. Several of those
 * steps edit the same ConstraintLayout by cloning a ConstraintSet, changing connections and
 * applying it back. Child views are looked up once in initViews from every constructor, so all
 * view fields are set before any setter can be called.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.view.types.AddressDisplayType;
import ru.zenrenix.taxophone.view.view.models.AddressItem;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class AddressView extends BaseView {

    /**
     * Selects the branch that each update method takes. While it is null, the title, icon,
     * entrance-visibility, add-button and entrance-width updates return early, but
     * updateEntranceLabelConstraints and updateStopsLabel still run.
     */
    private AddressDisplayType displayingType;

    private TextView titleView;
    private TextView titleHolder;
    private TextView subtitleView;
    private TextView entranceNumber;
    private TextView entranceLabel;
    private TextView stopsLabel;

    private ImageView addressIcon;
    private ProgressBar progressIcon;
    private View addressClickableArea;
    private View entranceClickableArea;
    private TextView addAddressView;
    private ImageView deleteAddressIcon;
    private ConstraintLayout rootLayout;

    /**
     * Both dividers are changed by updateIconAndDividers and setDividerWidth, and are handed out
     * through getDividers.
     */
    private View departureTitleDivider;
    private View departureEntranceDivider;

    /**
     * Passed to Order2.getArrivalAddress for STOP and ARRIVAL rows. It defaults to 0, and
     * updateEntranceWidth compares it with getAddressCount() - 1 to detect the last row.
     */
    private int arrivalIndex = 0;

    /**
     * Read only by the SUGGESTED branches of updateTitles and updateSuggestedIcon; when it is
     * null, those branches leave titles and icon as they were.
     */
    private AddressItem suggestedAddress;

    /**
     * Each constructor inflates the layout through initViews right after the super call, so
     * listeners and state can be set immediately after construction.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attachToRoot false and then added once with addView, so the layout params
        // come from this parent without attaching the tree twice.
        View baseView = inflater.inflate(R.layout.layout_address_view, AddressView.this, false);
        addView(baseView);

        // Every ConstraintSet in this class is cloned from and applied back to this layout, so the
        // ids it connects refer to children of this layout.
        rootLayout = findViewById(R.id.address_view_group);
        addressClickableArea = baseView.findViewById(R.id.address_clickable_area);
        entranceClickableArea = baseView.findViewById(R.id.entrance_clickable_area);
        titleView = baseView.findViewById(R.id.address_title);
        titleHolder = baseView.findViewById(R.id.title_holder);
        subtitleView = baseView.findViewById(R.id.address_subtitle);
        entranceNumber = baseView.findViewById(R.id.entrance_number);
        addressIcon = baseView.findViewById(R.id.address_icon);
        departureTitleDivider = baseView.findViewById(R.id.departure_address_title_divider);
        departureEntranceDivider = baseView.findViewById(R.id.departure_address_entrance_divider);
        entranceLabel = baseView.findViewById(R.id.entrance_label);
        stopsLabel = baseView.findViewById(R.id.stops_label);
        deleteAddressIcon = baseView.findViewById(R.id.icon_delete_address);
        progressIcon = baseView.findViewById(R.id.progress_icon);
        addAddressView = baseView.findViewById(R.id.add_address);
        // The accent background is built once here; none of the update methods replace it.
        addAddressView.setBackground(DrawableUtils.createBackground(R.color.accent, 0.75f));
    }

    /**
     * Chooses one of three presentations. With no address string it shows grey placeholder text in
     * titleHolder. With a description it shows title plus subtitle. Otherwise it shows the bare
     * title in titleHolder in the primary colour. Coordinate-only addresses are first given a
     * fixed description, so they take the two-line form whenever that resource string is
     * non-empty.
     */
    private void updateTitles() {
        if (displayingType == null) {
            return;
        }

        switch (displayingType) {
            case DEPARTURE:
                AddressBeforeCreating addressBeforeCreating = OrderProvider.getInstance().getDepartureAddress();
                // A null address and an empty address string both count as not chosen. The
                // placeholder text comes from getDepartureString, so delivery crews see the
                // delivery label.
                if (addressBeforeCreating == null || TextUtils.isEmpty(addressBeforeCreating.getAddress())) {
                    titleHolder.setText(getDepartureString());
                    titleHolder.setVisibility(VISIBLE);
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));

                    // Text is cleared as well as hidden, so later code that only restores
                    // visibility shows nothing stale.
                    titleView.setText(null);
                    subtitleView.setText(null);
                    titleView.setVisibility(INVISIBLE);
                    subtitleView.setVisibility(INVISIBLE);
                } else {
                    AddressItem programmedAddressItem = new AddressItem(addressBeforeCreating);
                    if (programmedAddressItem.isOnlyCoordinates()) {
                        programmedAddressItem.setDescription(getResources().getString(R.string.address_view_only_coordinates));
                    }
                    if (!TextUtils.isEmpty(programmedAddressItem.getDescription())) {
                        titleHolder.setVisibility(GONE);
                        titleHolder.setText(null);

                        titleView.setText(programmedAddressItem.getTitle());
                        subtitleView.setText(programmedAddressItem.getDescription());

                        titleView.setVisibility(VISIBLE);
                        subtitleView.setVisibility(VISIBLE);

                        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    } else {
                        titleView.setText(null);
                        subtitleView.setText(null);

                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);

                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setText(programmedAddressItem.getTitle());
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    }
                }
                // Departure, stop and arrival subtitles stay on one line; only the SUGGESTED
                // branch allows wrapping.
                subtitleView.setSingleLine(true);
                break;
            case STOP:
            case ARRIVAL:
                // STOP and ARRIVAL share this branch, and the address shown depends only on
                // arrivalIndex. Unlike the departure branch, the placeholder case below hides
                // title and subtitle without clearing their text.
                Order2 order = OrderProvider.getInstance().getOrderDetails();
                addressBeforeCreating = order.getArrivalAddress(arrivalIndex);
                if (addressBeforeCreating == null || TextUtils.isEmpty(addressBeforeCreating.getAddress())) {
                    titleHolder.setText(getContext().getString(R.string.arrival_address_label));
                    titleHolder.setVisibility(VISIBLE);
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));

                    titleView.setVisibility(INVISIBLE);
                    subtitleView.setVisibility(INVISIBLE);
                } else {
                    AddressItem arrivalAddress = new AddressItem(addressBeforeCreating);
                    if (arrivalAddress.isOnlyCoordinates()) {
                        arrivalAddress.setDescription(getResources().getString(R.string.address_view_only_coordinates));
                    }
                    // Whichever sub-branch runs, the subtitle is set and shown afterwards. With an
                    // empty description it is therefore visible but empty.
                    if (!TextUtils.isEmpty(arrivalAddress.getDescription())) {
                        titleHolder.setVisibility(GONE);
                        titleHolder.setText(null);

                        titleView.setText(arrivalAddress.getTitle());
                        titleView.setVisibility(VISIBLE);
                        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    } else {
                        titleView.setVisibility(INVISIBLE);

                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setText(arrivalAddress.getTitle());
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    }

                    subtitleView.setText(arrivalAddress.getDescription());
                    subtitleView.setVisibility(VISIBLE);
                }
                subtitleView.setSingleLine(true);
                break;
            // A favourite shows its favourite name alone in titleHolder, falling back to its title
            // when that name is empty. Other suggestions use the title/subtitle pair only when a
            // description exists.
            case SUGGESTED:
                if (suggestedAddress != null) {
                    if (suggestedAddress.isFavorite()) {
                        String suggestionAddressTitle = TextUtils.isEmpty(suggestedAddress.getFavoriteName())
                                ? suggestedAddress.getTitle()
                                : suggestedAddress.getFavoriteName();
                        titleView.setText(null);
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);
                        titleHolder.setText(suggestionAddressTitle);
                        titleHolder.setVisibility(VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    } else if (!TextUtils.isEmpty(suggestedAddress.getDescription())) {
                        titleView.setVisibility(VISIBLE);
                        subtitleView.setVisibility(VISIBLE);

                        titleView.setText(suggestedAddress.getTitle());
                        subtitleView.setText(suggestedAddress.getDescription());
                        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        // Only here does the subtitle get an explicit primary colour; the other
                        // types leave its colour as it was.
                        subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));

                        titleHolder.setText(null);
                        // INVISIBLE rather than GONE, so titleHolder still reserves its space,
                        // unlike the GONE used in the departure and stop/arrival branches.
                        titleHolder.setVisibility(INVISIBLE);
                    } else {
                        titleView.setVisibility(INVISIBLE);
                        subtitleView.setVisibility(INVISIBLE);

                        titleHolder.setText(suggestedAddress.getTitle());
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        titleHolder.setVisibility(VISIBLE);
                    }
                }
                // Wrapping is allowed for suggestions and is set even when suggestedAddress is
                // null.
                subtitleView.setSingleLine(false);
                break;
        }
    }

    /**
     * Sets the entrance hint, the row icon and the divider layout for each type. DEPARTURE picks
     * one of three divider setups. The first applies when stops are off, a special transport is
     * active, or the crew is a delivery or partner crew. The second applies when the entrance
     * field is visible. Otherwise a full-width title divider is used and the title and subtitle
     * get small vertical margins.
     */
    private void updateIconAndDividers() {
        if (displayingType == null) {
            return;
        }

        View dividerToHide;
        switch (displayingType) {
            case DEPARTURE:
                entranceLabel.setText(getEntranceHint());
                addressIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_departure));

                CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
                // A null crew counts as neither delivery nor partner, so only the stops,
                // special-transport and entrance checks decide.
                boolean isCrewDelivery = selectedCrew != null && selectedCrew.isDelivery();
                boolean isCrewPartner = selectedCrew != null && selectedCrew.isPartner();

                if (!OrderProvider.getInstance().isStopsEnabled()
                        || SpecialTransportRepository.getInstance().isActive()
                        || isCrewDelivery
                        || isCrewPartner) {
                    departureTitleDivider.setVisibility(INVISIBLE);
                    departureEntranceDivider.setVisibility(INVISIBLE);
                    setDividerWidth(false);
                } else if (OrderProvider.getInstance().isEntranceVisible()) {
                    departureTitleDivider.setVisibility(VISIBLE);
                    departureEntranceDivider.setVisibility(VISIBLE);
                    setDividerWidth(false);
                } else {
                    departureEntranceDivider.setVisibility(GONE);
                    setDividerWidth(true);

                    // These margins are only set in this branch and are never reset elsewhere in
                    // this class, so once a row has taken this path its title and subtitle keep
                    // the small margins.
                    ViewGroup.MarginLayoutParams subtitleLayoutParams
                            = (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
                    subtitleLayoutParams.bottomMargin = (int)
                            getResources().getDimension(R.dimen.small_margin);
                    subtitleView.setLayoutParams(subtitleLayoutParams);

                    ViewGroup.MarginLayoutParams titleLayoutParams
                            = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                    titleLayoutParams.topMargin = (int)
                            getResources().getDimension(R.dimen.small_margin);
                    titleView.setLayoutParams(titleLayoutParams);
                }
                break;
            case STOP:
                // STOP clears the entrance hint and uses the full-width title divider;
                // setDividerWidth(true) also sets the entrance divider GONE.
                entranceLabel.setText(null);
                addressIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_stop));

                setDividerWidth(true);

                dividerToHide = departureEntranceDivider;
                dividerToHide.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;
            case ARRIVAL:
                entranceLabel.setText(null);
                // Only ARRIVAL sets the stops label text; updateStopsLabel decides whether the
                // label is shown.
                stopsLabel.setText(R.string.address_editable_stops);

                addressIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_arrival));

                setDividerWidth(false);
                departureTitleDivider.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;
            case SUGGESTED:
                entranceLabel.setText(null);

                // The icon depends on the suggestion, so it is delegated to updateSuggestedIcon.
                updateSuggestedIcon();

                setDividerWidth(false);
                departureTitleDivider.setVisibility(GONE);
                departureEntranceDivider.setVisibility(GONE);
                break;
        }
    }

    /**
     * A favourite takes precedence over the address type. HOUSE, STREET and POINT each get their
     * own tinted icon, and a null type clears the icon. Any other type, or a null suggestion,
     * leaves the current drawable unchanged.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            if (suggestedAddress.isFavorite()) {
                addressIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.secondary_text_color));
            } else if (suggestedAddress.getType() != null) {
                if (suggestedAddress.getType().equals(AddressItem.Type.HOUSE)) {
                    addressIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_house, R.color.secondary_text_color));
                } else if (suggestedAddress.getType().equals(AddressItem.Type.STREET)) {
                    addressIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_street, R.color.secondary_text_color));
                } else if (suggestedAddress.getType().equals(AddressItem.Type.POINT)) {
                    addressIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_point, R.color.secondary_text_color));
                }
            } else {
                addressIcon.setImageDrawable(null);
            }
        }
    }

    private void updateEntranceVisibility() {
        // The label lets a branch leave the whole if block with break vary, skipping the
        // statements that would hide the entrance views.
        vary:
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    // DEPARTURE fills and shows the entrance views, then falls into the SUGGESTED
                    // check. Example: DEPARTURE with the entrance not visible sets the text, shows
                    // both views, then sets both GONE.
                    AddressItem addressItem = new AddressItem(OrderProvider.getInstance().getDepartureAddress());
                    entranceNumber.setText(addressItem.getEntrance());
                    entranceNumber.setVisibility(VISIBLE);
                    entranceLabel.setVisibility(VISIBLE);
                    // falls through
                case SUGGESTED:
                    // A visible entrance ends the update here. For DEPARTURE this keeps the views
                    // shown; for SUGGESTED it leaves them as earlier updates left them.
                    if (OrderProvider.getInstance().isEntranceVisible()) {
                        break vary;
                    }
                    entranceNumber.setVisibility(GONE);
                    entranceLabel.setVisibility(GONE);
                    break;
                case STOP:
                case ARRIVAL:
                    OrderProvider.getInstance().isEntranceVisible();
                    // Stop and arrival rows always make the entrance views INVISIBLE, so they keep
                    // their space whatever isEntranceVisible returns.
                    entranceNumber.setVisibility(INVISIBLE);
                    entranceLabel.setVisibility(INVISIBLE);
                    break;
            }
        }
    }

    /**
     * For a delivery crew with an apartment set, and for every other crew, the label sits below
     * the number with a small bottom margin. For a delivery crew without an apartment, the label
     * is top-aligned with the number, and its bottom margin is the small margin plus the number's
     * current height.
     */
    private void updateEntranceLabelConstraints() {
        // Cloning captures the current constraints, so only the entrance label's top connection
        // changes when the set is applied. This runs for every type, including a null one.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (selectedCrew != null && selectedCrew.isDelivery()) {
            AddressBeforeCreating deliveryAddress = OrderProvider.getInstance().getDepartureAddress();
            if (deliveryAddress != null && deliveryAddress.getNote() != null && !deliveryAddress.getNote().isEmpty()) {
                constraintSet.connect(R.id.entrance_label, ConstraintSet.TOP, R.id.entrance_number, ConstraintSet.BOTTOM, 0);
                ViewGroup.MarginLayoutParams labelLPs = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
                labelLPs.bottomMargin =
                        (int) (getResources().getDimension(R.dimen.small_margin));
                entranceLabel.setLayoutParams(labelLPs);
            } else if (deliveryAddress == null || deliveryAddress.getNote() == null || deliveryAddress.getNote().isEmpty()) {
                constraintSet.connect(R.id.entrance_label, ConstraintSet.TOP, R.id.entrance_number, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.small_margin));
                ViewGroup.MarginLayoutParams labelLPs = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
                // getHeight() is the last measured height, so before the first layout pass it is 0
                // and the bottom margin is just the small margin.
                labelLPs.bottomMargin = (int) (getResources().getDimension(R.dimen.small_margin)) + entranceNumber.getHeight();
                entranceLabel.setLayoutParams(labelLPs);
            }
        } else {
            constraintSet.connect(R.id.entrance_label, ConstraintSet.TOP, R.id.entrance_number, ConstraintSet.BOTTOM, 0);
            ViewGroup.MarginLayoutParams labelLPs = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
            labelLPs.bottomMargin =
                    (int) (getResources().getDimension(R.dimen.small_margin));
            entranceLabel.setLayoutParams(labelLPs);
        }
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Used only for the departure placeholder; a null crew gives the ordinary departure label.
     */
    private String getDepartureString() {
        CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
        return selectedCrew != null && selectedCrew.isDelivery()
                ? getContext().getString(R.string.delivery_addr_label)
                : getContext().getString(R.string.departure_address_label);
    }

    /**
     * Non-delivery crews get the entrance hint alone. For delivery crews, a missing departure
     * address or a null or empty note gives two lines, the entrance hint then the apartment label,
     * joined by a newline.
     */
    private String getEntranceHint() {
        String entranceString = getContext().getString(R.string.address_editable_entrance);
        String apartmentString = getContext().getString(R.string.apartment_label);
        CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean isDeliveryCrew = selectedCrew != null && selectedCrew.isDelivery();
        if (!isDeliveryCrew) {
            return entranceString;
        }
        AddressBeforeCreating addressBeforeCreating = OrderProvider.getInstance().getDepartureAddress();
        if (addressBeforeCreating == null) {
            return String.format("%1$s\n%2$s", entranceString, apartmentString);
        } else if (addressBeforeCreating.getNote() != null && !addressBeforeCreating.getNote().isEmpty()) {
            // A non-empty note suppresses the hint: the label gets empty text but keeps its
            // visibility.
            return "";
        } else if (addressBeforeCreating.getNote() == null || addressBeforeCreating.getNote().isEmpty()) {
            return String.format("%1$s\n%2$s", entranceString, apartmentString);
        } else {
            return entranceString;
        }
    }

    /**
     * Shown only when stops are enabled and the order holds at least two addresses. For example, a
     * count of 1 hides the label and a count of 2 shows it. This runs for every type, including
     * SUGGESTED.
     */
    private void updateStopsLabel() {
        if (!OrderProvider.getInstance().isStopsEnabled()) {
            stopsLabel.setVisibility(GONE);
            return;
        }
        int stopsCount = OrderProvider.getInstance().getOrderDetails().getAddressCount();
        stopsLabel.setVisibility(stopsCount >= 2 ? VISIBLE : GONE);
    }

    /**
     * For STOP and ARRIVAL rows the button exists only when canAddStops is true. Otherwise break
     * vary skips the text, delete-icon and margin updates. The three follow-up calls run in this
     * order because updateDeleteAddressMargin reads the visibility that updateAddAddressText has
     * just set.
     */
    private void updateAddAddressButton() {
        vary:
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                case SUGGESTED:
                    addAddressView.setVisibility(GONE);
                    break;
                case STOP:
                case ARRIVAL:
                    if (!OrderProvider.getInstance().canAddStops()) {
                        addAddressView.setText(null);
                        addAddressView.setVisibility(GONE);
                        break vary;
                    }
                    updateAddAddressText();
                    updateDeleteAddressIcon();
                    updateDeleteAddressMargin();
                    break;
            }
        }
    }

    /**
     * Shows getAddressCount() - 1 when that is at least 1, and a plus sign otherwise. For example,
     * 3 addresses show "2" and 1 address shows the plus sign. The button's visibility then follows
     * whether an arrival address exists at arrivalIndex.
     */
    private void updateAddAddressText() {
        int newAddressNumber = OrderProvider.getInstance().getOrderDetails().getAddressCount() - 1;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.applyTo(rootLayout);
        requestLayout();
        if (newAddressNumber >= 1) {
            addAddressView.setText(String.valueOf(Math.max(newAddressNumber, 1)));
        } else {
            // Full-width plus sign character, not the ASCII one.
            addAddressView.setText("＋");
        }
        AddressBeforeCreating beforeCreatingAddress = OrderProvider.getInstance().getOrderDetails().getArrivalAddress(arrivalIndex);
        addAddressView.setVisibility(beforeCreatingAddress == null ? GONE : VISIBLE);
    }

    /**
     * With two or more addresses, the icon becomes the edit pin with no padding, and both it and
     * the add button get the normal bottom margin. Otherwise it shows the delete selector padded
     * by the micro margin, and both bottom margins go back to 0.
     */
    private void updateDeleteAddressIcon() {
        if (OrderProvider.getInstance().getOrderDetails().getAddressCount() >= 2) {
            deleteAddressIcon.setImageResource(R.drawable.ic_pre_screen_position_pin_edit_default);
            deleteAddressIcon.setPadding(0, 0, 0, 0);
            int margin = (int) getResources().getDimension(R.dimen.normal_margin);
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            layoutParams.bottomMargin = margin;
            deleteAddressIcon.setLayoutParams(layoutParams);
            deleteAddressIcon.requestLayout();

            layoutParams =
                    (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            layoutParams.bottomMargin = margin;
            addAddressView.setLayoutParams(layoutParams);
        } else {
            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            int margin = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressIcon.setPadding(margin, margin, margin, margin);

            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            layoutParams.bottomMargin = 0;
            deleteAddressIcon.setLayoutParams(layoutParams);
            deleteAddressIcon.requestLayout();

            layoutParams =
                    (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            addAddressView.setLayoutParams(layoutParams);
        }
        addAddressView.requestLayout();

        // Visible for any row other than index 0. The first row shows it only when the order has a
        // next address; INVISIBLE keeps its space either way.
        deleteAddressIcon.setVisibility(
                (arrivalIndex != 0 || OrderProvider.getInstance().getOrderDetails().getNextAddress() != null) ? VISIBLE : INVISIBLE);
    }

    /**
     * The right margin uses one of three dimensions: medium when the add button is GONE,
     * edit_address_buttons_margin for two or more addresses, and delete_address_bnt_margin
     * otherwise.
     */
    private void updateDeleteAddressMargin() {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
        layoutParams.rightMargin = (int) (addAddressView.getVisibility() == GONE
                ? getResources().getDimension(R.dimen.medium_margin)
                : (OrderProvider.getInstance().getOrderDetails().getAddressCount() >= 2)
                ? getResources().getDimension(R.dimen.edit_address_buttons_margin)
                : getResources().getDimension(R.dimen.delete_address_bnt_margin));
        deleteAddressIcon.setLayoutParams(layoutParams);
        deleteAddressIcon.requestLayout();
    }

    /**
     * Sizes the entrance field either to a fixed dimension or to half of this view's last measured
     * width. Before the first layout pass getWidth() is 0, so the half width is 0 too.
     */
    private void updateEntranceWidth() {
        if (displayingType == null) return;

        // Dispatches on the declaration order of the displaying type
        switch (displayingType.ordinal()) {
            case 0:
                // Uses the fixed width when the entrance field is visible and half width
                // otherwise.
                if (OrderProvider.getInstance().isEntranceVisible()) {
                    setSuggestedEntranceWidth();
                } else {
                    setHalfEntranceWidth();
                }
                return;
            case 1:
                // When stops cannot be added, the row uses half width and its titles stretch to
                // the parent end.
                if (!OrderProvider.getInstance().canAddStops()) {
                    setHalfEntranceWidth();
                    alignTitlesToParentEnd();
                } else {
                    Order2 order = OrderProvider.getInstance().getOrderDetails();
                    int addressCount = order.getAddressCount();
                    // When stops can be added, only the last row is resized, e.g. index 2 of 3
                    // addresses. It gets the fixed width if its arrival address exists, and
                    // otherwise half width with stretched titles. Earlier rows keep their current
                    // width.
                    if (arrivalIndex == addressCount - 1) {
                        if (order.getArrivalAddress(arrivalIndex) != null) {
                            setSuggestedEntranceWidth();
                        } else {
                            setHalfEntranceWidth();
                            alignTitlesToParentEnd();
                        }
                    }
                }
                return;
            case 2:
                setHalfEntranceWidth();
                return;
            default:
                return;
        }
    }

    /**
     * Anchors the ends of the clickable area, title, placeholder and subtitle to the parent's end.
     * Nothing in this class reconnects them afterwards.
     */
    private void alignTitlesToParentEnd() {
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.applyTo(rootLayout);
        requestLayout();
    }

    private void setHalfEntranceWidth() {
        entranceNumber.setWidth(getWidth() / 2);
    }

    private void setSuggestedEntranceWidth() {
        entranceNumber.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * true connects the title divider's end to the parent's end and sets the entrance divider
     * GONE. false connects it to the title's end and sets the entrance divider VISIBLE. In both
     * cases the visibility change is made before the cloned set is applied.
     */
    private void setDividerWidth(boolean isMax) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        if (isMax) {
            departureEntranceDivider.setVisibility(GONE);
            constraintSet.connect(R.id.departure_address_title_divider, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        } else {
            constraintSet.connect(R.id.departure_address_title_divider, ConstraintSet.END, R.id.address_title, ConstraintSet.END);
            departureEntranceDivider.setVisibility(VISIBLE);
        }
        constraintSet.applyTo(rootLayout);
    }

    @Override
    protected void updateView() {
        // Every step re-reads provider state, and only the setter-held fields carry over between
        // calls, so running this after a setter or a provider change refreshes the whole row.
        if (isDisplayed()) {
            updateTitles();
            updateEntranceLabelConstraints();
            updateIconAndDividers();
            updateEntranceVisibility();
            updateStopsLabel();
            updateAddAddressButton();
            updateEntranceWidth();
        }
    }

    /**
     * Returns a two-slot array. Slot 0 is always the title divider; slot 1 is the entrance divider
     * only while the entrance field is visible and null otherwise, so callers must handle a null
     * element.
     */
    public View[] getDividers() {
        View[] dividers = new View[2];

        dividers[0] = departureTitleDivider;

        if (OrderProvider.getInstance().isEntranceVisible()) {
            dividers[1] = departureEntranceDivider;
        }

        return dividers;
    }

    /**
     * Stored as given; it takes effect at the next updateView.
     */
    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    public void setDeleteAddressClickListener(OnClickListener onClickListener) {
        deleteAddressIcon.setOnClickListener(onClickListener);
    }

    /**
     * Only stored; the row changes when updateView next runs.
     */
    public void setDisplayingType(AddressDisplayType displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Swaps the address icon and the progress spinner in place. INVISIBLE rather than GONE keeps
     * the icon slot's size constant, and unlike the other setters this takes effect immediately.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressIcon.setVisibility(VISIBLE);
            addressIcon.setVisibility(INVISIBLE);
        } else {
            progressIcon.setVisibility(INVISIBLE);
            addressIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * The row is no longer the one being edited: its loading indicator goes away.
     */
    public void deselect() {
        setLoadingIndicator(false);
    }

    /**
     * The listener setters attach to inner views created in initViews, so they can be called right
     * after construction.
     */
    public void setOnAddAddressClickListener(OnClickListener onClickListener) {
        addAddressView.setOnClickListener(onClickListener);
    }

    public void setOnAddressClickListener(OnClickListener onClickListener) {
        addressClickableArea.setOnClickListener(onClickListener);
    }

    public void setOnEntranceClickListener(OnClickListener onClickListener) {
        entranceClickableArea.setOnClickListener(onClickListener);
    }

    /**
     * The stored reference is read only by the SUGGESTED branches; a new suggestion shows after
     * the next updateView.
     */
    public void setSuggestedDisplayingAddress(AddressItem address) {
        suggestedAddress = address;
    }
}
