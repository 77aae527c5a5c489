/*
 * Shows the guide pages in a ViewPager with a dot indicator, and closing either hands off to the
 * discounts screen or simply goes back. onResume records that the guides have been shown.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.discounts.DiscountsProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.adapters.FragmentPagerAdapterImpl;

public class GuidesActivity extends RestartAppActivity {

    private ViewPager pager;

    private TabLayout dotsTabs;

    private ImageView closeButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GuidesActivity.class));
    }

    private void onCloseClicked(View v) {
        // When discounts should be shown, this screen opens DiscountsActivity and finishes itself,
        // so back from discounts does not return to the guides.
        if (DiscountsProvider.getInstance().shouldShowDiscounts()) {
            DiscountsActivity.start(this);
            finish();
        } else {
            onBackPressed();
        }
    }

    /**
     * The dot tabs are linked with autoRefresh set to true, so they follow the adapter that is set
     * on the pager just after.
     */
    private void resetFlags() {
        dotsTabs.setupWithViewPager(pager, true);
        pager.setAdapter(new FragmentPagerAdapterImpl(getSupportFragmentManager()));
    }
    
    private void clearPreliminaryOrder() {
        closeButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guides);

        pager = findViewById(R.id.guides_pager);
        dotsTabs = findViewById(R.id.guides_dots);
        closeButton = findViewById(R.id.guides_close);
        
        resetFlags();
        clearPreliminaryOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DiscountsProvider.getInstance().markGuidesShown();
    }
}
