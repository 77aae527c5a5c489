/*
 * Pages through TransportOrder entries with one TransportOrderFragment per order id, and keeps a
 * list of the fragments currently alive. getItem records each new fragment, and destroyItem drops
 * it. setItems must be called before the pager asks for its count.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.TransportOrder;
import ru.zenrenix.taxophone.view.auth.TransportOrderFragment;

public class SpecTransportPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private List<TransportOrderFragment> fragments = new ArrayList<>();
    private List<TransportOrder> items;

    public SpecTransportPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment each time the pager instantiates this page and adds it to the
        // tracked list.
        TransportOrderFragment transportOrderFragment = TransportOrderFragment.newInstance(items.get(position).getOrderId());
        fragments.add(transportOrderFragment);
        return transportOrderFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    public void setItems(List<TransportOrder> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void clearFragments() {
        fragments.clear();
    }

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    public List<TransportOrderFragment> getFragments() {
        return fragments;
    }
}
