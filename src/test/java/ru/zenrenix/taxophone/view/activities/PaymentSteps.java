/*
 * Shared steps for the payment and order tests, all driving the app's real screens under
 * Robolectric. placeOrder feeds a fixed route into the OrderProvider singleton and runs the main
 * screen's order path, answering any offers it shows. tripToPayment then moves the order on the
 * server and opens FinishOrderActivity, and addCard walks through AddCardActivity and the bank
 * form. Screen changes are played by hand: the caller is paused before a child opens, and leave
 * followed by resume carries the child's result back. The bank page is driven over HTTP, and
 * payment ids are read back from the server log.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TestApp;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** Steps of the payment tests: an order placed from the main screen, the trip's end, a card added, the bank's form. */
final class PaymentSteps {
    private PaymentSteps() {}

    /** The next screen of the class the app starts, passing over others it starts first (offers, prompts). */
    static <T extends Activity> ActivityController<T> openPassing(Class<T> cls, long ms) {
        // settle gets the time left and returns the next intent the app started, or null. Intents
        // for other classes are dropped and the loop runs until the deadline. Example: with ms
        // 10000, an offer screen started first is skipped and a MainActivity started after it is
        // built and set up.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent next = TestApp.settle(end - System.currentTimeMillis());
            if (next != null && next.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildActivity(cls, next).setup();
            }
        }
        // Reached when time runs out with no matching start.
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** The drawer's item, as the user taps it (it must be shown and enabled). */
    static void menu(Activity a, int itemId) {
        com.google.android.material.navigation.NavigationView nav = a.findViewById(R.id.nav_view);
        android.view.MenuItem item = nav.getMenu().findItem(itemId);
        // The item is asserted visible and enabled first, so a test fails here instead of reaching
        // an item a user could not tap.
        assertTrue("menu item hidden or disabled", item.isVisible() && item.isEnabled());
        // performIdentifierAction runs the same handler as a tap on the item.
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /** All texts shown in the view, joined by "|". */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // A view that is not VISIBLE adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView's text is added with a trailing '|', then a ViewGroup's children are walked
        // in order, so a row with texts A and B gives "A|B|".
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** The app opened from a referral link (code, company, Tverskaya 7 to Arbat 10). */
    static void openReferralLink(String code, String tmKey) {
        // The query carries the referral code, the company key and both route points as text and
        // coordinates.
        android.net.Uri link = android.net.Uri.parse("https://taxophone.example/ref").buildUpon()
                .appendQueryParameter("code", code).appendQueryParameter("tm_key", tmKey)
                .appendQueryParameter("from", "Тверская улица, 7").appendQueryParameter("from_lat", "55.7577").appendQueryParameter("from_lon", "37.6136")
                .appendQueryParameter("to", "улица Арбат, 10").appendQueryParameter("to_lat", "55.752").appendQueryParameter("to_lon", "37.599")
                .build();
        // The ACTION_VIEW intent is pinned to InitialActivity with setClass, so the start screen
        // handles the link itself.
        Robolectric.buildActivity(InitialActivity.class, new Intent(Intent.ACTION_VIEW, link)
                .setClass(RuntimeEnvironment.getApplication(), InitialActivity.class)).setup();
    }

    /** The launcher again (the app started anew); returns the main screen it routes to. */
    static ActivityController<MainActivity> relaunch() {
        return TestApp.reach(MainActivity.class, TestApp.launcherIntent());
    }

    /**
     * The route picked (Tverskaya 7 to Arbat 10) and the order button's path run (prepareOrder, then
     * MainActivity.onOrderRequested with its checks); the bonus question answered; returns the
     * crew screen the main screen opens.
     */
    static ActivityController<SelectCrewActivity> placeOrder(MainActivity main, boolean useBonus) {
        // The same route as OrderSteps.createOrder, but here the main screen sends the order.
        OrderProvider orders = OrderProvider.getInstance();
        orders.setDepartureAddress(OrderSteps.address("Тверская улица, 7", 55.7577, 37.6136));
        orders.putAddressBeforeCreating(1, OrderSteps.address("улица Арбат, 10", 55.752, 37.599));
        // A 1 s idle wait lets pending work after the address changes run before prepareOrder.
        TestApp.await(() -> false, 1000);
        orders.prepareOrder();
        // onOrderRequested runs the order button's checks, which may show dialogs instead of
        // ordering at once; the steps below answer them.
        main.onOrderRequested();
        TestApp.await(() -> false, 300);
        // the company's account is offered instead of cash: taken
        if (main.getSupportFragmentManager().findFragmentByTag("CASHLESS_OFFER_DIALOG_TAG") != null) {
            answer(main, "CASHLESS_OFFER_DIALOG_TAG", DialogInterface.BUTTON_POSITIVE);
            TestApp.await(() -> false, 300);
        }
        if (main.getSupportFragmentManager().findFragmentByTag("BONUS_HINT_DIALOG_TAG") != null) {
            // useBonus selects the positive or negative button on the bonus question.
            answer(main, "BONUS_HINT_DIALOG_TAG", useBonus ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        }
        // The crew screen is opened only after all the dialogs are answered.
        return TestApp.open(SelectCrewActivity.class);
    }

    /** An order placed and driven to the trip's end; returns the payment screen the crew screen opens. */
    static ActivityController<FinishOrderActivity> tripToPayment(MainActivity main) {
        ActivityController<SelectCrewActivity> crew = placeOrder(main, false);
        // The order is moved to calc_completed on the server. The pause and resume below make the
        // crew screen reload it and open the payment screen.
        assertTrue(TestApp.server().advanceOrderTo(TestApp.server().getLastOrderId(), "calc_completed"));
        crew.pause().resume();
        ActivityController<FinishOrderActivity> screen = TestApp.open(FinishOrderActivity.class);
        // The screen counts as ready only once the amount text is present; until then TestApp.text
        // gives null.
        assertTrue(TestApp.await(() -> TestApp.text(screen.get(), R.id.finish_order_payment_amount) != null, 5000));
        return screen;
    }

    /**
     * "Add a card" on the payment screen: the card's details, then the bank's form (PaymentAuthActivity)
     * left at once, or confirmed first (the form's button posts to the bank, as the web page would).
     */
    static void addCard(ActivityController<FinishOrderActivity> screen, boolean confirmForm) throws Exception {
        FinishOrderActivity fin = screen.get();
        tapOption(fin, "Add a card");
        // The payment screen is paused before AddCardActivity opens over it, and it is resumed
        // only after both child screens are left.
        screen.pause();
        ActivityController<AddCardActivity> addCtl = TestApp.open(AddCardActivity.class);
        AddCardActivity add = addCtl.get();
        ((android.widget.EditText) add.findViewById(R.id.add_card_number)).setText("4111 1111 1111 1111");
        ((android.widget.EditText) add.findViewById(R.id.add_card_expiry)).setText("12/30");
        ((android.widget.EditText) add.findViewById(R.id.add_card_cvv)).setText("123");
        // The card fields hold fixed test values before the add button is clicked; the bank form
        // opens next.
        add.findViewById(R.id.add_card_button).performClick();
        PaymentAuthActivity form = TestApp.open(PaymentAuthActivity.class).get();
        // With confirmForm the form's page is fetched and posted as a browser would; either way
        // the form is then left at once.
        if (confirmForm) {
            submitForm(Shadows.shadowOf((android.webkit.WebView) form.findViewById(R.id.payment_auth_web_view)).getLastLoadedUrl());
        }
        // leave runs innermost first: the form's result goes to AddCardActivity, then that
        // screen's result goes to the payment screen.
        leave(form, add);
        leave(add, fin);
        screen.resume();
        // A 500 ms idle wait lets the resumed payment screen refresh its options.
        TestApp.await(() -> false, 500);
    }

    /** The screen is left (back); its result goes to the screen that started it. */
    static void leave(Activity done, Activity caller) {
        done.onBackPressed();
        // Because the activities are driven separately, the finished screen's result code and data
        // are delivered to the caller by hand, paired with the intent that started it.
        Shadows.shadowOf(caller).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
    }

    /** What the browser does with the bank's page: its form posted to its action. */
    static void submitForm(String url) throws Exception {
        String page;
        // The whole page is read as UTF-8 from the URL's stream.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        // The first action attribute in the page is the post target. The page text becomes the
        // assertion message when none is found.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        // Sends an empty POST: the output stream is opened and closed with no body, and any status
        // other than 200 fails.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(m.group(1)).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().close();
        assertTrue(post.getResponseCode() == 200);
        post.disconnect();
    }

    /** The id of the last card payment the stand-in took (from its log). */
    static String lastCardPayment(stubserver.StubServer server) {
        // Every log line is scanned and the last match is kept, so with cp-1 and cp-2 both logged
        // the result is cp-2. The result is null when no line matches.
        String payment = null;
        for (String line : server.getLogLines()) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("card payment (cp-\\d+) of").matcher(line);
            if (m.find()) payment = m.group(1);
        }
        return payment;
    }

    /** Nothing of the order's bill is paid on the server. */
    static void assertUnpaid(stubserver.StubServer server, long orderId) {
        // Both paid, compared with 0 within 0.001, and is_payment_done are checked on the server's
        // copy of the order.
        com.google.gson.JsonObject bill = server.getOrder(orderId).getAsJsonObject("bill");
        org.junit.Assert.assertEquals(0.0, bill.get("paid").getAsDouble(), 0.001);
        org.junit.Assert.assertFalse(bill.get("is_payment_done").getAsBoolean());
    }

    /** Taps a button of the AlertDialog shown by the dialog fragment with the tag. */
    static void answer(AppCompatActivity a, String tag, int button) {
        // Fails with the tag in the message when no fragment has it. The cast requires the dialog
        // to be an androidx AlertDialog.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
    }

    /** Taps a FooterButtonView: its inner layout takes the tap when clickable, else the view itself. */
    static void tapFooter(Activity a, int id) {
        ViewGroup button = a.findViewById(id);
        // The inner layout is the first child; when it is not clickable, the outer view takes the
        // click.
        View inner = button.getChildAt(0);
        (inner.isClickable() ? inner : button).performClick();
    }

    /** Taps the payment option row with the title (finish screen, main screen). */
    static void tapOption(Activity a, String title) {
        // Searches the whole window, so the row may sit in any container. A row matches on its
        // type and its title text, and the row's options view is clicked, not the row itself.
        View row = TestApp.find(a.getWindow().getDecorView(), v -> v instanceof ru.zenrenix.taxophone.view.view.PaymentOptionsItemView
                && title.equals(((TextView) v.findViewById(R.id.item_payment_options_title)).getText().toString()));
        assertNotNull("no option " + title, row);
        row.findViewById(R.id.item_payment_options_view).performClick();
    }
}
