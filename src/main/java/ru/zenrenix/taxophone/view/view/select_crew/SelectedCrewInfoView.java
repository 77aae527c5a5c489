/*
 * Holds one crew card that shows the crew passed to setCrew, using the same binder class as the
 * swipe stack cards. The card is inflated once and reused for every crew, and the binder is
 * released when the view leaves the window.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.view.adapters.CarInfoViewHolderBinder;

/**
 * The card of the crew the client has chosen: driver photo, names and car.
 */
public class SelectedCrewInfoView extends FrameLayout {

    private View card;
    private CarInfoViewHolderBinder binder;
    private Crew crew;

    public SelectedCrewInfoView(Context context) {
        super(context);
        initViews();
    }

    public SelectedCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectedCrewInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // attachToRoot false returns the card itself rather than this view, so the reference can
        // be kept for binding; it is then added by hand.
        card = LayoutInflater.from(getContext()).inflate(R.layout.list_item_crew_card, this, false);
        addView(card);
        binder = new CarInfoViewHolderBinder(getContext());
    }

    /**
     * Shows the crew; null leaves the card as it was.
     */
    public void setCrew(Crew crew) {
        // The stored crew is updated even for null, so getCrew can return null while the card
        // still shows the previous crew.
        this.crew = crew;
        if (crew != null) {
            binder.bind(card, crew);
        }
    }

    public Crew getCrew() {
        return crew;
    }

    /**
     * Stops the photo load of the card.
     */
    @Override
    protected void onDetachedFromWindow() {
        binder.dispose();
        super.onDetachedFromWindow();
    }
}
