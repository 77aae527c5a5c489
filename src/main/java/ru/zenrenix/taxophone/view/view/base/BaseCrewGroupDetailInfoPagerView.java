/*
 * Hosts a fragment ViewPager of crew-type detail pages inside a custom view. Setup inflates the
 * pager layout, builds a CrewTypePagerAdapter from the hosting activity's support fragment
 * manager, then wires up the pager, so the adapter must exist before setupPager hands it to the
 * pager. A page-change listener keeps currentPage in step with the selected page. The indicator,
 * listener and selected crew type are only stored here for subclasses to use.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewTypePagerAdapter;
import ru.zenrenix.taxophone.view.view.types.DisplayingType;

public abstract class BaseCrewGroupDetailInfoPagerView extends BaseView {

    protected DetailInfoListener listener;

    protected ViewPager viewPager;

    protected CrewTypePagerAdapter adapter;

    protected TabLayout indicator;

    /**
     * Index of the page last reported by onPageSelected; it stays 0 until the pager reports a
     * selection.
     */
    protected int currentPage;

    protected CrewType selectedCrewType;

    public BaseCrewGroupDetailInfoPagerView(Context context) {
        super(context);
    }

    public BaseCrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCrewGroupDetailInfoPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true the returned view is this view itself, so the pager is looked up
        // among its newly inflated children.
        View layout = inflater.inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        viewPager = layout.findViewById(R.id.pager);
        createAdapter();
        setupPager();
    }

    protected void createAdapter() {
        // Fragment pages need a FragmentManager, which is reached here only when the context is an
        // AppCompatActivity. With any other context, such as a wrapper around the activity,
        // adapter stays null and the pager is given no pages.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            adapter = new CrewTypePagerAdapter(activity.getSupportFragmentManager());
        }
    }

    protected void setupPager() {
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { /* do nothing */ }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) { /* do nothing */ }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);
        viewPager.setAdapter(adapter);
    }

    /**
     * Public, so the menu can refresh subclasses from another package.
     */
    @Override
    public void refresh() {
        super.refresh();
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(DetailInfoListener listener) {
        this.listener = listener;
    }

    public void setSelectedCrewType(CrewType selectedCrewType) {
        this.selectedCrewType = selectedCrewType;
    }

    /**
     * Callback that subclasses use to report a chosen detail view or that it was cleared; this
     * class only stores it.
     */
    public interface DetailInfoListener {

        void onDetailSelected(DisplayingType displayingType);

        void onDetailCleared();
    }

}
