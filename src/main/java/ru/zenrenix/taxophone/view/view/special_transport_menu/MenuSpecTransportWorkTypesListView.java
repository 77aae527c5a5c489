/*
 * Lists the special-transport bundle types and lets the user pick one. Each attach loads the
 * options through the repository on an io thread and handles the result on the main thread,
 * switching between progress bar, list and error text. Picking a row resets the repository's
 * work-type state and saves the previous type's requirements. It then stores the new selection,
 * clears the time-edited flag and reloads the current order unless the repository is paused with
 * an order that has no slots. Subscriptions are gathered in one CompositeDisposable and cleared on
 * detach, and back press asks the listener to show the request selection.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CheckOrderResult;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSpecTransportWorkTypesListView extends BaseView {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyListView;
    private Listener listener;

    private RequirementsAdapter2 adapter;
    /**
     * clear, not dispose, is used on detach, so the container still accepts new subscriptions when
     * the view is attached again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MenuSpecTransportWorkTypesListView(Context context) {
        super(context);
        initView();
    }

    public MenuSpecTransportWorkTypesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSpecTransportWorkTypesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_work_types_list_view, this, true);
        bindViews(view);
        tintProgressBar();
        initTabs();
        createAdapter();
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recycler);
        // The layout manager is set up front, but the adapter is attached only once the first load
        // succeeds.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressBar = view.findViewById(R.id.load_progressbar);
        emptyListView = view.findViewById(R.id.empty_list);
        emptyListView.setText(R.string.work_types_empty_list);
    }

    private void createAdapter() {
        adapter = new RequirementsAdapter2(getContext());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        // Returning true swallows every touch, so the header only shows its title.
        tabLayout.setOnTouchListener((v, event) -> {
            return true; // consume all touches on the header
        });
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.special_transport_request_type_header);
        tabLayout.addTab(tab);
    }

    private void tintProgressBar() {
        // Only below API 21 is the indeterminate drawable recolored to the accent here; newer
        // versions are left unchanged.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                indeterminateDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The empty text is shown only on error; a successful but empty load shows an empty list,
     * because onWorkTypesLoaded hides that text.
     */
    private void loadWorkTypes() {
        progressBar.setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);
        Disposable disposable = SpecialTransportRepository.getInstance().loadOptions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWorkTypesLoaded, this::showError);
        disposables.add(disposable);
    }

    private void onWorkTypesLoaded(List<BundleType> workTypes) throws Exception {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        emptyListView.setVisibility(GONE);
        showWorkTypes(workTypes);
    }

    private void showWorkTypes(List<BundleType> workTypes) {
        // A null result becomes an empty list, so the adapter never receives null.
        if (workTypes == null) {
            workTypes = new ArrayList<>();
        }
        adapter.setItems(workTypes);
        // The selection listener and adapter are set again on each load, so a reload after
        // reattaching works the same way.
        adapter.setOnItemSelectedListener(this::onWorkTypeSelected);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void onWorkTypeSelected(int position) {
        // The reset runs before the index check, so even an out-of-range position clears the
        // work-type state and then returns without redrawing.
        SpecialTransportRepository.getInstance().resetWorkTypeState();

        // The position indexes the repository's cached list, not the adapter, so that list must be
        // in the adapter's order.
        List<BundleType> workTypesList = SpecialTransportRepository.getInstance().getCachedOptions();
        if (workTypesList == null || position < 0 || position >= workTypesList.size()) return;
        BundleType selectedType = workTypesList.get(position);
        if (selectedType != null) {
            BundleType oldBundleType = SpecialTransportRepository.getInstance().getSelectedOption();
            if (oldBundleType != null) {
                List<Requirement> oldRequirements = oldBundleType.getRequirements();
                if (oldRequirements != null && !oldRequirements.isEmpty()) {
                    // The old type's requirements are saved before setSelectedOption replaces it.
                    RequirementsProvider.getInstance().saveRequirements(oldRequirements);
                }
            }
            SpecialTransportRepository.getInstance().setSelectedOption(selectedType);
            // A new type changes the work window, so times edited for the previous type no longer
            // count as edited.
            SpecialTransportRepository.getInstance().setTimeEdited(false);
        }

        // Redraws every row once the selection has changed, then reloads the order.
        adapter.notifyDataSetChanged();
        loadRequest();
    }

    private void showError(Throwable throwable) throws Exception {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        emptyListView.setVisibility(VISIBLE);
        Logger.getInstance().logException(throwable);
    }

    private void loadRequest() {
        if (hasRequirements()) {
            Disposable disposable = SpecialTransportRepository.getInstance().loadCurrentOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(MenuSpecTransportWorkTypesListView::onCheckOrderLoaded, MenuSpecTransportWorkTypesListView::reportError);
            disposables.add(disposable);
        }
    }

    private static void onCheckOrderLoaded(CheckOrderResult checkOrderResult) throws Exception {
        // the result is not used here
    }

    private static void reportError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
    }

    /**
     * The order is reloaded unless the repository is paused and its cached order has no slots.
     * Example: paused with zero slots gives false; not paused, or no cached order, gives true.
     */
    private boolean hasRequirements() {
        final SpecialTransportRepository repository = SpecialTransportRepository.getInstance();
        CheckOrderResult checkOrderResult = repository.getCurrentOrderInfo();
        if (checkOrderResult != null && repository.isPaused()) {
            return !checkOrderResult.getSlots().isEmpty();
        } else {
            return true;
        }
    }

    @Override
    protected void updateView() {

    }

    /**
     * Consumes the back press only while this view is displayed and a listener is set; otherwise
     * it returns false so the caller can handle it.
     */
    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            listener.onDisplayingTypeSelected(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * Each attach reloads the types and starts with the error text hidden.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        emptyListView.setVisibility(GONE);
        loadWorkTypes();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDisplayingTypeSelected(DisplayingType displayingType);
    }
}
