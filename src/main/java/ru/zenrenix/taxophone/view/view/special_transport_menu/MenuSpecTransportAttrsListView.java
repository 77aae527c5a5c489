/*
 * Lists the requirements of a special-transport request in a RecyclerView, reading them from
 * SpecialTransportRepository according to displayMode. PARAMS reads the selected option, STATUS
 * reads the current order bundle, and HISTORY reads the selected history entry. updateView shows
 * the footer only outside PARAMS and refreshes the rows, either sorting them with the
 * RequirementsProvider comparator or showing an empty message. Tapping a row opens a
 * RequirementDialog with this view as its listener, and onRequirementSelected writes the chosen
 * list value back into the matching requirement. The footer triggers onConfirm, and back press
 * asks for the request-selection screen through Callbacks.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleData;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3.RequirementsMode;
import ru.zenrenix.taxophone.view.dialog.RequirementDialog;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;

public class MenuSpecTransportAttrsListView extends BaseView
    implements RequirementDialog.RequirementDialogListener {

    /**
     * The host implements this to switch screens through onSelectionRequested or to receive the
     * footer confirmation through onConfirm; while no listener is set, the footer and back press
     * do nothing.
     */
    public interface Callbacks {
        void onSelectionRequested(DisplayingType type);

        void onConfirm();
    }

    private RecyclerView recyclerView;

    private TextView emptyView;

    private RequirementsAdapter3 adapter;

    private FooterButtonView footerButton;

    private View footerSeparator;

    private Callbacks listener;

    /**
     * Chooses which repository list is read. It is set to PARAMS during construction and must not
     * be null, since getRequirementsList switches on it.
     */
    private RequirementsMode displayMode;

    public MenuSpecTransportAttrsListView(Context context) {
        super(context);
        initView();
    }

    public MenuSpecTransportAttrsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSpecTransportAttrsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The position indexes the list freshly read from the repository, and positions past its end
     * are ignored.
     */
    private void showAttrDialogAt(int position) {
        List<Requirement> requirementList = getRequirementsList();
        if (requirementList != null && requirementList.size() > position) {
            Requirement requirement = requirementList.get(position);
            showAttrDialog(requirement);
        }
    }

    private void showAttrDialog(Requirement requirement) {
        // The dialog is shown only when the view's context is an AppCompatActivity, because it
        // needs that activity's fragment manager; otherwise the tap does nothing.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();

            RequirementDialog requirementDialog = new RequirementDialog();
            requirementDialog.setRequirement(requirement);
            requirementDialog.setListener(this);
            requirementDialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    // Swallows all touches so the header tab cannot be interacted with
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    private void bindViews(View view) {
        emptyView = view.findViewById(R.id.list_empty);
        footerButton = view.findViewById(R.id.footer_button);
        footerSeparator = view.findViewById(R.id.footer_button_separator);
        recyclerView = view.findViewById(R.id.recycler);
    }

    private void onItemClick(int position) {
        List<Requirement> requirementList = getRequirementsList();
        if (requirementList != null && requirementList.size() > position) {
            Requirement requirement = requirementList.get(position);

            showAttrDialog(requirement);
        }
    }

    /**
     * Acts only in STATUS and HISTORY, matching updateFooterVisibility, which hides and disables
     * the button in PARAMS.
     */
    private void onFooterButtonClick(View view) {
        if (displayMode == RequirementsMode.STATUS ||
            displayMode == RequirementsMode.HISTORY) {
            if (listener != null) {
                listener.onConfirm();
            }
        }
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater
            .inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);

        // Order matters here. bindViews must run before initFooterButton and initAdapter, which
        // use the footer button and the recycler it looks up. initTabs finds its own view, so it
        // can run first.
        initTabs();

        bindViews(view);

        initFooterButton();

        initAdapter();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTabs() {
        TabLayout tabs = findViewById(R.id.header_tab);
        tabs.setOnTouchListener((v, ev) -> consumeTouch(v, ev));

        TabLayout.Tab tab = tabs.newTab();
        tab.setText(R.string.special_transport_request_attrs_hint);

        tabs.addTab(tab);
    }

    private void updateFooterVisibility() {
        // Hides the separator together with the button so that nothing of the footer is left in
        // PARAMS.
        if (displayMode == RequirementsMode.PARAMS) {
            footerButton.setVisibility(View.GONE);
            footerSeparator.setVisibility(View.GONE);
            footerButton.setClickable(false);
        } else {
            footerButton.setVisibility(View.VISIBLE);
            footerSeparator.setVisibility(View.VISIBLE);
            footerButton.setClickable(true);
        }
    }

    private void initFooterButton() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(v -> onFooterButtonClick(v));
    }

    /**
     * Returns the repository's list for the current mode, or null when that source is absent.
     * Callers sort this list and change its items, so those changes apply to the returned list
     * itself.
     */
    private List<Requirement> getRequirementsList() {
        SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        switch (displayMode) {
            case PARAMS: {
                BundleType bundleType =
                    repository.getSelectedOption();
                if (bundleType != null) {
                    return bundleType.getRequirements();
                }
                break;
            }
            case STATUS: {
                OrderBundle orderBundle = repository.getOrderBundle();
                if (orderBundle != null) {
                    return orderBundle.getRequirements();
                }
                break;
            }
            case HISTORY: {
                OrderBundleData orderBundleData = repository.getSelectedEntry();
                if (orderBundleData != null) {
                    return orderBundleData.getRequirements();
                }
                break;
            }
        }

        return null;
    }

    private void initAdapter() {
        adapter = new RequirementsAdapter3(getContext());
        // The adapter must exist before setDisplayMode, which forwards the mode to it.
        setDisplayMode(RequirementsMode.PARAMS);
        initDivider();
        adapter.setOnItemSelectedListener(position -> showAttrDialogAt(position));

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void initDivider() {
        DividerItemDecoration divider =
            new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        Drawable dividerDrawable =
            ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        // Without the drawable, no divider is added at all.
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(divider);
        }
    }

    private void refreshList() {
        List<Requirement> requirementList = getRequirementsList();
        // For a null or empty list the recycler is hidden, and the adapter keeps its old rows
        // untouched.
        if (requirementList == null || requirementList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            showEmptyView();
            return;
        }

        hideEmptyView();

        // Sorts the returned list in place before handing it to the adapter.
        Collections.sort(requirementList, RequirementsProvider.getInstance().getComparator());
        adapter.setRequirements(requirementList);
        if (recyclerView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        emptyView.setText(R.string.special_transport_request_attrs_not_attrs);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateView() {
        updateFooterVisibility();
        refreshList();
    }

    /**
     * The dialog calls this with the requirement and the index of the chosen option. The first
     * item equal to that requirement takes the option at that index from its NUM_LIST or ENUM
     * value list; for example, position 1 of [1.0, 2.5] sets 2.5, and only that row is redrawn.
     * The index is not range-checked, so it must lie within the list. Other value types are only
     * redrawn, and an item with no value is skipped while the search goes on.
     */
    @Override
    public void onRequirementSelected(Requirement requirement, int position) {
        List<Requirement> requirementList = getRequirementsList();
        if (requirementList == null || requirementList.isEmpty()) {
            return;
        }

        for (int i = 0, size = requirementList.size(); i < size; i++) {
            Requirement item = requirementList.get(i);
            if (item != null && item.equals(requirement)) {
                Requirement.Value value = item.getValue();
                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        List<Double> vals = value.getTypeNumListValues();
                        if (vals != null && !vals.isEmpty()) {
                            value.setCurrentValue(vals.get(position));
                        }
                    } else if (valueType == Requirement.ValueType.ENUM) {
                        List<String> vals = value.getTypeStrListValues();
                        if (vals != null && !vals.isEmpty()) {
                            value.setCurrentValue(vals.get(position));
                        }
                    }

                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the adapter on detach drops the RecyclerView's link to it; in this class only
        // initSelectionList sets an adapter again.
        recyclerView.setAdapter(null);

        super.onDetachedFromWindow();
    }

    /**
     * Replaces the adapter with a fresh one in PARAMS mode whose row clicks go through
     * onItemClick. The divider added in initAdapter stays on the recycler.
     */
    public void initSelectionList() {
        adapter = new RequirementsAdapter3(getContext());

        setDisplayMode(RequirementsMode.PARAMS);

        adapter.setOnItemSelectedListener(position -> onItemClick(position));

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Returns true, consuming the press, only when a listener is set and the view is displayed.
     */
    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            listener.onSelectionRequested(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }

        return false;
    }

    /**
     * Keeps the view and the adapter on the same mode; call updateView afterwards to reload the
     * rows and the footer for it.
     */
    public void setDisplayMode(RequirementsMode displayMode) {
        this.displayMode = displayMode;
        adapter.setDisplayMode(displayMode);
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }
}
