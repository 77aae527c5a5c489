/*
 * Runs the screen shown after an order ends, where the rider rates the trip, picks choice chips,
 * marks the driver as favourite or blacklisted, writes a comment and sends feedback. Rating
 * changes go through applyRatingState, which picks a chip set from OrderProvider for the rating
 * band, clears stored selections when the band changes and rebuilds the adapter. Chip taps add or
 * remove choices in OrderProvider. The screen switches between a rating mode and a comment-editing
 * mode by fading two view groups. Sending builds a comment from the selected chips plus free text
 * and posts it with RxJava, then calls CompletionListener. The constructor runs init, and the
 * owner must call initialize afterwards to wire the rating listener and the crew buttons.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.ScreenUtils;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider;
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider;
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteStop;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapter;
import ru.zenrenix.taxophone.view.view.types.BackgroundType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class FinishOrderCompletionView extends BaseView {
  private ConstraintLayout rootLayout;
  private TopBarView topBar;
  private OrderStatisticsView statisticsView;
  private View finishOrderView;

  private FinishOrderCommentAndButtonView commentAndButtonView;

  private LinkToOtherViewView commentLink;
  private LinkToOtherViewView awardLink;

  private RecyclerView choiceRecycler;

  private RatingBar ratingBar;
  private TextView ratingCommentView;
  private View ratingDivider;

  private TextView blacklistButton;
  private TextView favoritesButton;

  private EditText commentEditText;

  private ChoiceAdapter choiceAdapter;

  /**
   * Whole-star rating set by the rating listeners and sent with the feedback; 0 means no rating is
   * chosen.
   */
  private int rating = 0;
  /**
   * Free text, stored only when the editor is closed through the comment button; null until then.
   */
  private String commentText;
  /**
   * Holds "usual", "favourite" or "black". It starts from the current driver and changes through
   * the two buttons and the keep-favourite dialog.
   */
  private String crewType;
  /**
   * Set by the favourites rating listener so that initialize does not reset the rating comment to
   * the default prompt.
   */
  private boolean ratingChanged;
  /**
   * Only rating 3 sets this true. While it is false, the item touch listener intercepts a drag in
   * progress, and its empty onTouchEvent receives the rest of the gesture, so the chip list does
   * not scroll.
   */
  private boolean touchLocked;

  /**
   * Holds the feedback request so that onDetachedFromWindow can drop its callbacks.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  private CompletionListener listener;

  /**
   * Rating band applied last time, or -1 before any rating; applyRatingState compares it with
   * currentState to decide whether to clear the stored choices.
   */
  private int previousState = -1;
  private int currentState = -1;
  /**
   * hiddenViews are shown only in comment mode and animatedViews only in rating mode;
   * showRatingView and showCommentEditor fade them in opposite directions.
   */
  private List<View> hiddenViews;
  private List<View> animatedViews;

  public FinishOrderCompletionView(Context context) {
    super(context);
    init();
  }

  public FinishOrderCompletionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public FinishOrderCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * The order of steps matters: views must be found before they are configured, crewType must be
   * set before initialize reads it, and both view lists must exist before showRatingView iterates
   * them.
   */
  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);

    ratingChanged = false;

    findViews();

    initTopBar();
    initFinishOrderClick();

    initChoices();

    setRatingBarUnselected();

    initCrewType();

    initCommentLink();
    initAwardLink();

    initRatingTouch();

    initAnimatedViews();
    initHiddenViews();

    showRatingView();
  }

  private void findViews() {
    rootLayout = findViewById(R.id.elements_root);
    topBar = findViewById(R.id.top_bar_view);
    statisticsView = findViewById(R.id.finish_order_statistics);
    finishOrderView = findViewById(R.id.finish_order);
    commentLink = findViewById(R.id.finish_order_comment_link);
    awardLink = findViewById(R.id.finish_order_award_link);
    choiceRecycler = findViewById(R.id.choice_recycler);
    ratingBar = findViewById(R.id.finish_order_rating);
    ratingCommentView = findViewById(R.id.finish_order_rating_comment);
    ratingDivider = findViewById(R.id.finish_order_rating_divider);
    blacklistButton = findViewById(R.id.finish_order_btn_add_to_blacklist);
    favoritesButton = findViewById(R.id.finish_order_btn_add_to_favorites);
    commentAndButtonView = findViewById(R.id.finish_order_comment_and_button);
    commentEditText = findViewById(R.id.order_comment);
  }

  private void initAnimatedViews() {
    animatedViews = Collections.unmodifiableList(new ArrayList<View>() {{
      add(findViewById(R.id.finish_order_scroll));
      add(findViewById(R.id.divider_1));
      add(commentLink);
      add(findViewById(R.id.divider_0));
      add(finishOrderView);
    }});
  }

  private void initHiddenViews() {
    hiddenViews = Collections.unmodifiableList(new ArrayList<View>() {{
      add(topBar);
      add(commentEditText);
    }});
  }

  /**
   * finishOrderView stands for the whole rating group, so the group fades in only if it is hidden.
   * The editor group fades out only if the editor is visible. The comment link then shows the
   * saved text, and its colour changes to primary only when that text is non-empty.
   */
  private void showRatingView() {
    if (finishOrderView.getVisibility() != View.VISIBLE) {
      for (View view : animatedViews) {
        view.setAlpha(0.f);
        view.setVisibility(View.VISIBLE);
        view.animate()
            .alpha(1.f)
            .setDuration(200)
            .start();
      }
    }

    if (commentEditText.getVisibility() == View.VISIBLE) {
      for (View view : hiddenViews) {
        view.animate()
            .alpha(0.f)
            .setDuration(200)
            .withEndAction(() -> hideCommentView(view))
            .start();
      }
      hideKeyboard(commentEditText);
    }

    commentLink.setSubtitle(commentText);

    commentAndButtonView.setButtonText(R.string.fragment_referral_code_checked_button);

    if (commentText != null && !commentText.isEmpty()) {
      commentLink.setTextColor(R.color.primary_text_color);
    }

    commentLink.update();
  }

  /**
   * Runs once for each hidden view at the end of its fade. It leaves the view invisible but fully
   * opaque, and disables the editor so it cannot take input while hidden.
   */
  private void hideCommentView(View view) {
    view.setVisibility(View.INVISIBLE);
    view.setAlpha(1.f);
    commentEditText.setEnabled(false);
  }

  private static void hideView(View view) {
    view.setVisibility(View.INVISIBLE);
    view.setAlpha(1.f);
  }

  /**
   * Mirrors showRatingView. The 500 ms delay before focusing is longer than the 200 ms fades, so
   * the keyboard opens only after the editor is shown. A Handler built with no arguments posts to
   * this thread's looper.
   */
  private void showCommentEditor() {
    if (finishOrderView.getVisibility() == View.VISIBLE) {
      for (View view : animatedViews) {
        view.animate()
            .alpha(0.f)
            .setDuration(200)
            .withEndAction(() -> hideView(view))
            .start();
      }
    }

    if (commentEditText.getVisibility() != View.VISIBLE) {
      for (View view : hiddenViews) {
        view.setAlpha(0.f);
        view.setVisibility(View.VISIBLE);
        view.animate()
            .alpha(1.f)
            .setDuration(200)
            .start();
      }
    }

    commentAndButtonView.setButtonText(R.string.fragment_referral_code_checked_button);

    commentEditText.setEnabled(true);

    new Handler().postDelayed(this::focusCommentEditor, 500);
  }

  private void focusCommentEditor() {
    showKeyboard();
    commentEditText.requestFocus();
    // Places the caret after any restored text.
    commentEditText.setSelection(commentEditText.getText().length());
  }

  /**
   * Notifies the listener and records analytics without sending any feedback.
   */
  private void onFinishOrderClick(View view) {
    if (listener != null) {
      listener.onCompleted();
    }

    AnalyticsProvider.getInstance().trackFinishOrderClick();
  }

  /**
   * Loads the last saved comment so that editing resumes from it. Leaving through the top bar does
   * not copy the editor's text back, so those edits are lost.
   */
  private void onCommentLinkClick(View link) {
    commentEditText.setText(commentText);

    showCommentEditor();
  }

  /**
   * Acts as a back action from comment mode: returns to rating mode without saving the editor
   * text.
   */
  private void onTopBarClick(View topBarView) {
    showRatingView();
  }

  private void initTopBar() {
    topBar.setTitle(getContext().getString(R.string.finish_order_user_comment_hint));
    topBar.setClickListener(this::onTopBarClick);
    topBar.setButtonsVisible(true, false);
    topBar.setShouldShowTitle(true);
    topBar.setBackgroundType(BackgroundType.WHITE);
    topBar.refresh();
  }

  private void initFinishOrderClick() {
    finishOrderView.setOnClickListener(this::onFinishOrderClick);
  }

  private void initCommentLink() {
    commentLink.setTextResource(R.string.finish_order_user_comment_hint);
    commentLink.setArrowColor(R.color.accent);
    commentLink.setTextColor(R.color.finish_order_choice_text_color);
    // The click listener goes on the link's inner clickable view, not on the link itself.
    commentLink.getClickable().setOnClickListener(this::onCommentLinkClick);
  }

  /**
   * The award link and its divider are hidden, and no click listener is attached.
   */
  private void initAwardLink() {
    awardLink.setTextResource(R.string.finish_order_user_award_hint);
    awardLink.setArrowColor(R.color.accent);
    awardLink.setTextColor(R.color.finish_order_choice_text_color);
    awardLink.setVisibility(View.GONE);
    findViewById(R.id.divider_2).setVisibility(View.GONE);
  }

  /**
   * Starts with the mixed chip set while the list stays invisible; the first rating change
   * replaces it. Chip taps go to toggleChoice.
   */
  private void initChoices() {
    choiceAdapter = new ChoiceAdapter();

    final OrderProvider provider = OrderProvider.getInstance();

    choiceAdapter.setChoices(buildChoiceItems(provider.getMixedChoices()));
    choiceRecycler.setAdapter(choiceAdapter);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
    choiceRecycler.setLayoutManager(layoutManager);

    choiceRecycler.setVisibility(View.INVISIBLE);

    choiceAdapter.setOnItemSelectedListener(choiceIndex -> toggleChoice(provider, choiceIndex));

    choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
      @Override
      public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
          return !touchLocked;
        }
        return false;
      }
    });
  }

  private void initCrewType() {
    // Falls back to "usual" when there is no current order.
    crewType = getAvailableCrew() != null ? getAvailableCrew().getFavouriteKind() : "usual";
  }

  /**
   * Public entry point the owner calls after construction. It reads the CrewProvider flags to lay
   * out the crew buttons and set their initial highlight.
   */
  @Override
  public void initialize() {
    statisticsView.setCurrentDisplayType("completion");

    initRatingListener();

    updateButtonsLayout();
    initBlacklistButton();
    initFavoritesButton();
    initCommentButton();
  }

  private void initCommentButton() {
    commentAndButtonView.setButtonText(R.string.fragment_referral_code_checked_button);
    commentAndButtonView.update();
    commentAndButtonView.setButtonClickListener(this::onCommentButtonClick);
  }

  /**
   * The same button has two roles: in comment mode it saves the editor text and returns to rating
   * mode; otherwise it sends the feedback.
   */
  private void onCommentButtonClick(View view) {
    if (commentEditText.getVisibility() == View.VISIBLE) {
      commentText = commentEditText.getText().toString();
      showRatingView();
    }
    else {
      onSendClick();
    }
  }

  private void initRatingListener() {
    if (!ratingChanged) {
      ratingCommentView.setText(R.string.finish_order_rating_comment);
    }

    // The favourites listener shows messages that depend on the rating when either crew feature is
    // on; otherwise every rating shows the same message.
    final RatingBar.OnRatingBarChangeListener listener =
        (CrewProvider.getInstance().isBlacklistEnabled() || CrewProvider.getInstance().isFavoritesEnabled())
        ? this::onFavoritesRatingChanged
        : this::onPlainRatingChanged;

    ratingBar.setOnRatingBarChangeListener(listener);
  }

  @SuppressLint("ClickableViewAccessibility")
  private void initRatingTouch() {
    ratingBar.setOnTouchListener(this::onRatingTouch);
  }

  /**
   * The initial highlight is set only when the blacklist is enabled, but the click listener is
   * attached even if the button is hidden.
   */
  private void initBlacklistButton() {
    if (CrewProvider.getInstance().isBlacklistEnabled()) {
      if (crewType.equals("black")) {
        setBlacklistState();
      } else {
        setNeutralState();
      }
    }

    blacklistButton.setOnClickListener(this::onBlacklistClick);
  }

  private void initFavoritesButton() {
    if (CrewProvider.getInstance().isFavoritesEnabled()) {
      if (crewType.equals("favourite")) {
        setFavoriteState();
      } else {
        setNeutralState();
      }
    }

    favoritesButton.setOnClickListener(this::onFavoriteClick);
  }

  /**
   * Covers four cases. With both buttons it only shows them and returns before applyTo, so the
   * layout constraints stay unchanged. With neither, both are hidden. With one, that button is
   * attached to the parent edge on the side the other button would take. The cloned set changes
   * only that one connection.
   */
  private void updateButtonsLayout() {
    final boolean hasFavorites = CrewProvider.getInstance().isFavoritesEnabled();
    final boolean hasBlacklist = CrewProvider.getInstance().isBlacklistEnabled();

    ConstraintSet constraints = new ConstraintSet();
    constraints.clone(rootLayout);

    if (hasBlacklist && hasFavorites) {
      showBothButtons();
      return;
    } else if (!hasBlacklist && !hasFavorites) {
      hideBothButtons();
    } else if (hasBlacklist){
      applyBlacklistLayout(constraints);
    } else {
      applyFavoritesLayout(constraints);
    }

    constraints.applyTo(rootLayout);
  }

  private void showBothButtons() {
    blacklistButton.setVisibility(View.VISIBLE);
    blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
    favoritesButton.setVisibility(View.VISIBLE);
    favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
    setRatingDividerVisibility(VISIBLE);
  }

  private void hideBothButtons() {
    blacklistButton.setVisibility(View.GONE);
    blacklistButton.setText(null);
    favoritesButton.setVisibility(View.GONE);
    favoritesButton.setText(null);

    // Removes the rating comment's margins because no buttons sit next to it.
    final ConstraintLayout.LayoutParams ratingCommentParams = (ConstraintLayout.LayoutParams) ratingCommentView.getLayoutParams();
    ratingCommentParams.setMargins(0, 0, 0, 0);
    ratingCommentView.setLayoutParams(ratingCommentParams);

    ratingDivider.setVisibility(View.GONE);

    ((FrameLayout) ratingDivider).getChildAt(0).setVisibility(View.GONE);
    setRatingDividerVisibility(GONE);
  }

  private void applyBlacklistLayout(ConstraintSet constraints) {
    blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);

    constraints.connect(R.id.finish_order_btn_add_to_blacklist, ConstraintSet.END,
        R.id.elements_root, ConstraintSet.END, 0);

    favoritesButton.setVisibility(View.GONE);
    favoritesButton.setText(null);
    setRatingDividerVisibility(View.VISIBLE);
  }

  private void applyFavoritesLayout(ConstraintSet constraints) {
    favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
    constraints.connect(R.id.finish_order_btn_add_to_favorites, ConstraintSet.START,
        R.id.elements_root, ConstraintSet.START, 0);

    blacklistButton.setVisibility(View.GONE);
    blacklistButton.setText(null);
    setRatingDividerVisibility(View.VISIBLE);
  }

  /**
   * Lets the owner refresh the statistics after the view is built.
   */
  public void reloadStatistics() {
    statisticsView.update();
  }

  /**
   * The chosen button gets the accent colour and an active icon, and the other button gets tinted
   * inactive icons; setNeutralState makes both inactive.
   */
  private void setFavoriteState() {
    favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

    favoritesButton.setCompoundDrawablesWithIntrinsicBounds(
        null, DrawableUtils.getDrawable(R.drawable.icon_favorite_active), null, null);

    blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));

    blacklistButton.setCompoundDrawablesWithIntrinsicBounds(
        null, DrawableUtils.getTintedDrawable(R.drawable.icon_ban_inactive, R.color.finish_order_choice_text_color), null, null);
  }

  private void setBlacklistState() {
    blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

    blacklistButton.setCompoundDrawablesWithIntrinsicBounds(
        null, DrawableUtils.getDrawable(R.drawable.icon_ban_active), null, null);

    favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));

    favoritesButton.setCompoundDrawablesWithIntrinsicBounds(
        null, DrawableUtils.getTintedDrawable(R.drawable.icon_favorite_inactive, R.color.finish_order_choice_text_color), null, null);
  }

  private void setNeutralState() {
    favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));

    favoritesButton.setCompoundDrawablesWithIntrinsicBounds(
        null, DrawableUtils.getTintedDrawable(R.drawable.icon_favorite_inactive, R.color.finish_order_choice_text_color), null, null);

    blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));

    blacklistButton.setCompoundDrawablesWithIntrinsicBounds(
        null, DrawableUtils.getTintedDrawable(R.drawable.icon_ban_inactive, R.color.finish_order_choice_text_color), null, null);
  }

  /**
   * Before Lollipop the existing progress drawable is tinted with a colour filter. From Lollipop
   * on, a tiled drawable resource replaces it.
   */
  private void setRatingBarUnselected() {
    final Drawable progressDrawable = ratingBar.getProgressDrawable();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      progressDrawable.setColorFilter(
          ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color), PorterDuff.Mode.SRC_IN);
    } else {
      ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }
  }

  private void setRatingBarSelected() {
    final Drawable progressDrawable = ratingBar.getProgressDrawable();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      progressDrawable.setColorFilter(
          ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
    } else {
      ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }
  }

  /**
   * Toggles between favourite and usual, and a blacklisted driver becomes favourite. Any other
   * crewType value is left unchanged.
   */
  private void onFavoriteClick(View view) {
    if (crewType.equals("favourite")) {
      crewType = "usual";
      setNeutralState();
    }
    else if (crewType.equals("black") || crewType.equals("usual")) {
      crewType = "favourite";
      setFavoriteState();
    }
  }

  /**
   * Toggles between black and usual, and a favourite driver becomes blacklisted.
   */
  private void onBlacklistClick(View view) {
    if (crewType.equals("black")) {
      crewType = "usual";
      setNeutralState();
    }
    else if (crewType.equals("favourite") || crewType.equals("usual")) {
      crewType = "black";
      setBlacklistState();
    }
  }

  /**
   * Rounds up to whole stars, so 3.5 becomes 4. A rating of 5 gets the rating message, followed on
   * a new line by the favourites message when favourites are enabled and crewType is already
   * favourite. A rating of 4 gets the rating message, and 0 to 3 get the low-rating message. The
   * text is not updated if crewType changes later.
   */
  private void onFavoritesRatingChanged(RatingBar ratingBar, float value, boolean fromTouch) {
    ratingChanged = true;
    ratingBar.setRating((float) Math.ceil(value));
    rating = (int) ratingBar.getRating();

    if (rating == 5) {
      String commentText = CrewProvider.getInstance().getRatingMessage();

      if (CrewProvider.getInstance().isFavoritesEnabled() && crewType.equals("favourite")) {
        commentText += "\n" + CrewProvider.getInstance().getFavoritesMessage();
      }

      ratingCommentView.setText(commentText);
    }
    else if (rating == 4) {
      ratingCommentView.setText(CrewProvider.getInstance().getRatingMessage());
    }
    else if (rating < 4) {
      ratingCommentView.setText(CrewProvider.getInstance().getLowRatingMessage());
    }

    applyRatingState(rating);
  }

  /**
   * Uses the same rounding, but always shows the rating message and does not set ratingChanged.
   */
  private void onPlainRatingChanged(RatingBar ratingBar, float value, boolean fromTouch) {
    ratingBar.setRating((float) Math.ceil(value));
    rating = (int) ratingBar.getRating();

    ratingCommentView.setText(CrewProvider.getInstance().getRatingMessage());

    applyRatingState(rating);
  }

  /**
   * Touch-down turns the stars to the selected colour, and touch-up turns them back if the rating
   * is still 0. Returning false lets the RatingBar handle the touch as usual.
   */
  private boolean onRatingTouch(View view, MotionEvent event) {
    if (event.getAction() != MotionEvent.ACTION_DOWN) {
      if (event.getAction() != MotionEvent.ACTION_UP) {
        return false;
      }
      if (ratingBar.getRating() == 0.f) {
        setRatingBarUnselected();
        return false;
      }
    }
    setRatingBarSelected();
    return false;
  }

  /**
   * Disabled while feedback is being sent and enabled again in both result callbacks.
   */
  private void setControlsEnabled(boolean enabled) {
    ratingBar.setEnabled(enabled);
    commentAndButtonView.setEnabled(enabled);
  }

  /**
   * Ratings 0 to 2 map to negative choices, 3 to mixed choices, and 4 to 5 to positive choices;
   * any other value returns null.
   */
  private List<RouteStop> getChoicesForState(int state) {
    List<RouteStop> choices = null;

    switch (state) {
      case 0:
      case 1:
      case 2:
        choices = OrderProvider.getInstance().getNegativeChoices();
        break;
      case 3:
        choices = OrderProvider.getInstance().getMixedChoices();
        break;
      case 4:
      case 5:
        choices = OrderProvider.getInstance().getPositiveChoices();
        break;
    }

    return choices;
  }

  /**
   * Returns null for null input and skips null entries. An item is marked selected when
   * OrderProvider's selected list contains an equal RouteStop.
   */
  private List<ChoiceAdapter.ChoiceItem> buildChoiceItems(List<RouteStop> choices) {
    if (choices != null) {
      final List<RouteStop> visitedChoices = OrderProvider.getInstance().getSelectedChoices();

      final List<ChoiceAdapter.ChoiceItem> choiceItems = new ArrayList<>();

      for (RouteStop choice : choices) {
        if (choice != null) {
          final ChoiceAdapter.ChoiceItem item = new ChoiceAdapter.ChoiceItem(
              getChoiceIcon(choice.getIndex()), choice.getIndex());

          item.setSelected(visitedChoices != null && visitedChoices.contains(choice));

          choiceItems.add(item);
        }
      }

      return choiceItems;
    }
    return null;
  }

  /**
   * A choice index is a string resource id, which getCommentText also uses as the choice text, and
   * this maps it to an icon. An unknown id gives 0.
   */
  private int getChoiceIcon(int choice) {
    switch (choice) {
      case R.string.finish_order_choice_0_bad_msg:
        return R.drawable.ic_bad_driving;
      case R.string.finish_order_choice_0_good_msg:
        return R.drawable.ic_good_driving;
      case R.string.finish_order_choice_1_bad_msg:
        return R.drawable.ic_bad_driver;
      case R.string.finish_order_choice_1_good_msg:
        return R.drawable.ic_good_driver;
      case R.string.finish_order_choice_2_bad_msg:
        return R.drawable.ic_bad_salon;
      case R.string.finish_order_choice_2_good_msg:
        return R.drawable.ic_good_salon;
      case R.string.finish_order_choice_3_bad_msg:
        return R.drawable.ic_bad_music;
      case R.string.finish_order_choice_3_good_msg:
        return R.drawable.ic_good_music;
      default:
        return 0;
    }
  }

  /**
   * Selections are cleared when the band changes. A rating of 0 clears unless the previous rating
   * was also 0. Ratings 1 and 2 clear only when coming from 3 or above. A rating of 3 clears
   * unless it was already 3. Ratings 4 and 5 clear when coming from below 4, including -1. For
   * example, 5 to 4 keeps the selections and 4 to 2 clears them. Every case then rebuilds the
   * adapter for the new band.
   */
  private void applyRatingState(int state) {
    currentState = state;

    final OrderProvider provider = OrderProvider.getInstance();

    switch (state) {
      case 0:
        setRatingBarUnselected();

        if (previousState != 0) {
          provider.clearSelectedChoices();
        }

        touchLocked = false;

        choiceRecycler.smoothScrollToPosition(0);

        // Fades the list out only if it is not already invisible; hideChoices sets it to invisible
        // at the end.
        if (choiceRecycler.getVisibility() != View.INVISIBLE) {
          choiceRecycler.setVisibility(View.VISIBLE);
          choiceRecycler.animate()
              .alpha(0.f)
              .setDuration(200)
              .withEndAction(this::hideChoices)
              .start();
        }
        break;

      case 1:
      case 2:
        setRatingBarSelected();

        if (previousState > 2) {
          provider.clearSelectedChoices();
        }

        touchLocked = false;

        choiceRecycler.smoothScrollToPosition(0);

        // Fades in from alpha 0 only when the list is hidden, so moving between bands while it is
        // visible does not flash.
        if (choiceRecycler.getVisibility() != View.VISIBLE) {
          choiceRecycler.setAlpha(0.f);
          choiceRecycler.setVisibility(View.VISIBLE);
          choiceRecycler.animate()
              .alpha(1.f)
              .setDuration(200)
              .start();
        }
        break;

      case 3:
        setRatingBarSelected();

        if (previousState != 3) {
          provider.clearSelectedChoices();
        }

        touchLocked = true;

        choiceRecycler.smoothScrollToPosition(0);

        if (choiceRecycler.getVisibility() != View.VISIBLE) {
          choiceRecycler.setAlpha(0.f);
          choiceRecycler.setVisibility(View.VISIBLE);
          choiceRecycler.animate()
              .alpha(1.f)
              .setDuration(200)
              .start();
        }

        // Only the mixed band nudges the list sideways after showing it.
        scrollChoicesIntoView();
        break;

      case 4:
      case 5:
        setRatingBarSelected();

        if (previousState < 4) {
          provider.clearSelectedChoices();
        }

        touchLocked = false;

        choiceRecycler.smoothScrollToPosition(0);

        if (choiceRecycler.getVisibility() != View.VISIBLE) {
          choiceRecycler.setAlpha(0.f);
          choiceRecycler.setVisibility(View.VISIBLE);
          choiceRecycler.animate()
              .alpha(1.f)
              .setDuration(200)
              .start();
        }
        break;
    }

    choiceAdapter.setChoices(buildChoiceItems(getChoicesForState(currentState)));
    previousState = currentState;
    choiceAdapter.notifyDataSetChanged();
  }

  private void hideChoices() {
    choiceRecycler.setVisibility(View.INVISIBLE);
  }

  /**
   * Finds the scroll amount for the nudge. With a 1080 px screen, 300 px items and 16 px margins,
   * the offsets for 1 to 4 items are 748, 448, 148 and -152. At 4 items the overflow of 152
   * exceeds 150, so the loop stops and the list scrolls by 150 px.
   */
  private void scrollChoicesIntoView() {
    final int itemSize = (int) getResources().getDimension(R.dimen.answer_item_width);
    final int horizontalMargin = (int) getResources().getDimension(R.dimen.small_margin);
    final int windowWidth = ScreenUtils.getScreenWidth();

    // find the first item count that overflows the screen by more than half an item
    int offset = 0;
    for (int index = 1; index <= 8; index++) {
      offset = windowWidth - (itemSize * index + horizontalMargin * 2);
      if (offset < 0 && Math.abs(offset) > 0.5d * itemSize) {
        break;
      }
    }

    if (offset < 0) {
      // Whenever the loop stopped early, this gives exactly half an item. A smaller overflow is
      // used only when all 8 items have been tried.
      final int finalOffset = Math.abs(offset) > 0.5d * itemSize ? (int) (itemSize * 0.5d) : Math.abs(offset);

      // Runs 100 ms later, after the smoothScrollToPosition(0) call in applyRatingState.
      new Handler().postDelayed(() -> scrollChoices(finalOffset), 100);
    }
  }

  private void scrollChoices(int offset) {
    choiceRecycler.smoothScrollBy(offset, 0);
  }

  /**
   * Builds a new RouteStop from the item label, so OrderProvider must match choices by value. A
   * position out of range is ignored. Rebuilding the list refreshes the selected flags.
   */
  private void toggleChoice(OrderProvider provider, int pos) {
    List<ChoiceAdapter.ChoiceItem> items = choiceAdapter.getChoices();

    if (items != null && items.size() > pos) {
      ChoiceAdapter.ChoiceItem item = items.get(pos);

      RouteStop choice = new RouteStop(item.getLabel());

      if (provider.isChoiceSelected(choice)) {
        choice.setVisited(false);
        provider.removeChoice(choice);
      } else {
        choice.setVisited(true);
        provider.addChoice(choice);
      }

      choiceAdapter.setChoices(buildChoiceItems(getChoicesForState(currentState)));
      choiceAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Returns null when there is no current order; the driver may also be null.
   */
  private Crew getAvailableCrew() {
    Order order = OrderProvider.getInstance().getCurrentOrder();
    return order != null ? order.getDriver() : null;
  }

  /**
   * Joins the texts of the visited choices with ";" and replaces newlines with spaces, then
   * appends the free text in parentheses. For example, choices A and B with the text "late" give
   * "A;B(late)". With no choices it returns commentText alone, which may be null.
   */
  private String getCommentText() {
    List<RouteStop> visitedChoices = OrderProvider.getInstance().getSelectedChoices();

    List<String> comments = new ArrayList<>();

    if (visitedChoices != null && !visitedChoices.isEmpty()) {
      for (RouteStop choice : visitedChoices) {
        if (choice != null) {
          if (choice.isVisited()) {
            comments.add(getContext().getString(choice.getIndex()).replaceAll("\\n", " "));
          }
        }
      }
    }

    String msg = "";

    if (!comments.isEmpty()) {
      msg = TextUtils.join(";", comments);
    }

    if (!msg.isEmpty()) {
      msg = commentText != null && !commentText.isEmpty()
          ? msg + "(" + commentText + ")"
          : msg;
    } else {
      msg = commentText;
    }

    return msg;
  }

  /**
   * Is always false unless favourites are enabled. Otherwise it is true when crewType differs from
   * the driver's kind, favourite against usual in either direction, or whenever crewType is black.
   */
  private boolean hasCrewChange() {
    boolean crewChanged = false;

    if (CrewProvider.getInstance().isFavoritesEnabled()) {
      final String availableCrewType = getAvailableCrew() != null
          ? getAvailableCrew().getFavouriteKind()
          : "usual";

      crewChanged =
          (availableCrewType.equals("favourite") && crewType.equals("usual")) ||
          (availableCrewType.equals("usual") && crewType.equals("favourite")) ||
          crewType.equals("black");
    }

    return crewChanged;
  }

  /**
   * Feedback is worth sending if any of these holds: a rating, a non-empty comment, or a crew
   * change.
   */
  private boolean canSubmit() {
    if (rating > 0) {
      return true;
    }

    if (commentText != null && !commentText.isEmpty()) {
      return true;
    }

    return hasCrewChange();
  }

  /**
   * With nothing to submit, the screen just completes. For a driver who is already a favourite, a
   * dialog asks whether to keep them, and both answers go on to submitFeedback.
   */
  private void onSendClick() {
    if (!canSubmit()) {
      if (listener != null) {
        listener.onCompleted();

        return;
      }
    }

    final String availableCrewType = getAvailableCrew() != null ? getAvailableCrew().getFavouriteKind() : "usual";

    if (CrewProvider.getInstance().isFavoritesEnabled() && availableCrewType.equals("favourite")) {
      new AlertDialog.Builder(getContext())
          .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
          .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
          .setPositiveButton(R.string.app_yes, this::onKeepDialogConfirm)
          .setNegativeButton(R.string.app_no, this::onKeepDialogCancel)
          .create()
          .show();
    }
    else {
      submitFeedback();
    }
  }

  /**
   * Yes sets crewType to favourite, which overrides a blacklist choice made on this screen.
   */
  private void onKeepDialogConfirm(DialogInterface dialog, int which) {
    crewType = "favourite";

    dialog.dismiss();

    submitFeedback();
  }

  /**
   * No downgrades crewType to usual but keeps a blacklist choice.
   */
  private void onKeepDialogCancel(DialogInterface dialog, int which) {
    if (!"black".equals(crewType)) {
      crewType = "usual";
    }

    dialog.dismiss();

    submitFeedback();
  }

  /**
   * Writes crewType onto the driver object and records analytics. It then sends the rating and
   * comment on the io scheduler and handles the result on the main thread. The subscription is
   * kept so that detaching can drop it.
   */
  private void submitFeedback() {
    setControlsEnabled(false);

    if (getAvailableCrew() != null) {
      getAvailableCrew().setCrewType(crewType);
    }

    if (crewType.equals("black")) {
      AnalyticsProvider.getInstance().trackBlacklistAdded();
    }

    if (crewType.equals("favourite")) {
      AnalyticsProvider.getInstance().trackFavoritesAdded();
    }

    AnalyticsProvider.getInstance().trackRating(rating);

    Disposable sendFeedback = OrderProvider.getInstance().sendFeedback(rating, getCommentText())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::onFeedbackSent, this::onFeedbackError);

    disposables.add(sendFeedback);
  }

  /**
   * A failure also calls the listener, so the screen closes after the error toast.
   */
  private void onFeedbackError(Throwable throwable) throws Exception {
    setControlsEnabled(true);

    Logger.getInstance().logException(throwable);

    Toast.makeText(getContext(), R.string.finish_order_send_feedback_error, Toast.LENGTH_SHORT).show();

    if (listener != null) {
      listener.onCompleted();
    }
  }

  private void onFeedbackSent() throws Exception {
    setControlsEnabled(true);

    Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();

    if (listener != null) {
      listener.onCompleted();
    }
  }

  /**
   * When the divider is a FrameLayout, its first child gets the same visibility.
   */
  private void setRatingDividerVisibility(int visibility) {
    ratingDivider.setVisibility(visibility);
    if (ratingDivider instanceof FrameLayout) {
      final View dividerChild = ((FrameLayout) ratingDivider).getChildAt(0);
      if (dividerChild != null) {
        dividerChild.setVisibility(visibility);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (disposables != null) {
      // clear disposes the pending feedback subscription so its callbacks do not touch this view
      // after detach.
      disposables.clear();
    }

    super.onDetachedFromWindow();
  }

  /**
   * Stores a single listener and replaces any earlier one; null is allowed because each call site
   * checks it.
   */
  public void setListener(final CompletionListener listener) {
    this.listener = listener;
  }

  /**
   * Fired when the screen is done: after a finish click, when there is nothing to submit, or after
   * the feedback succeeds or fails.
   */
  public interface CompletionListener {
    void onCompleted();
  }
}
