/*
 * Shows the editable requirement list for a crew type in a RecyclerView. The list is filled from
 * cached user choices or from the provider's defaults. In CREATED_ORDER mode, values already
 * stored in an EditableOrder are laid over the list. Edits come back through the adapter and
 * dialog callbacks, are cached per crew type, are mirrored into the order in CREATED_ORDER mode,
 * and are then reported to the Listener. setWorkMode and setUpdatedOrder must be called before
 * reloadData, because reloadData builds the adapter and picks the crew type from that state.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.adapters.common.DividerDecoration;
import ru.zenrenix.taxophone.view.dialog.RequirementDialog;

public class MenuSelectRequirementsListView extends DestroyableView implements RequirementDialog.RequirementDialogListener, RequirementsAdapter.OnRequirementChangedListener {

    //region --------------- Public objects ---------------

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface Listener {
        void onRequirementUpdated();
        void onAddRequested();
        void onRemoveRequested();
    }

    //endregion

    //region --------------- Private objects ---------------

    private RecyclerView adapter;
    /**
     * The list adapter that the RecyclerView stored in the field named adapter displays;
     * reloadData replaces it each time it runs.
     */
    private RequirementsAdapter adapter2;
    /**
     * Shared with the adapter through setDisposables and cleared when the view is detached.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private Listener listener;
    private EditableOrder updatedOrder;
    /**
     * Chooses where the crew type comes from and whether edits are written into updatedOrder.
     */
    private WorkMode workMode = WorkMode.UNCREATED_ORDER;

    //endregion

    //region --------------- Lifecycle ---------------

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        // Only inflates the layout and adds the divider; the adapter and its data appear only
        // after reloadData.
        initViews();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    //endregion

    //region --------------- Requirements ---------------

    private List<Requirement> copyRequirements(List<Requirement> sourceList) {
        // A null or empty input is returned as it is, not as a new list.
        if (sourceList == null || sourceList.isEmpty()) {
            return sourceList;
        }

        List<Requirement> sourceCopy = new ArrayList<>();
        for (Requirement requirement : sourceList) {
            sourceCopy.add(new Requirement(requirement));
        }

        return sourceCopy;
    }

    private void refreshRequirements(CrewType crewType) {
        List<Requirement> crewRequirements = loadRequirements(crewType);
        adapter2.setRequirements(crewRequirements);
        adapter2.notifyDataSetChanged();
        // The cache gets a new list holding the same Requirement objects the adapter shows, so
        // later edits to those objects are visible through both.
        RequirementsProvider.getInstance().cacheRequirements(crewType, new ArrayList<>(crewRequirements));
    }

    /**
     * Возвращает список требований с учетом предварительного значения.
     *
     * @param crewType - тип экипажа, для которого выбираются требования
     * @return список требований с учетом предварительного значения
     */
    private List<Requirement> loadRequirements(CrewType crewType) {
        // Загружаем предварительные значения выбранных пользователей значений для требований.
        List<Requirement> crewRequirements = RequirementsProvider.getInstance().getRequirementsByType(crewType, false);

        // Если предварительных значений нет, то загружаем их исходные значения из провайдера требований.
        if (crewRequirements == null || crewRequirements.isEmpty()) {
            crewRequirements = copyRequirements(RequirementsProvider.getInstance().getRequirementsForCrew(crewType));
            applyOrderValues(crewRequirements);
        }

        // Each non-null entry is rebuilt with the Requirement copy constructor, so the returned
        // list holds new instances and no nulls; an empty list is returned when nothing was found.
        List<Requirement> requirementsCopy = new ArrayList<>();
        if (crewRequirements != null && !crewRequirements.isEmpty()) {
            for (Requirement requirement : crewRequirements) {
                if (requirement != null) {
                    requirementsCopy.add(new Requirement(requirement));
                }
            }
        }

        return requirementsCopy;
    }

    /**
     * Метод заполняет список требований значениями из требований заказа.
     *
     * @param requirements - список требований с исходными значениями
     */
    private void applyOrderValues(List<Requirement> requirements) {
        // Order values are applied only in CREATED_ORDER mode, with a non-empty list and an order
        // that has requirements; otherwise the provider defaults stay.
        if (workMode != WorkMode.CREATED_ORDER) {
            return;
        }
        if (requirements == null || requirements.isEmpty()) {
            return;
        }
        if (updatedOrder == null) {
            return;
        }

        List<OrderAttribute> updatedOrderRequirements = updatedOrder.getRequirements();
        if (updatedOrderRequirements == null || updatedOrderRequirements.isEmpty()) {
            return;
        }

        // Every order attribute is compared with every requirement, and each match takes its
        // current value from the attribute getter that fits the requirement's value type.
        for (OrderAttribute updatedOrderRequirement : updatedOrderRequirements) {
            if (updatedOrderRequirement == null) {
                continue;
            }

            for (Requirement requirement: requirements) {
                if (requirement == null) {
                    continue;
                }

                if (!updatedOrderRequirement.matchesRequirement(requirement)) {
                    continue;
                }

                Requirement.Value requirementValue = requirement.getValue();
                if (requirementValue == null) {
                    continue;
                }

                Object orderValue = null;
                switch (requirementValue.getValueType()) {
                    case BOOL: {
                        orderValue = updatedOrderRequirement.getBoolValue();
                        break;
                    }
                    case STR: {
                        orderValue = updatedOrderRequirement.getStrValue();
                        break;
                    }
                    case NUM: {
                        orderValue = updatedOrderRequirement.getNumValue();
                        break;
                    }
                    case NUM_LIST: {
                        // NUM_LIST is read from the same numeric field as NUM.
                        orderValue = updatedOrderRequirement.getNumValue();
                        break;
                    }
                    case ENUM: {
                        List<Requirement.EnumOption> enumValues = requirementValue.getTypeEnumValues();
                        // The order's number is used as an index into the enum options, and a
                        // missing number means index 0. With three options and a stored 2.0, the
                        // option at index 2 gives its name. An index equal to or past the option
                        // count skips that requirement.
                        int enumValueId = 0;
                        if (updatedOrderRequirement.getNumValue() != null) {
                            enumValueId = updatedOrderRequirement.getNumValue().intValue();
                        }
                        if (enumValueId >= enumValues.size()) {
                            continue;
                        }

                        orderValue = enumValues.get(enumValueId).name;
                        break;
                    }
                    default:
                        // Any other value type is left unchanged.
                        continue;
                }

                requirementValue.setCurrentValue(orderValue);
            }
        }
    }

    private void updateOrderRequirement(Requirement requirement) {
        if (requirement == null || updatedOrder == null) {
            return;
        }

        // The attribute is built before the value check, but it is used only when the requirement
        // has a value.
        OrderAttribute updatedAttr = new OrderAttribute(requirement);
        Requirement.Value requirementValue = requirement.getValue();
        if (requirementValue == null) {
            return;
        }
        // A changed value is added to the order. An unchanged one is removed from both requirement
        // collections of the order, so a value set back to its original does not stay in the
        // order.
        if (requirementValue.isValueChanged()) {
            updatedOrder.addRequirement(updatedAttr);
        } else {
            updatedOrder.removeRequirement(updatedAttr);
            updatedOrder.removeAddedRequirement(updatedAttr);
        }
    }

    private void setupAdapter() {
        adapter2 = new RequirementsAdapter();
        adapter2.setDisposables(disposables);
        // Reads workMode when the adapter is built, so a later setWorkMode has no effect until
        // reloadData runs again; a null mode falls back to UNCREATED_ORDER.
        adapter2.setWorkMode(workMode != null ? workMode : WorkMode.UNCREATED_ORDER);
        adapter2.setMode(RequirementsAdapter3.RequirementsMode.PARAMS);
        adapter2.setOnRequirementChangedListener(this);
        adapter2.setOnItemSelectedListener(position -> {
            List<Requirement> requirements = adapter2.getRequirements();
            if (requirements == null) {
                return;
            }
            // A non-negative position opens the dialog for that row if it is within the list. A
            // negative position is a fixed code for a service row.
            if (position >= 0) {
                if (requirements.size() > position) {
                    showAttributeDialog(requirements.get(position));
                }
            } else {
                // Отрицательные позиции соответствуют служебным элементам списка.
                if (position == -100) {
                    // The add and remove requests reach the listener only when OrderProvider
                    // allows that action.
                    if (OrderProvider.getInstance().isAddActionAllowed() && listener != null) {
                        listener.onAddRequested();
                    }
                } else if (position == -200) {
                    if (OrderProvider.getInstance().isRemoveActionAllowed() && listener != null) {
                        listener.onRemoveRequested();
                    }
                }
            }
        });
        adapter.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setAdapter(adapter2);
    }

    private void showAttributeDialog(Requirement requirement) {
        // The dialog needs the activity's support FragmentManager, so nothing happens when the
        // context is not an AppCompatActivity.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getContext();
            RequirementDialog dialog = new RequirementDialog();
            dialog.setRequirement(requirement);
            // This view receives the dialog's results as its RequirementDialogListener.
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    private void setupDivider() {
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.light_attrs_divider);
        // Without the drawable the list is shown with no divider.
        if (dividerDrawable != null) {
            DividerDecoration dividerDecoration = new DividerDecoration(dividerDrawable);
            adapter.addItemDecoration(dividerDecoration);
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_list, this, true);
        adapter = findViewById(R.id.requirements_recycler);

        // Logged on every construction of this view.
        AnalyticsProvider.getInstance().logRequirementsScreenOpened();

        setupDivider();
    }

    private void reloadRequirements() {
        CrewType crewType = null;
        // In UNCREATED_ORDER mode the crew type is the globally selected one; in CREATED_ORDER
        // mode it comes from the order. Nothing is loaded when the order is missing or the mode is
        // null.
        if (workMode == WorkMode.UNCREATED_ORDER) {
            crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        } else if (workMode == WorkMode.CREATED_ORDER) {
            if (updatedOrder == null) {
                return;
            }
            crewType = updatedOrder.getCrewType();
        } else {
            return;
        }

        refreshRequirements(crewType);
    }

    //endregion

    //region --------------- Public methods ---------------

    public void reloadData() {
        // The adapter must exist before refreshRequirements fills it.
        setupAdapter();
        reloadRequirements();
    }

    @Override
    public void onRequirementChanged(Requirement requirement) {
        // Caching, the order update and the notification all happen only when a listener is set.
        if (listener != null) {
            // Кэшируем значения.
            if (workMode == WorkMode.UNCREATED_ORDER) {

                CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
                RequirementsProvider.getInstance().cacheRequirement(crewType, requirement);
            } else if (workMode == WorkMode.CREATED_ORDER) {

                if (updatedOrder != null) {
                    // The crew type is looked up by the order's crew group id, using 0 when the
                    // order has none.
                    int crewId = updatedOrder.getCrewGroup() != null ? updatedOrder.getCrewGroup() : 0;
                    CrewType crewType = CrewTypesProvider.getInstance().getCrewTypeById(crewId);
                    RequirementsProvider.getInstance().cacheRequirement(crewType, requirement);
                    updateOrderRequirement(requirement);
                }
            }

            listener.onRequirementUpdated();
        }
    }

    @Override
    public void onRequirementSelected(Requirement requirement, int selectedIndex) {
        // Looks up the adapter's own instance equal to the given requirement and writes the chosen
        // value into it, so the visible row and the cache see the change.
        List<Requirement> sourceRequirements = adapter2.getRequirements();
        if (sourceRequirements == null || sourceRequirements.isEmpty()) {
            return;
        }

        int requirementsCount = sourceRequirements.size();
        for (int requirementIndex = 0; requirementIndex < requirementsCount; requirementIndex++) {
            Requirement rq = sourceRequirements.get(requirementIndex);
            if (rq != null && rq.equals(requirement)) {
                Requirement.Value requirementValue = rq.getValue();
                if (requirementValue != null) {
                    Requirement.ValueType requirementType = requirementValue.getValueType();
                    List valuesList;
                    // selectedIndex picks from the numeric list for NUM_LIST and from the string
                    // list for ENUM. With numeric values [1, 2, 3] and index 1 the current value
                    // becomes 2. Other types keep their value and only go on to the redraw and
                    // change handling.
                    if (requirementType == Requirement.ValueType.NUM_LIST) {
                        valuesList = requirementValue.getTypeNumListValues();
                        if (valuesList != null && !valuesList.isEmpty()) {
                            requirementValue.setCurrentValue(valuesList.get(selectedIndex));
                        }
                    } else if (requirementType == Requirement.ValueType.ENUM) {
                        valuesList = requirementValue.getTypeStrListValues();
                        if (valuesList != null && !valuesList.isEmpty()) {
                            requirementValue.setCurrentValue(valuesList.get(selectedIndex));
                        }
                    }

                    boolean needAnimation = false;
                    // Redraws only this row, passing false as the payload.
                    adapter2.notifyItemChanged(requirementIndex, needAnimation);
                    // Sends the edit through the same caching, order update and notification path
                    // as edits made in the list.
                    onRequirementChanged(rq);
                    // Stops at the first equal requirement that has a value.
                    break;
                }
            }
        }
    }

    //endregion

    public EditableOrder getUpdatedOrder() {
        return updatedOrder;
    }

    //region --------------- DestroyableView ---------------

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching the adapter and clearing the disposables happen on every detach; clear leaves
        // the CompositeDisposable usable for later additions.
        adapter.setAdapter(null);

        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }

    @Override
    public void destroy() {

    }

    //endregion

    //region --------------- Setters ---------------

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    public void setUpdatedOrder(EditableOrder updatedOrder) { this.updatedOrder = updatedOrder; }
    public void setWorkMode(WorkMode workMode) { this.workMode = workMode; }

    //endregion
}
