/*
 * Shows the discounts screen: a DiscountsFragment is placed into the container, a close button
 * goes back, and on creation the provider is asked to refresh its discounts and to mark its
 * current ones as viewed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.discounts.DiscountsProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.auth.DiscountsFragment;

public class DiscountsActivity extends RestartAppActivity {

    private ImageView closeButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, DiscountsActivity.class));
    }

    private void onCloseClicked(View v) {
        onBackPressed();
    }

    /**
     * Replaces the container's content with a fresh DiscountsFragment each time the activity is
     * created.
     */
    private void resetFlags() {
        DiscountsFragment discountsFragment = DiscountsFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.discounts_container, discountsFragment)
                .commit();
    }
    
    /**
     * Gives the close button its icon and makes it act like the system back button.
     */
    private void clearPreliminaryOrder() {
        closeButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Marks as viewed whatever getDiscounts returns right after the refresh request.
     */
    private void createDialogs() {
        DiscountsProvider provider = DiscountsProvider.getInstance();
        provider.refreshDiscounts();
        provider.markDiscountsViewed(provider.getDiscounts());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        closeButton = findViewById(R.id.discounts_close);
        resetFlags();
        clearPreliminaryOrder();

        createDialogs();
    }
}
