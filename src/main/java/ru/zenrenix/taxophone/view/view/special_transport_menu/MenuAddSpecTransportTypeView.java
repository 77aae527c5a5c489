/*
 * Shows a pager of crew types taken from CrewTypesProvider and lets the user add the type on the
 * current page to the special-transport set. updateView records the pager position and reloads the
 * list. confirmSelection later re-reads the list at that recorded position, adds the type's id to
 * SpecialTransportRepository, sets it paused, and resets the position to -1. Back press hands
 * control to the listener.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.SpecialTransportRepository;
import ru.zenrenix.taxophone.view.view.base.BaseCrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;

public class MenuAddSpecTransportTypeView extends BaseCrewGroupDetailInfoPagerView {

    public MenuAddSpecTransportTypeView(Context context) {
        super(context);
        initViews();
    }

    public MenuAddSpecTransportTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuAddSpecTransportTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Only the upper bound of currentPage is checked here, so callers must make sure it is not
     * negative. A missing list, an out-of-range index, a null entry or a type that is not special
     * transport all leave selectedCrewType null.
     */
    private void updateSelectedType() {
        List<CrewType> specTypes = CrewTypesProvider.getInstance().getCrewTypes(false);
        if (specTypes != null && currentPage < specTypes.size()) {
            CrewType selectedType = specTypes.get(currentPage);
            if (selectedType != null && selectedType.isSpecialTransport()) {
                selectedCrewType = selectedType;
                return;
            }
        }

        selectedCrewType = null;
    }

    private void refreshTypes() {
        List<CrewType> specTypes = CrewTypesProvider.getInstance().getCrewTypes(false);
        if (specTypes == null) {
            return;
        }

        adapter.setCrewTypes(specTypes);

        if (indicator != null) {
            indicator.setupWithViewPager(viewPager, true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateView() {
        // The page is captured before the reload so that a later confirmSelection targets the page
        // shown now, and the old selection is dropped.
        currentPage = viewPager.getCurrentItem();
        selectedCrewType = null;
        refreshTypes();
    }

    public boolean handleBackPress() {
        if (listener != null && isDisplayed()) {
            listener.onDetailSelected(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }

        return false;
    }

    public void confirmSelection() {
        if (currentPage >= 0) {
            updateSelectedType();
            if (selectedCrewType != null) {
                SpecialTransportRepository.getInstance().addCrewType(selectedCrewType.getId());
                SpecialTransportRepository.getInstance().setPaused(true);
            }
        }

        selectedCrewType = null;
        // With -1 stored, a second confirm without an updateView in between adds nothing.
        currentPage = -1;
    }
}
