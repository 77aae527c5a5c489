/*
 * Picks one of two pages for its web view when the view is created: the payment form URL from
 * PaymentProvider, or the policy HTML from TaxiCompanyProvider. The host must call setListener and
 * setConsentView before the view is created, because the choice is made once in onViewCreated and
 * setting a consent view forces the policy page. Page outcomes go back through
 * PaymentAuthListener. The policy branch also tells the consent view whether to offer its box. The
 * web view belongs to this fragment and is torn down with its view.
 */
package ru.zenrenix.taxophone.view.auth;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;

/**
 * Web page of the sign-in and payment screens. It shows the card payment web form while
 * PaymentProvider holds one and no consent view is set; otherwise it shows the taxi company's
 * privacy policy.
 */
public class PaymentAuthFragment extends Fragment {

    /**
     * Hosts override the callbacks of the page they show; the rest do nothing.
     */
    public interface PaymentAuthListener {
        /**
         * The payment form has loaded.
         */
        default void onPaymentSuccess() {
        }

        /**
         * The payment form could not be loaded.
         */
        default void onPaymentFailed() {
        }

        /**
         * There is no privacy policy to show.
         */
        default void resetFlags() {
        }

        /**
         * The privacy policy is shown.
         */
        default void clearPreliminaryOrder() {
        }
    }

    /**
     * The sign-in form around the policy: it offers the consent box only when there is a policy.
     */
    public interface PrivacyConsentView {
        void showPrivacyCheckBox();

        void onPrivacyHidden();
    }

    /**
     * Optional; every call through it is guarded by a null check, so with none set the page
     * outcomes are dropped.
     */
    private PaymentAuthListener listener;
    /**
     * When set, the payment form is never shown, even if a form URL exists.
     */
    private PrivacyConsentView consentView;
    private WebView webView;

    public void setListener(PaymentAuthListener listener) {
        this.listener = listener;
    }

    public void setConsentView(PrivacyConsentView consentView) {
        this.consentView = consentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_auth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field because both page loaders and onDestroyView work on this same instance.
        webView = view.findViewById(R.id.payment_auth_web_view);

        String webFormUrl = PaymentProvider.getInstance().getWebFormUrl();
        // Example: no consent view and a non-empty URL load the form; a consent view, or a null or
        // empty URL, falls through to the policy.
        if (consentView == null && !TextUtils.isEmpty(webFormUrl)) {
            showPaymentForm(webFormUrl);
        } else {
            showPrivacyPolicy();
        }
    }

    @Override
    public void onDestroyView() {
        // Loading stops and the form's client is swapped for a plain one before destroy, so later
        // page callbacks reach a client that does nothing instead of one that calls the listener.
        webView.stopLoading();
        webView.setWebViewClient(new WebViewClient());
        webView.destroy();
        super.onDestroyView();
    }

    /**
     * The bank's form needs scripts. Pages it opens stay in this view. A page that fails to load
     * is reported instead of its finish.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showPaymentForm(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Per-page error flag, read by onPageFinished to tell a failed load from a good one.
            private boolean failed;

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Every new page, including one the form navigates to, starts with a clean flag.
                failed = false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Set before the listener call so that an onPageFinished for the same page does
                // not also report success.
                failed = true;
                if (listener != null) {
                    listener.onPaymentFailed();
                }
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                if (!failed && listener != null) {
                    listener.onPaymentSuccess();
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * The policy is HTML text. Without one the view is hidden and the consent box is not offered.
     */
    private void showPrivacyPolicy() {
        String policy = TaxiCompanyProvider.getInstance().getPrivacyPolicy();

        if (TextUtils.isEmpty(policy)) {
            // A null or empty policy hides the web view instead of leaving a blank page on screen.
            webView.setVisibility(View.GONE);
            if (consentView != null) {
                consentView.onPrivacyHidden();
            }
            if (listener != null) {
                listener.resetFlags();
            }
            return;
        }

        webView.setVisibility(View.VISIBLE);
        // No base URL and no history URL, so the HTML is shown as given, decoded as UTF-8.
        webView.loadDataWithBaseURL(null, policy, "text/html", "UTF-8", null);
        if (consentView != null) {
            consentView.showPrivacyCheckBox();
        }
        if (listener != null) {
            listener.clearPreliminaryOrder();
        }
    }
}
