/*
 * Lists crews from CrewProvider vertically under tabs for the nearest, most rated and favourite
 * crews; the last two tabs are added only when the provider enables them. A tab selection goes to
 * onTabSelected, which puts that tab's list in the crews field. showCrews then narrows the list to
 * the crew type selected in CrewTypesProvider and either fills the adapter or shows the empty
 * message. refresh jumps back to the nearest tab. A row tap is mapped by adapter index to the
 * listener's onCrewClicked, gated by selectable. selectedTab records which tab refreshSelectedTab
 * should rebuild.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.animation.PreScreenAnimator;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewListView;

public class MenuSelectCrewListView extends BaseView {

    private TabLayout tabLayout;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private CrewListAdapter adapter;

    private boolean selectable;
    private int selectedTab;
    /**
     * The current tab's list before the type filter is applied; showCrews filters it on every
     * render.
     */
    private List<Crew> crews;

    private CrewListListener listener;

    public MenuSelectCrewListView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectCrewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectCrewListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void bindViews(View rootView) {
        tabLayout = rootView.findViewById(R.id.tab_layout_view);
        emptyText = rootView.findViewById(R.id.available_crews_no_available_crews);
        recyclerView = rootView.findViewById(R.id.available_crews_recycler_view);
        progressBar = rootView.findViewById(R.id.load_progress);
    }

    private void selectNearestTab() {
        progressBar.setVisibility(View.GONE);
        crews = CrewProvider.getInstance().getCrews();

        // The nearest tab is always added first in addTabs; the tab is looked up by its constant's
        // index.
        TabLayout.Tab nearestTab = tabLayout.getTabAt(SelectCrewListView.TAB_NEAREST.intValue());
        if (nearestTab != null) {
            // When a different tab was selected, select() also runs onTabSelected through the tab
            // listener; the code below renders again regardless.
            nearestTab.select();
            // The empty check uses the unfiltered list, so showCrews can still end up showing the
            // empty message when no crew matches the selected type.
            if (crews != null && !crews.isEmpty()) {
                showCrews();
                selectedTab = SelectCrewListView.TAB_NEAREST;
            } else {
                showNoCrewsMessage();
            }
        }

        // The list becomes selectable here even when the empty message is shown.
        selectable = true;
        recyclerView.scrollToPosition(0);
    }

    @Override
    protected void refresh() {
        selectNearestTab();
    }

    public void refreshSelectedTab() {
        // Re-runs the stored tab against fresh provider data; for example, with the most-rated tab
        // stored, the current crews are sorted by rating again.
        if (!isDisplayed()) {
            return;
        }

        onTabSelected(String.valueOf(selectedTab));
    }

    /**
     * Показываем экипажи
     */
    private void showCrews() {
        // This local list shadows the field and holds the type-filtered result.
        List<Crew> crews = filterCrewsByType();

        if (crews != null && !crews.isEmpty()) {
            recyclerView.setAlpha(1.0f);
            adapter.setItems(crews);

            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            adapter.setItems(new ArrayList<>());

            // The list goes fully transparent when empty; a later non-empty render restores alpha
            // 1, and showLoading sets 0.5 in between.
            recyclerView.setAlpha(0.0f);
            recyclerView.setVisibility(View.GONE);
            showNoCrewsMessage();
        }

        // Рисуем экипажи
        adapter.notifyDataSetChanged();
    }

    /**
     * Фильтр экипажей по типу
     */
    @Nullable
    private List<Crew> filterCrewsByType() {
        // A null list is passed through, and showCrews treats it like an empty one.
        if (crews == null) {
            return crews;
        }

        CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (selectedCrewType == null) {
            return crews;
        }

        List<Crew> filtered = new ArrayList<>();
        for (Crew crew : crews) {
            // Crews are kept when their int type id equals the selected type's id; for example,
            // selected id 3 keeps only crews with type id 3. Null crews are dropped.
            if ((crew != null) && (crew.getCrewTypeId() == selectedCrewType.getId().intValue())) {
                filtered.add(crew);
            }
        }

        return filtered;
    }


    /**
     * Показ сообщения об отсутствии экипажей на соответствующей вкладке
     */
    private void showNoCrewsMessage() {
        emptyText.setText(R.string.available_crews_no_available_crews);
        recyclerView.setVisibility(View.GONE);
        // The message is shown through fadeView with true; showLoading calls fadeView on the same
        // view with false.
        PreScreenAnimator.fadeView(emptyText, true, null);
    }

    /**
     * Скрытие информации
     */
    public boolean handleBackPress() {
        // The back press is consumed only while the view is displayed and a listener is set.
        if (listener != null && isDisplayed()) {
            listener.onDisplayReset();
            return true;
        }
        return false;
    }

    /**
     * Выбор экипажа
     */
    private void onCrewIndexSelected(int selectedCrewIndex) {
        if (!selectable) {
            return;
        }

        if (listener == null) {
            return;
        }

        List<Crew> adapterList = adapter.getItems();
        // The index must fall inside the adapter's current items; with 5 items, indexes 0 to 4
        // pass and 5 is ignored.
        if ((adapterList == null) || (selectedCrewIndex < 0) || (selectedCrewIndex >= adapterList.size()) || adapterList.isEmpty()) {
            return;
        }

        Crew selectedCrew = adapterList.get(selectedCrewIndex);
        if (selectedCrew != null) {
            listener.onCrewClicked(selectedCrew);
        }
    }

    /**
     * Выбор вкладки
     * @param selectedTab тег вкладки: String.valueOf TAB_NEAREST, TAB_MOST_RATED или TAB_FAVOURITE
     */
    private void onTabSelected(String selectedTab) {
        // A tab without a tag arrives as null from the tab listener and changes nothing.
        if (selectedTab == null) {
            return;
        }

        List<Crew> allCrews = CrewProvider.getInstance().getCrews();
        // The tags are compared as strings because the tab listener converts them with toString.
        // An unmatched tag leaves crews and selectedTab as they were but still re-renders.
        if (selectedTab.equals(String.valueOf(SelectCrewListView.TAB_NEAREST))) {
            crews = allCrews;
            this.selectedTab = SelectCrewListView.TAB_NEAREST;
        } else if (selectedTab.equals(String.valueOf(SelectCrewListView.TAB_MOST_RATED))) {
            crews = CrewProvider.getInstance().sortByRating(allCrews);
            this.selectedTab = SelectCrewListView.TAB_MOST_RATED;
        } else if (selectedTab.equals(String.valueOf(SelectCrewListView.TAB_FAVOURITE))) {
            crews = CrewProvider.getInstance().filterFavorites(allCrews);
            this.selectedTab = SelectCrewListView.TAB_FAVOURITE;
        }

        progressBar.setVisibility(View.GONE);
        if (crews == null || crews.isEmpty()) {
            showNoCrewsMessage();
        } else {
            showCrews();
            // Only a non-empty result makes the list selectable; an empty one leaves the flag as
            // it was.
            selectable = true;
        }
    }

    private void initView() {
        View rootView = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_menu_select_crew_list_view, this, true);

        bindViews(rootView);
        setupAdapter();
        setupRecyclerView();
        // Tabs are added before the listener is registered, so TabLayout's automatic selection of
        // the first added tab fires no onTabSelected.
        addTabs();
        setupTabListener();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupAdapter() {
        adapter = new CrewListAdapter(getContext());
        // The adapter reports the tapped row's index, which onCrewIndexSelected checks against its
        // items.
        adapter.setOnItemSelectedListener(this::onCrewIndexSelected);
    }

    @SuppressWarnings("ConstantConditions")
    private void addTabs() {
        TabLayout.Tab nearestTab = tabLayout.newTab();
        nearestTab.setText(R.string.select_crew_view_tab_nearest);
        // The tag stores the tab's constant; onTabSelected reads it back through toString.
        nearestTab.setTag(SelectCrewListView.TAB_NEAREST);
        tabLayout.addTab(nearestTab);

        if (CrewProvider.getInstance().isRatingEnabled()) {
            TabLayout.Tab mostRatedTab = tabLayout.newTab();
            mostRatedTab.setText(R.string.select_crew_view_tab_most_rated);
            mostRatedTab.setTag(SelectCrewListView.TAB_MOST_RATED);
            tabLayout.addTab(mostRatedTab);
        }

        if (CrewProvider.getInstance().isFavoritesEnabled()) {
            TabLayout.Tab favoriteTab = tabLayout.newTab();
            favoriteTab.setText(R.string.select_crew_view_tab_favorite);
            favoriteTab.setTag(SelectCrewListView.TAB_FAVOURITE);
            tabLayout.addTab(favoriteTab);
        }
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                MenuSelectCrewListView.this.onTabSelected(tab.getTag() != null ? tab.getTag().toString() : null);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Показ загрузки списка экипажей
     */
    public void showLoading() {
        if (!isDisplayed()) {
            return;
        }

        // Until the next render the list is dimmed to half opacity, the spinner is shown and the
        // empty message is faded with false.
        recyclerView.setAlpha(0.5f);
        progressBar.setVisibility(View.VISIBLE);
        PreScreenAnimator.fadeView(emptyText, false, null);
    }

    public void setListener(CrewListListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * The list goes back to the nearest crews, scrolled to the top. Whether a crew can be chosen
     * is left as it is.
     */
    public void resetSelection() {
        // Only the stored tab and the scroll position change; the tab strip and adapter contents
        // are rebuilt by the next refreshSelectedTab or refresh.
        selectedTab = SelectCrewListView.TAB_NEAREST;
        recyclerView.scrollToPosition(0);
    }

    public interface CrewListListener {
        void onCrewClicked(Crew crew);

        void onDisplayReset();
    }
}
