/*
 * Shows the subgroups of one supergroup as a vertical list. Tapping a row makes that subgroup the
 * selected crew type in CrewTypesProvider and notifies the listener. The supergroup is given
 * through setSuperGroup or, while it is still null, looked up from the currently selected crew
 * type. init builds the list without data. refresh resolves the supergroup, loads its subgroups
 * into the adapter and scrolls to the top.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CrewGroupListView extends BaseView {

    private CrewGroupListener listener;
    /**
     * Looked up only while null. Once set, it stays until setSuperGroup replaces it.
     */
    private CrewType superGroup;

    private CrewTypeAdapter adapter;
    private RecyclerView recyclerView;

    public CrewGroupListView(Context context) {
        super(context);
        init();
    }

    public CrewGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrewGroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Fetches the subgroups again and ignores positions past the end. For example, with 3
     * subgroups, position 3 returns early.
     */
    private void selectUsualGroup(int position) {
        List<CrewType> crewTypes = getUsualGroups();
        if (position > crewTypes.size() - 1) {
            return;
        }

        CrewType crewType = crewTypes.get(position);
        if (crewType == null) return;

        CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onGroupSelected();
        }
    }

    private void bindRecycler(View rootView) {
        recyclerView = rootView.findViewById( R.id.recycler );
    }

    /**
     * The RecyclerView must be bound first, because addDivider and attachAdapter use it. No data
     * reaches the adapter here, only in refresh.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);

        bindRecycler(view);

        resolveSuperGroup();

        addDivider();

        createAdapter();

        attachAdapter();
    }

    /**
     * Runs the lookup only while superGroup is null and a crew type is selected. Otherwise the
     * field keeps its value.
     */
    private void resolveSuperGroup() {
        if (superGroup == null) {
            CrewType selectedCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
            if (selectedCrewType != null) {
                superGroup = CrewTypesProvider.getInstance().getCrewTypeByType(selectedCrewType);
            }
        }
    }

    private void createAdapter() {
        adapter = new CrewTypeAdapter(getContext());
        adapter.setOnItemSelectedListener(this::selectUsualGroup);
    }

    private void attachAdapter() {
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * If the drawable cannot be loaded, no divider is added at all.
     */
    private void addDivider() {
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

        Drawable attrsDivider = ContextCompat.getDrawable(getContext (), R.drawable.attrs_divider);
        if (attrsDivider != null)
        {
            divider.setDrawable(attrsDivider);
            recyclerView.addItemDecoration(divider);
        }
    }

    /**
     * Returns an empty list rather than null when there is no supergroup, so the size check in
     * selectUsualGroup and the adapter both get a valid list.
     */
    private List<CrewType> getUsualGroups() {
        if (superGroup != null) {
            return CrewTypesProvider.getInstance().getSubGroups(superGroup);
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    protected void refresh() {
        resolveSuperGroup();

        adapter.setCrewTypes(getUsualGroups());

        recyclerView.scrollToPosition(0);
    }

    /**
     * Same rule as the pager view: it consumes Back only when a listener is set and the view is
     * displayed.
     */
    public boolean handleBackPress() {
        final boolean shouldHandle = listener != null && isDisplayed();
        if (shouldHandle) {
            listener.onDetailCleared();
            return true;
        }

        return false;
    }

    public void setListener(CrewGroupListener listener) {
        this.listener = listener;
    }

    public interface CrewGroupListener {
        void onDetailCleared();
        void onGroupSelected();
    }

    /**
     * A value set here takes priority, because resolveSuperGroup fills the field only while it is
     * null. Call this before refresh.
     */
    public void setSuperGroup(CrewType superGroup) {
        this.superGroup = superGroup;
    }
}
