/*
 * Shows crews in three stacked card slots (previous, current, next) that a CrewSwipeController
 * moves in response to touches. This view owns the crew list and the front index, the controller
 * reports a new index through moveToPosition, and bindCard fills a slot with the crew at a given
 * index. Taps on the front card hand that crew to the listener. Every touch goes to the controller
 * first and then to the children. The card binder is released when the view leaves the window.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.CrewSwipeController;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.view.adapters.CarInfoViewHolderBinder;

/**
 * Crew cards stacked one over another: a swipe left shows the next crew, a swipe right the
 * previous one, wrapping around at the ends. CrewSwipeController moves the cards; this view holds
 * the crews and binds a crew into a card.
 */
public class SelectCrewSwipeStackView extends FrameLayout {

    public interface Listener {
        /**
         * The client picked the crew on the front card.
         */
        void onCrewSelected(Crew crew);
    }

    /**
     * Filled by setItems. getItems returns this list itself, so a caller that changes it changes
     * what the cards read.
     */
    private final List<Crew> items = new ArrayList<>();

    private ViewGroup previousCard;
    private ViewGroup currentCard;
    private ViewGroup nextCard;

    private CarInfoViewHolderBinder binder;
    private CrewSwipeController swipeController;
    private Listener listener;

    /**
     * Index in items of the crew on the front card. setItems sets it to 0 and moveToPosition sets
     * it afterwards; it is never checked against the list size here.
     */
    private int currentPosition;

    public SelectCrewSwipeStackView(Context context) {
        super(context);
        initViews();
    }

    public SelectCrewSwipeStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectCrewSwipeStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Each slot holds one inflated card; the controller slides the slots by their left margin.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The stack layout supplies the three slots, and each slot then gets its own card inflated
        // into it, which makes the card the slot's first child. bindCard relies on that.
        inflater.inflate(R.layout.layout_select_crew_swipe_stack_view, this, true);

        previousCard = findViewById(R.id.swipe_stack_previous_card);
        currentCard = findViewById(R.id.swipe_stack_current_card);
        nextCard = findViewById(R.id.swipe_stack_next_card);
        for (ViewGroup card : new ViewGroup[]{previousCard, currentCard, nextCard}) {
            inflater.inflate(R.layout.list_item_crew_card, card, true);
        }

        // Only the front slot listens for taps, so the side slots never select a crew.
        currentCard.setOnClickListener(this::onCurrentCardClick);

        binder = new CarInfoViewHolderBinder(getContext());
        // Built last, once the slots and their cards exist, because the controller is handed all
        // three slots.
        swipeController = new CrewSwipeController(this, previousCard, currentCard, nextCard);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the crews and shows the first one.
     */
    public void setItems(List<Crew> crews) {
        items.clear();
        if (crews != null) {
            items.addAll(crews);
        }
        // This view and the controller are both reset to 0 so they agree on the front crew; no
        // card is bound in this method.
        currentPosition = 0;
        swipeController.setCurrentPosition(0);
    }

    public List<Crew> getItems() {
        return items;
    }

    /**
     * The crew on the current card, or null without crews.
     */
    public Crew getCurrentCrew() {
        // The range check covers an empty list (size 0 with position 0 gives null) and a position
        // left over from a longer list.
        return currentPosition >= 0 && currentPosition < items.size() ? items.get(currentPosition) : null;
    }

    /**
     * Called by the controller when a swipe brings another crew to the front.
     */
    public void moveToPosition(int position) {
        // Stored without a bounds check; getCurrentCrew and bindCard guard their own reads.
        currentPosition = position;
    }

    /**
     * Binds the crew at the index into the card; an index outside the list leaves the card as it
     * is.
     */
    public void bindCard(int index, ViewGroup card) {
        // A null slot or a slot with no card also returns without change.
        if (index < 0 || index >= items.size() || card == null || card.getChildCount() == 0) {
            return;
        }
        Crew crew = items.get(index);
        // A null entry in the list also leaves the card as it was.
        if (crew != null) {
            // Binds into the first child, which is the card inflated into the slot in initViews.
            binder.bind(card.getChildAt(0), crew);
        }
    }

    private void onCurrentCardClick(View view) {
        Crew crew = getCurrentCrew();
        if (listener != null && crew != null) {
            listener.onCrewSelected(crew);
        }
    }

    /**
     * Every touch is read for swipes and still reaches the cards. The gesture is kept even when no
     * card takes it, so its moves and release arrive here too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The controller sees every event first, including events a child consumes, so a swipe
        // that starts on the clickable front card is still tracked.
        swipeController.handleTouch(event);
        // The children's result is ignored, yet normal dispatch still delivers the front card's
        // click.
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Stops the photo loads of the cards.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The binder is created only in initViews, and this is the only place it is released.
        binder.dispose();
        super.onDetachedFromWindow();
    }
}
