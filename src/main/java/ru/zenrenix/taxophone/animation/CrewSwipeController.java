/*
 * Turns horizontal fling gestures into moves through the SelectCrewSwipeStackView item list, shown
 * with three card views: previous, current and next. handleTouch passes touch events to a
 * GestureDetector that wraps SwipeGestureListener. Its left and right callbacks move currentIndex
 * with wrap-around, tell the stack view the new position, slide one card with a 300 ms MARGIN_LEFT
 * animation, and rebind all the cards when that slide ends. The card width read in the constructor
 * may be 0 before layout, so every swipe and setCurrentPosition re-read it while it is still 0.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;

public class CrewSwipeController implements SwipeGestureListener.SwipeListener {
    /**
     * Index into getItems() of the card shown as current. It starts at 0, and the wrap logic keeps
     * it within 0..size-1.
     */
    private int currentIndex;
    private int cardWidth;
    private ViewGroup previousCard;
    private ViewGroup currentCard;
    private ViewGroup nextCard;
    private SelectCrewSwipeStackView swipeStackView;
    private GestureDetector gestureDetector;

    public CrewSwipeController(SelectCrewSwipeStackView swipeStackView, ViewGroup previousCard, ViewGroup currentCard, ViewGroup nextCard) {
        gestureDetector = new GestureDetector((swipeStackView).getContext(), new SwipeGestureListener(this));
        this.swipeStackView = swipeStackView;
        this.previousCard = previousCard;
        this.currentCard = currentCard;
        this.nextCard = nextCard;

        // This is 0 if currentCard has not been measured yet; the swipe handlers fill it in later.
        cardWidth = currentCard.getWidth();
    }

    /**
     * A left swipe: the next card slides in from the right, with its left margin going from
     * cardWidth to 0. For example, with 3 items and index 2, the index is set to -1, so the next
     * index becomes 0.
     */
    private void showNextCard() {
        if (swipeStackView.getItems().isEmpty()) {
            return;
        }

        // Wrap around to the first card
        if (currentIndex == swipeStackView.getItems().size() - 1) {
            currentIndex = -1;
        }

        int nextIndex = currentIndex + 1;
        currentIndex = nextIndex;
        swipeStackView.moveToPosition(nextIndex);

        AnimationTask animation = ViewAnimationUtils.createAnimation(
                nextCard,
                ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT,
                cardWidth,
                0,
                300
        );

        animation.setEndListener(() -> resetNextCard());

        animation.start();
    }

    /**
     * A right swipe: the current card slides out to the right, with its left margin going from 0
     * to cardWidth. For example, with 3 items and index 0, the index is first set to 3, so the new
     * index is 2.
     */
    private void showPreviousCard() {
        if (swipeStackView.getItems().isEmpty()) {
            return;
        }

        // Wrap around to the last card
        if (currentIndex == 0) {
            currentIndex = swipeStackView.getItems().size();
        }

        int prevPosition = currentIndex - 1;
        currentIndex = prevPosition;
        swipeStackView.moveToPosition(prevPosition);

        AnimationTask animation = ViewAnimationUtils.createAnimation(
                currentCard,
                ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT,
                0,
                cardWidth,
                300
        );

        animation.setEndListener(() -> resetCurrentCard());
        animation.start();
    }

    /**
     * After the current card has slid away, all three cards are rebound around the new index, with
     * a neighbour bound only if that neighbour exists. The current card's margin is then put back
     * to 0 so it covers the stack again.
     */
    private void resetCurrentCard() {
        swipeStackView.bindCard(currentIndex, currentCard);

        if (currentIndex > 0) {
            swipeStackView.bindCard(currentIndex - 1, previousCard);
        }

        if (currentIndex < swipeStackView.getItems().size() - 1) {
            swipeStackView.bindCard(currentIndex + 1, nextCard);
        }

        ((ViewGroup.MarginLayoutParams) currentCard.getLayoutParams()).leftMargin = 0;
        currentCard.requestLayout();
    }

    /**
     * Same rebinding as resetCurrentCard, but afterwards the next card is pushed back off-screen
     * to the right at cardWidth, ready for the next left swipe.
     */
    private void resetNextCard() {
        swipeStackView.bindCard(currentIndex, currentCard);

        if (currentIndex > 0) {
            swipeStackView.bindCard(currentIndex - 1, previousCard);
        }

        if (currentIndex < swipeStackView.getItems().size() - 1) {
            swipeStackView.bindCard(currentIndex + 1, nextCard);
        }

        ((ViewGroup.MarginLayoutParams) nextCard.getLayoutParams()).leftMargin = cardWidth;
        nextCard.requestLayout();
    }

    @Override
    public void onSwipeRight() {
        if (cardWidth == 0) {
            cardWidth = currentCard.getWidth();
        }
        showPreviousCard();
    }

    /**
     * The cards are bound before the width is read, so the width can be taken even if binding
     * changes the card.
     */
    public void setCurrentPosition(int position) {
        showCardAt(position);
        if (cardWidth == 0) {
            cardWidth = currentCard.getWidth();
        }
    }

    public void handleTouch(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onSwipeLeft() {
        if (cardWidth == 0) {
            cardWidth = currentCard.getWidth();
        }
        showNextCard();
    }

    /**
     * A null list or a position outside 0..size-1 is ignored, and currentIndex keeps its old
     * value. For example, with 3 items and position 2, items 1 and 2 are bound and nextCard is
     * left with whatever it showed before.
     */
    public void showCardAt(int position) {
        if (swipeStackView.getItems() == null) {
            return;
        }

        if (position < 0 || position >= swipeStackView.getItems().size()) {
            return;
        }

        currentIndex = position;

        if (currentIndex != 0) {
            swipeStackView.bindCard(currentIndex - 1, previousCard);
        }

        if (currentIndex >= 0 && currentIndex < swipeStackView.getItems().size()) {
            swipeStackView.bindCard(currentIndex, currentCard);
        }

        if (currentIndex < swipeStackView.getItems().size() - 1) {
            swipeStackView.bindCard(currentIndex + 1, nextCard);
        }
    }
}
