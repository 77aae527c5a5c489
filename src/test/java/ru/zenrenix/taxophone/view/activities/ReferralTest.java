/*
 * Runs one referral flow across two clients in a single test. The owner switches to the company
 * account on the balance screen, then opens "My code" and checks the code, the bonus text and the
 * text handed to the share chooser. The friend signs in, has a wrong code rejected and the owner's
 * code accepted, and the server log must record that use. Finally a link with the code opens
 * MainActivity with the code's route in OrderProvider.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;

/**
 * A client shares their code (drawer, "My code"); a friend enters it (drawer, "Enter code")
 * after a wrong one; a referral link with the code and a route opens the app with that route.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private static final String OWNER_PHONE = "+79990000010";
    private static final String FRIEND_PHONE = "+79001112233";

    @Test
    public void theCodeIsSharedEnteredByAFriendAndItsLinkBringsTheRoute() {
        // the owner, on the company account (the code is offered to cashless clients)
        ActivityController<MainActivity> screen = TestApp.startSignedIn(OWNER_PHONE);
        MainActivity main = screen.get();
        PaymentSteps.menu(main, R.id.nav_item_balance);
        BalanceActivity balance = TestApp.open(BalanceActivity.class).get();
        assertTrue(TestApp.await(() -> balance.findViewById(R.id.balance_scroll).isShown(), 5000));
        // Row 1 of the client-type list is the company account; after leaving the balance screen
        // the main screen runs through pause and resume, as on returning to it.
        TestApp.clickRow(balance, R.id.list_client_types, 1);
        balance.onBackPressed();
        screen.pause().resume();

        PaymentSteps.menu(main, R.id.nav_item_my_code);
        ReferralCodeSharingActivity sharing = TestApp.open(ReferralCodeSharingActivity.class).get();
        String code = TestApp.text(sharing, R.id.referral_sharing_coupon);
        // The code is the assert message, so a failure shows the code that was actually shown.
        assertTrue(code, code.startsWith("TX"));
        assertEquals("You get 200 ₽, your friend gets 150 ₽", TestApp.text(sharing, R.id.referral_sharing_bonus_info));
        PaymentSteps.tapFooter(sharing, R.id.referral_sharing_button);
        // The share button starts a chooser; the Intent being shared is its EXTRA_INTENT extra,
        // and that Intent's EXTRA_TEXT must carry the code.
        Intent send = Shadows.shadowOf(sharing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Мой код в Демо Такси: " + code + " — скидка 150 ₽ на первую поездку", send.getStringExtra(Intent.EXTRA_TEXT));
        sharing.onBackPressed();

        // the friend: a wrong code is refused, the owner's code is taken
        TestApp.signIn(FRIEND_PHONE);
        main = PaymentSteps.relaunch().get();
        PaymentSteps.menu(main, R.id.nav_item_enter_code);
        ReferralCodeEnterActivity enter = TestApp.open(ReferralCodeEnterActivity.class).get();
        EditText field = enter.findViewById(R.id.referral_code_edit);
        Button apply = enter.findViewById(R.id.referral_code_apply);
        field.setText("TX0000");
        apply.performClick();
        // The server's answer arrives later, so each result message is polled for; the "used"
        // message is formatted with the code itself.
        assertTrue(TestApp.await(() -> enter.getString(R.string.fragment_referral_code_rejected).equals(TestApp.text(enter, R.id.referral_code_message)), 5000));
        field.setText(code);
        apply.performClick();
        assertTrue(TestApp.await(() -> enter.getString(R.string.fragment_referral_code_used, code).equals(TestApp.text(enter, R.id.referral_code_message)), 5000));
        assertTrue(TestApp.server().getLogLines().stream().anyMatch(l -> l.contains("used referral code of client")));
        // A third tap, after the code was taken, must finish the screen.
        apply.performClick();
        assertTrue(enter.isFinishing());

        // the link: the app opens with the code's route
        PaymentSteps.openReferralLink(code, "demo-taxi");
        TestApp.open(MainActivity.class);
        assertEquals("Тверская улица, 7", OrderProvider.getInstance().getDepartureAddress().getAddress());
        assertEquals("улица Арбат, 10", OrderProvider.getInstance().getToAddress().getAddress());
    }
}
