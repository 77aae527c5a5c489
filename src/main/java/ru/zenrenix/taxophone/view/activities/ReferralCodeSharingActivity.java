/*
 * Lets the user share their referral code. It shows the code on a coupon background, a bonus
 * description built from the referrer and referral bonus amounts, and two buttons. Share stores
 * the current time as the share time in ReferralProvider, logs an analytics event and opens a
 * system chooser with the share text. Later logs its own event and goes back. onCreate looks up
 * the title, then the buttons, then the coupon and bonus views, and the text setters skip any view
 * that was not found.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.referral.ReferralProvider;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartAppActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class ReferralCodeSharingActivity extends RestartAppActivity {

    private TextView titleView;
    private FooterButtonView shareButton;
    private FooterButtonView nextButton;
    /**
     * Assigned in setupCoupon just before setupBonusInfo reads it; null before that.
     */
    private TextView bonusInfoView;

    public static void start(Context context) {
        Intent intent = new Intent(context, ReferralCodeSharingActivity.class);
        context.startActivity(intent);
    }

    private void onLaterClicked(View view) {
        AnalyticsProvider.getInstance().logEvent("later_clicked");
        onBackPressed();
    }

    private void onShareClicked(View view) {
        ReferralProvider provider = ReferralProvider.getInstance();
        // Stored as epoch milliseconds before the chooser opens, so it records the tap even if the
        // user then cancels sharing.
        provider.setShareTime(new Date().getTime());
        AnalyticsProvider.getInstance().logEvent("share_clicked");
        startActivity(createShareChooser());
    }

    private void setupBonusInfo() {
        if (bonusInfoView != null) {
            String infoFormat = getString(R.string.activity_referral_sharing_bonus_info);
            // The format string receives the referrer bonus first and the referral bonus second,
            // so its placeholders must follow that order.
            String bonus = String.format(infoFormat, ReferralProvider.getInstance().getReferrerBonus(),
                    ReferralProvider.getInstance().getReferralBonus());
            bonusInfoView.setText(bonus);
        }
    }

    private void setupTitle() {
        if (titleView != null) {
            titleView.setText(R.string.activity_referral_sharing_title);
        }
    }

    private void setupButtonTexts() {
        if (shareButton != null) {
            shareButton.setText(R.string.activity_referral_sharing_button_text);
        }

        if (nextButton != null) {
            nextButton.setText(R.string.activity_referral_sharing_next_button_text);
        }
    }

    private void setupButtonListeners() {
        shareButton = findViewById(R.id.referral_sharing_button);
        shareButton.setClickListener(this::onShareClicked);

        nextButton = findViewById(R.id.referral_sharing_next_button);
        nextButton.setTextColor(R.color.primary_text_color);
        // As an ARGB colour, 0 is fully transparent, which leaves this button without a filled
        // background.
        nextButton.setBackgroundColor(0);
        nextButton.setClickListener(this::onLaterClicked);

        // Texts are applied here because the buttons are only looked up in this method;
        // setupButtonTexts' null checks guard the case where a view is missing from the layout.
        setupButtonTexts();
    }

    private void setupCoupon() {
        TextView coupon = findViewById(R.id.referral_sharing_coupon);
        coupon.setText(ReferralProvider.getInstance().getCode());
        coupon.setBackground(DrawableUtils.getDrawable(R.drawable.cupon));

        bonusInfoView = findViewById(R.id.referral_sharing_bonus_info);
        setupBonusInfo();
    }

    private Intent createShareChooser() {
        Intent intent = createShareIntent();
        // Null when Instagram is not installed or has no launchable activity; in that case the
        // chooser shows only the regular ACTION_SEND targets.
        Intent instagramIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        Intent chooser = Intent.createChooser(intent, getString(R.string.activity_referral_sharing_text_title));
        if (instagramIntent != null) {
            // EXTRA_INITIAL_INTENTS places the Instagram launcher entry in the chooser next to the
            // apps that accept the send intent.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{instagramIntent.addCategory(Intent.CATEGORY_LAUNCHER)});
        }
        return chooser;
    }

    private Intent createShareIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, ReferralProvider.getInstance().getShareText());
        // The text/plain type lets any app that accepts plain text appear as a target.
        sendIntent.setType("text/plain");

        return sendIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_referral_code_sharing);
        titleView = findViewById(R.id.referral_sharing_info_title);
        setupTitle();
        setupButtonListeners();
        setupCoupon();
    }
}
