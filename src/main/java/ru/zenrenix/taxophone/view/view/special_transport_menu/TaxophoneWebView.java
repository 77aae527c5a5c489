/*
 * Hosts a partner crew type's page in a WebView that is built in code and placed under a top bar
 * inside an inflated ConstraintLayout. The constructor inflates the layout, sets up the top bar
 * and takes the selected crew type from CrewTypesProvider. initialize() then creates the WebView
 * and loads either the partner frame URL or the partner's HTML. The top bar button and
 * handleBackPress share one close path: go back in the frame's history if possible, otherwise
 * notify the CloseListener and detach the WebView.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.util.CallUtils;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Меню партнёра, показывающее содержимое во встроенном веб вью.
 *
 * <p>
 * Веб вью создаётся программно и размещается под верхней панелью.
 * </p>
 *
 * <p>
 * Кнопка на верхней панели закрывает меню. Для фрейма партнёра сначала выполняется переход на
 * предыдущую страницу; если переходить больше некуда, меню закрывается.
 * </p>
 */

public class TaxophoneWebView extends BaseView {
    private ConstraintLayout rootLayout;
    private TopBarView topBar;
    /**
     * Stays null until initialize() runs setupWebView; removeWebView only detaches it from
     * rootLayout and keeps this reference.
     */
    private WebView webView;

    /**
     * loadCrewType stores only PARTNER or FRAME_PARTNER types, but setCrewType stores any value;
     * while it is null, initialize, both back handlers and openPartnerLinkInBrowser do nothing.
     */
    private CrewType crewType;

    private CloseListener listener;

    public interface CloseListener {
        void onClose();
    }

    public TaxophoneWebView(Context context) {
        super(context);
        initViews();
    }

    public TaxophoneWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TaxophoneWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Null or empty URLs are dropped here, so openInBrowser never gets an empty Uri from page
     * links.
     */
    private void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        openInBrowser(url);
    }

    /**
     * Top bar click handler; it closes the menu only when a listener is set, because closing means
     * notifying the listener and then detaching the WebView.
     */
    private void onBackClick(View view) {
        if (listener == null || crewType == null) {
            return;
        }

        CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();

        if (properties == null) {
            return;
        }

        switch (properties) {
            case PARTNER:
                listener.onClose();
                removeWebView();
                break;
            case FRAME_PARTNER:
                // For a framed partner the button walks back through the frame's history first,
                // and closes only when no earlier page is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onClose();
                    removeWebView();
                }
                break;
            // Any other group type, including one set through setCrewType, leaves the button
            // without effect.
            default:
                break;
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for the parsed Uri, started from this
     * view's context.
     */
    private void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        getContext().startActivity(intent);
    }

    private void initViews() {
        // Inflating first is required: setupTopBar and the rootLayout lookup both find views in
        // the inflated layout, and createWebView later adds to rootLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_taxophone_web_view, this,
                true);

        setupTopBar();

        rootLayout = findViewById(R.id.root);

        // Runs in every constructor, so the crew type is the one selected in the provider when the
        // view is built, unless setCrewType replaces it later.
        loadCrewType();
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);

        if (topBar != null) {
            // Routes the top bar button to onBackClick before the bar is initialized.
            topBar.setClickListener(this::onBackClick);
            topBar.setButtonsVisible(true, false);
            topBar.setShouldShowTitle(true);
            topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
            topBar.initialize();
        }
    }

    /**
     * Must run before the settings in initialize() are applied, since it creates the WebView those
     * settings act on.
     */
    private void setupWebView() {
        webView = createWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For PARTNER content every link is handled here and never loads inside the view;
                // other types return false, so the WebView follows the link itself.
                if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
                    if (url == null || url.isEmpty()) {
                        return true;
                    }

                    // Links that start with "http" (http and https) go to an external browser
                    // through openUrl.
                    if (url.startsWith("http")) {
                        openUrl(url);
                    } else if (url.startsWith("tel:")) {
                        // Keeps the text after "tel:" and trims it, so "tel: 123 " yields "123";
                        // an empty number or a context that is not an AppCompatActivity places no
                        // call.
                        String phone = url.substring(url.indexOf("tel:") + "tel:".length()).trim();
                        if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                            CallUtils.makeCall((AppCompatActivity) getContext(), phone);
                        }
                    } else if (url.startsWith("mailto")) {
                        // The mailto address is passed as the recipient of an ACTION_SEND intent
                        // typed message/rfc822, which asks for an email app.
                        MailTo mt = MailTo.parse(url);

                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
                        i.setType("message/rfc822");

                        if (getContext() instanceof AppCompatActivity) {
                            getContext().startActivity(i);
                        }
                    }

                    // Returning true also blocks any other scheme, which does nothing.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Запоминает тип экипажа из провайдера, если он партнёрский.
     */
    private void loadCrewType() {
        // A crew type that is already stored is kept and never replaced by the provider's
        // selection.
        if (crewType != null) {
            return;
        }

        final CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        if (crewType == null) {
            return;
        }

        CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();

        // Only partner groups are remembered; other selected types leave crewType null, so the
        // menu shows nothing.
        if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER
            || crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            this.crewType = crewType;
        }
    }

    /**
     * Создаёт веб вью и размещает его под верхней панелью.
     *
     * @return созданный WebView.
     */
    private WebView createWebView() {
        WebView webView = new WebView(getContext());

        // Zero width and height let the size come from the constraints applied below, which in a
        // ConstraintLayout means filling between the anchors.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
        webView.setLayoutParams(layoutParams);
        // The id is needed because ConstraintSet addresses views only by id.
        webView.setId(R.id.web_view);

        // Index 1 places the WebView second among rootLayout's children, which sets its drawing
        // order relative to the other views.
        rootLayout.addView(webView, 1);

        ConstraintSet constraintSet = new ConstraintSet();

        // Cloning keeps the constraints already set on the top bar and other children; applyTo
        // then rewrites them together with the new ones.
        constraintSet.clone(rootLayout);

        // 3 - верх, 4 - низ, 6 - начало, 7 - конец.
        constraintSet.connect(R.id.web_view, 3, R.id.top_bar_view,
                        4, 0);
        // The WebView fills the space from the top bar's bottom down to the bottom of rootLayout
        // and across its full width.
        constraintSet.connect(R.id.web_view, 6,
                        rootLayout.getId(), 6, 0);
        constraintSet.connect(R.id.web_view, 7, rootLayout.getId(),
                        7, 0);
        constraintSet.connect(R.id.web_view, 4,
                        rootLayout.getId(), 4, 0);

        constraintSet.applyTo(rootLayout);

        return webView;
    }

    /**
     * Удалить веб вью из иерархии представлений.
     */
    private void removeWebView() {
        // Only detaches the view; a later initialize() builds a new WebView rather than reusing
        // this one.
        rootLayout.removeView(webView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initialize() {
        // Without a partner crew type no WebView is created at all.
        if (crewType == null) {
            return;
        }

        setupWebView();

        if (crewType.getName() != null) {
            topBar.setTitle(crewType.getName());
        }

        // A framed partner page gets JavaScript, DOM storage, pinch zoom without on-screen
        // controls and a wide viewport, then loads the partner frame URL.
        if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            // An initial scale of 0 leaves the zoom to the WebView's default, which with a wide
            // viewport fits the page to the screen width.
            webView.setInitialScale(0);

            webView.loadUrl(crewType.getLinkToPartnerFrame());
        } else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
            // An alpha of 1 out of 255 leaves the background almost fully transparent, so the
            // layout behind shows through the HTML.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");

            // The partner's HTML is loaded with a null base URL, and the link handler in
            // setupWebView catches its links.
            webView.loadDataWithBaseURL(null, crewType.getPartnerInfo(), "text/html",
                "utf-8", null);
        }
    }

    /**
     * Returns true when the back press was used for going back in the frame or for closing the
     * menu, and false when the caller should handle it.
     */
    public boolean handleBackPress() {
        if (listener == null) {
            return false;
        }

        // A menu that is not displayed or has no crew type lets the back press pass on.
        if (!isDisplayed() || crewType == null) {
            return false;
        }

        CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();
        if (properties == CrewType.CrewGroupProperties.PARTNER) {
            listener.onClose();
            removeWebView();
            return true;
        } else if (properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                listener.onClose();
                removeWebView();
                return true;
            }
        }

        return false;
    }

    /**
     * Открывает ссылку партнёра в браузере.
     */
    public void openPartnerLinkInBrowser() {
        if (crewType == null) {
            return;
        }

        CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();
        if (properties == null) {
            return;
        }

        // Picks the link by group: the partner site for PARTNER, the frame URL for FRAME_PARTNER;
        // any other group or an empty link opens nothing.
        String link = null;

        if (properties == CrewType.CrewGroupProperties.PARTNER) {
            if (crewType.getLinkToPartnerSite() == null
                || crewType.getLinkToPartnerSite().isEmpty()) {
                return;
            }

            link = crewType.getLinkToPartnerSite();
        } else if (properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            if (crewType.getLinkToPartnerFrame() == null
                || crewType.getLinkToPartnerFrame().isEmpty()) {
                return;
            }

            link = crewType.getLinkToPartnerFrame();
        } else {
            return;
        }

        // Leading and trailing whitespace is trimmed before the link is parsed into a Uri.
        openInBrowser(link.trim());
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }
}
