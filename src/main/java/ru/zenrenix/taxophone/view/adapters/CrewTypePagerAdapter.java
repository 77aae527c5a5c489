/*
 * Pages one CrewTypeFragment per crew type and keeps every fragment it creates in a list. A later
 * getItem for a type with the same id returns the stored fragment instead of building a new one.
 * setCrewTypes only replaces the list that getItem and getCount read.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.auth.CrewTypeFragment;

public class CrewTypePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<CrewType> crewTypes;
    private List<CrewTypeFragment> fragments = new ArrayList<>();

    public CrewTypePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Searches the stored fragments linearly by id, so crew types that share an id also share one
     * fragment.
     */
    private CrewTypeFragment getFragment(CrewType crewType){
        if (fragments != null && crewType != null){
            for (CrewTypeFragment f : fragments){
                if (f != null && f.getCrewType() != null && f.getCrewType().getId().equals(crewType.getId())){
                    return f;
                }
            }
        }

        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // crewTypes must be set before the pager asks for a page.
        CrewType crewType = crewTypes.get(position);

        CrewTypeFragment fragment = getFragment(crewType);

        if (fragment == null){
            fragment = CrewTypeFragment.newInstance(crewType);
            fragments.add(fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return (crewTypes != null) ? crewTypes.size() : 0;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }
}
