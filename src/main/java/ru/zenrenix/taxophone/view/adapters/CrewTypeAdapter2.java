/*
 * Shows crew types as rows in a RecyclerView, each with an icon, a name, a tariff badge and a
 * price, and reports taps to an OnCrewTypeActionListener. setItems replaces the list and redraws
 * every row. onBindViewHolder goes through bindItem to CrewTypeViewHolder.bind, which reads the
 * current state from the OrderProvider, CrewTypesProvider and PaymentProvider singletons on every
 * bind instead of caching it. Two selections coexist: the adapter's own selectedType, used only to
 * tell a repeated tap from a first one, and the provider's selected crew type, which drives
 * highlighting, alpha, the info icon and the price.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.common.SelectableAdapter;

public class CrewTypeAdapter2 extends SelectableAdapter {

    /**
     * Rows shown, indexed by adapter position in onItemClick and bindItem; setItems replaces the
     * whole list.
     */
    private List<CrewType> crewTypes = new ArrayList<>();

    private boolean readOnly;

    /**
     * Last type tapped, kept only to detect a second tap on the same normal type; that second tap
     * and clearSelection both reset it to null.
     */
    private CrewType selectedType;

    private OnCrewTypeActionListener actionListener;

    /**
     * Resolved once, when the class loads, from the application context, so that context must
     * already exist by then; it is formatted with the formatted minimum cost as its single
     * argument.
     */
    private static final String minimalCostFormat = TaxophoneApplication.getAppContext().getString(R.string.available_crew_minimal_cost_format_from);

    /**
     * True only when an order is being composed (a created one under edit only while it can still
     * be edited), its source address is set and non-empty, and no preliminary cost request is
     * running.
     */
    private boolean hasPreliminaryCost() {
        OrderProvider orderProvider = OrderProvider.getInstance();
        if (orderProvider.getOrderDetails() == null) {
            return false;
        }
        if (orderProvider.isOrderEditing() && !orderProvider.isOrderEditable()) {
            return false;
        }
        final boolean isCalculating = orderProvider.isPreliminaryCostLoading();
        final AddressBeforeCreating address = orderProvider.getOrderDetails().getSourceAddress();
        return address != null && !address.isEmpty() && !isCalculating;
    }

    /**
     * Holds the views of one row; bind fills all of them from the given type and the current
     * provider state, so rebinding a row is enough to show changes made elsewhere.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private ImageView crewImage;
        private ImageView tariffImage;
        private TextView typeName;
        private TextView priceView;
        private View borderView;
        private ImageView infoImage;

        private ConstraintLayout root;

        public CrewTypeViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            crewImage = view.findViewById(R.id.crew_image);
            tariffImage = view.findViewById(R.id.inc_image_view);
            typeName = view.findViewById(R.id.type_name);
            priceView = view.findViewById(R.id.min_price);
            borderView = view.findViewById(R.id.border_view);
            infoImage = view.findViewById(R.id.info_image_view);
            root.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // The position can be -1 (NO_POSITION) while an item is being removed or the list has
            // been swapped, so it is range-checked before indexing.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition < 0 || adapterPosition >= crewTypes.size()) {
                return;
            }

            final CrewType type = crewTypes.get(adapterPosition);

            // a second tap on the already selected normal type deselects it
            if (selectedType != null && selectedType.getId().equals(type.getId()) && type.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL) {
                // With no listener the tap is ignored and selectedType stays set, so the next tap
                // on it is again treated as a second tap.
                if (actionListener == null) {
                    return;
                }
                actionListener.onCrewTypeSecondaryClick(type);
                selectedType = null;
            } else {
                // A tap on a different type, or on a group type that is not NORMAL even if it is
                // already selected, lands here and is reported as a primary click; unlike the
                // branch above, selectedType changes before the listener check.
                if (selectedType == null || !selectedType.equals(type)) {
                    selectedType = type;
                }
                if (actionListener == null) {
                    return;
                }

                actionListener.onCrewTypeClick(type);
            }
        }

        /**
         * In crew-groups mode a group row shows the icon of the provider's selected crew if that
         * crew is one of its subgroups, otherwise the first subgroup's icon; without subgroups, or
         * outside that mode, it shows the type's own map icon. A null type leaves the previous
         * image.
         */
        private void setCrewImage(CrewType type) {
            if (type != null) {
                boolean isCrewGroupEnabled = OrderProvider.getInstance().isCrewGroupsMode();

                if (isCrewGroupEnabled) {
                    CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
                    List<CrewType> groupCrewTypes = CrewTypesProvider.getInstance().getSubGroups(type);
                    if (selectedCrew != null && !groupCrewTypes.isEmpty() && groupCrewTypes.contains(selectedCrew)) {
                        crewImage.setImageBitmap(CrewType.get3dIcon(selectedCrew.getCrewMapIcon()));
                        return;
                    } else if (!groupCrewTypes.isEmpty() && groupCrewTypes.get(0) != null) {
                        crewImage.setImageBitmap(CrewType.get3dIcon(groupCrewTypes.get(0).getCrewMapIcon()));
                        return;
                    }
                }

                crewImage.setImageBitmap(CrewType.get3dIcon(type.getCrewMapIcon()));
            }
        }

        // the name sits after the tariff icon when it is shown, otherwise at the start of the root
        private void updateNameConstraints(boolean isVisible) {
            // Cloning from root keeps every other constraint of the layout and rewires only the
            // name's start edge: margin 0 next to the badge, or small_margin from the root's
            // start.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(root);
            constraintSet.connect(R.id.type_name, ConstraintSet.START, isVisible ? R.id.inc_image_view : R.id.root, isVisible ? ConstraintSet.END : ConstraintSet.START, isVisible ? 0 : (int) TaxophoneApplication.getAppContext().getResources().getDimension(R.dimen.small_margin));
            constraintSet.applyTo(root);
        }

        private void updateAlpha(CrewType crewType) {
            // Every row except the active crew is dimmed to half opacity.
            float alpha = isActiveCrew(crewType) ? 1F : 0.5F;

            crewImage.setAlpha(alpha);
            tariffImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            priceView.setAlpha(alpha);
            borderView.setAlpha(alpha);
            infoImage.setAlpha(alpha);
        }

        /**
         * Compares by id with the provider's selection, only for NORMAL types and only when
         * readOnly is false; bind uses the result to show the info icon.
         */
        private boolean isSelectedCrew(CrewType crewType) {
            CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
            return !readOnly && crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL && selectedCrew != null && crewType.getId().equals(selectedCrew.getId());
        }

        /**
         * In specific-crew mode only the selected type itself, matched by id, is active. Otherwise
         * the selection is mapped to its parent through getCrewTypeByType, and a row is active
         * when its name equals that parent's name; when there is no parent, the row must equal the
         * selection itself.
         */
        private boolean isActiveCrew(CrewType crewType) {
            CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
            boolean isSpecificCrew = OrderProvider.getInstance().isSpecificCrewMode();

            if (isSpecificCrew) {
                return selectedCrew != null && crewType.getId().equals(selectedCrew.getId());
            }

            CrewType parentCrewType = CrewTypesProvider.getInstance().getCrewTypeByType(selectedCrew);
            return parentCrewType != null && crewType.getName().equals(parentCrewType.getName()) || parentCrewType == null && selectedCrew != null && selectedCrew.equals(crewType);
        }

        @SuppressLint("StringFormatInvalid")
        private void updatePrice(CrewType crewType) {
            if (crewType != null) {
                boolean isCrewGroupEnabled = OrderProvider.getInstance().isCrewGroupsMode();

                // In crew-groups mode a group that contains the selected crew shows that crew's
                // name in place of a price, and a super group shows nothing while
                // hasPreliminaryCost holds; every other case falls through to the normal price
                // logic below.
                if (isCrewGroupEnabled) {
                    CrewType selectedCrew = CrewTypesProvider.getInstance().getSelectedCrewType();
                    List<CrewType> groupCrewTypes = CrewTypesProvider.getInstance().getSubGroups(crewType);
                    if (selectedCrew != null && !groupCrewTypes.isEmpty() && groupCrewTypes.contains(selectedCrew)) {
                        priceView.setText(selectedCrew.getName());
                        return;
                    } else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP) {
                        if (hasPreliminaryCost()) {
                            priceView.setText("");
                            return;
                        }
                    }
                }

                OrderProvider orderProvider = OrderProvider.getInstance();
                // a type with id -100 shows no price at all
                if (crewType.getId() == -100) {
                    priceView.setText(null);
                } else {
                    PaymentProvider paymentProvider = PaymentProvider.getInstance();
                    OrderPreliminaryInfo info = orderProvider.getPreliminaryInfo();

                    // The calculated cost is used only when preliminary info exists, an order is
                    // being composed and no calculation is running; otherwise the minimum cost is
                    // shown as "from" text, or an empty string when the minimum cost is not above
                    // zero.
                    if (info != null && orderProvider.getOrderDetails() != null && !orderProvider.isPreliminaryCostLoading()) {
                        if (crewType instanceof DefaultCrewType) {
                            // A DefaultCrewType takes the preliminary crew id before the lookup,
                            // so getCostForCrewType finds the cost calculated for it; this changes
                            // the id on the list item itself.
                            crewType.setId(orderProvider.getPreliminaryCrewId());
                        }
                        OrderPreliminaryInfo.Cost cost = info.getCostForCrewType(crewType);
                        // hasPreliminaryCost also requires a source address and an editable order;
                        // when it fails, the minimum cost text is shown instead of the calculated
                        // cost.
                        if (hasPreliminaryCost()) {

                            String costAmount = paymentProvider.formatCost(cost.getCost());
                            // "~" marks an estimate. It is added only when the estimate is not
                            // final and the cost is above zero. For example, a cost of 350 shows
                            // "~" followed by formatCost(350), while a cost of 0 shows no
                            // prefix.
                            String costPrefix = crewType.isEstimateIsFinal() || !(cost.getCost() > 0) ? "" : "~";

                            priceView.setText(String.format("%1$s%2$s", costPrefix, costAmount));
                        } else {
                            priceView.setText(crewType.getMinCost() > 0 ? String.format(minimalCostFormat, paymentProvider.formatCost(crewType.getMinCost())) : "");
                        }
                        // The price is drawn in the accent color when the preliminary tariff for
                        // this type is increased or reduced, and in black otherwise.
                        priceView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getAppContext(), isTariffIncreased(crewType) || isTariffReduced(crewType) ? R.color.accent : android.R.color.black));
                    } else {
                        priceView.setText(crewType.getMinCost() > 0 ? String.format(minimalCostFormat, paymentProvider.formatCost(crewType.getMinCost())) : "");
                    }
                }
            } else {
                priceView.setText("");
            }
        }

        /**
         * Returns true only when the preliminary cost for this type is of the INCREASED kind.
         * Group rows in crew-groups mode never get a badge, and the result is false when no
         * preliminary info exists.
         */
        private boolean isTariffIncreased(CrewType crewType) {
            boolean isCrewGroupEnabled = OrderProvider.getInstance().isCrewGroupsMode();

            if (isCrewGroupEnabled && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL) {
                return false;
            }
            if (crewType == null) {
                return false;
            }
            OrderPreliminaryInfo info = OrderProvider.getInstance().getPreliminaryInfo();
            if (info == null) {
                return false;
            }
            return info.getCostForCrewType(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * Same checks as isTariffIncreased, but tests for the REDUCED kind.
         */
        private boolean isTariffReduced(CrewType crewType) {
            boolean isCrewGroupEnabled = OrderProvider.getInstance().isCrewGroupsMode();

            if (isCrewGroupEnabled && crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL) {
                return false;
            }

            if (crewType == null) {
                return false;
            }
            OrderPreliminaryInfo info = OrderProvider.getInstance().getPreliminaryInfo();
            if (info == null) {
                return false;
            }
            return info.getCostForCrewType(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }


        /**
         * A null type leaves the row as it was last bound. The tariff flags are computed first
         * because the badge, its visibility and the name's constraints all depend on them;
         * INVISIBLE keeps the badge's space in the layout.
         */
        void bind(CrewType type) {
            if (type != null) {
                typeName.setText(type.getName());
                setCrewImage(type);

                boolean isIncreased = isTariffIncreased(type);
                boolean isReduced = isTariffReduced(type);

                if (isIncreased) {
                    tariffImage.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_tariff_increased));
                } else if (isReduced) {
                    tariffImage.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_tariff_decreased));
                } else {
                    tariffImage.setImageDrawable(null);
                }

                tariffImage.setVisibility(isIncreased || isReduced ? View.VISIBLE : View.INVISIBLE);
                updateNameConstraints(isIncreased || isReduced);
                updatePrice(type);

                infoImage.setVisibility(isSelectedCrew(type) ? View.VISIBLE : View.INVISIBLE);
                // The active row gets the rounded-corner background and all other rows a plain
                // white one.
                borderView.setBackgroundResource(isActiveCrew(type) ? R.drawable.rounded_corners_background : android.R.color.white);
                updateAlpha(type);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Checks for null because setItems accepts whatever list it is given.
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCrewViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((CrewTypeViewHolder) viewHolder, position);
    }

    /**
     * Keeps the given list by reference and redraws every row; selectedType is not reset.
     */
    public void setItems(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public interface OnCrewTypeActionListener {
        void onCrewTypeClick(CrewType type);

        void onCrewTypeSecondaryClick(CrewType type);
    }

    /**
     * Replaces any earlier listener; null turns the tap callbacks off.
     */
    public void setListener(final OnCrewTypeActionListener listener) {
        actionListener = listener;
    }

    /**
     * Resets the name to the no-badge position before bind, so a recycled row starts from the
     * default layout; bind then reapplies the constraint that fits its badge.
     */
    public void bindItem(CrewTypeViewHolder viewHolder, int position) {
        viewHolder.updateNameConstraints(false);
        viewHolder.bind(crewTypes.get(position));
    }

    /**
     * While partial selection is on (the crew list is shown), the selected type offers no details,
     * so its info icon is hidden.
     */
    public void setPartialSelectable(final boolean value) {
        readOnly = value;
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row view itself.
     */
    public CrewTypeViewHolder createCrewViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_crew_type_new, parent, false);
        return new CrewTypeViewHolder(view);
    }

    /**
     * Clears only the adapter's own tap state, not the provider's selected crew type, and redraws
     * no rows.
     */
    public void clearSelection() {
        selectedType = null;
    }
}
