/*
 * Opens a referral link for code TXABCD twice. Before sign-in, the link must lead to AuthActivity,
 * and after sign-in and a relaunch its route must be in OrderProvider's departure and arrival.
 * Signed in, a link with a different company key must make MainActivity show a dialog that names
 * the company the code is for.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;

/**
 * The referral link before signing in and for another company: the first leads to the
 * sign-in screen and its route is kept for after signing in; the second is refused, naming the
 * company the code is for.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralLinkTest {

    @Test
    public void aLinkWaitsForSignInAndIsRefusedForAnotherCompany() {
        TestApp.startWithCompany(0);
        PaymentSteps.openReferralLink("TXABCD", "demo-taxi");
        TestApp.open(AuthActivity.class);

        TestApp.signIn(TestApp.PHONE);
        // The route is checked only after the relaunch, so it has to outlast the sign-in screen.
        PaymentSteps.relaunch();
        assertEquals("Тверская улица, 7", OrderProvider.getInstance().getDepartureAddress().getAddress());
        assertEquals("улица Арбат, 10", OrderProvider.getInstance().getToAddress().getAddress());

        PaymentSteps.openReferralLink("TXABCD", "city-cab");
        TestApp.open(MainActivity.class);
        // Every shown dialog's android.R.id.message is read, and dialogs without one are skipped,
        // looking for the exact refusal text.
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .anyMatch(m -> m != null && m.getText().toString().equals("This promo code is for Сити Кэб. Choose that taxi company to use it.")));
    }
}
