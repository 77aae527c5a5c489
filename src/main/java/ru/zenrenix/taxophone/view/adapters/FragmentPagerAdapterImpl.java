/*
 * Pages discount fragments by index, one for each discount in DiscountsProvider. The count is read
 * once in the constructor, so discounts added or removed later do not change this adapter's page
 * count.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.provider.discounts.DiscountsProvider;
import ru.zenrenix.taxophone.view.auth.DiscountsFragment;

public class FragmentPagerAdapterImpl extends androidx.fragment.app.FragmentPagerAdapter {
    private int count;

    public FragmentPagerAdapterImpl(FragmentManager fragmentManager) {
        super(fragmentManager);

        count = DiscountsProvider.getInstance().getDiscounts().size();
    }

    @Override
    public Fragment getItem(int position) {
        return DiscountsFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return count;
    }
}
