/*
 * Custom view that shows the tariffs text and configures the shared top bar for the tariffs
 * screen. Each constructor inflates the tariffs layout into this view and binds the text view, so
 * tariffsTextView is set before showTariffs can use it. setupTopBar applies this screen's title,
 * buttons, background and click handling, then refreshes and shows the bar.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.callbacks.Contracts;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class TariffsView extends BaseView implements TariffsContract.View2 {

    @BindView(R.id.tariffs_content)
    public TextView tariffsTextView;

    public TariffsView(Context context) {
        super(context);

        initViews();
    }

    public TariffsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public TariffsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }


    private void initViews() {
        // attachToRoot is false, so inflate returns the layout's root, and addView then adds it as
        // a child explicitly.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_tariffs_view, this, false));
        // The cast to View selects ButterKnife's bind(View) overload, which binds this object's
        // fields against views found in its own hierarchy.
        ButterKnife.bind((View) this);
    }

    @Override
    protected void updateView() {
    }

    @Override
    public void showTariffs(String tariffs) {
        tariffsTextView.setText(tariffs);
    }

    @Override
    public void setupTopBar(TopBarView topBarView, Contracts.ClickListener clickListener) {
        topBarView.setShouldShowTitle(true);
        topBarView.setButtonsVisible(true, false);
        topBarView.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        // A null clickListener is accepted, because OnClickDelegate skips the call in that case.
        topBarView.setClickListener(new OnClickDelegate(clickListener));

        topBarView.setTitle(getContext().getString(R.string.menu_item_tariffs));

        topBarView.refresh();
        topBarView.show();
    }

    public TextView getTariffsTextView() {
        return tariffsTextView;
    }

    public void setTariffsTextView(TextView tariffsTextView) {
        this.tariffsTextView = tariffsTextView;
    }
}
