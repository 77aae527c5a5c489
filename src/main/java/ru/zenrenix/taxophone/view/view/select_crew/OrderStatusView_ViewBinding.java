/*
 * Binds the views of an OrderStatusView layout, namely the status text, progress bar, crew
 * indicator, five button containers, dividers, two guidelines and a flap, to the target's fields,
 * and nulls them on unbind. The constructor performs required Butter Knife lookups by id under the
 * source view, so the layout must contain each id with a compatible type. unbind may be called
 * once.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * The target stays referenced until unbind; after that it holds null.
 */
public final class OrderStatusView_ViewBinding implements Unbinder {
  private OrderStatusView target;

  /**
   * Each id must exist under source or construction throws with the quoted field name. The buttons
   * are typed as ConstraintLayout, so their layout elements must be ConstraintLayouts.
   */
  public OrderStatusView_ViewBinding(OrderStatusView target, View source) {
    this.target = target;

    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
    // The dividers, the large separator and the flap are bound as plain View and need no
    // particular type.
    target.topDivider = Utils.findRequiredView(source, R.id.top_divider, "field 'topDivider'");
    target.bottomDivider = Utils.findRequiredView(source, R.id.bottom_divider, "field 'bottomDivider'");
    target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.crewAvailable = Utils.findRequiredViewAsType(source, R.id.crew_available, "field 'crewAvailable'", ImageView.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
    target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
    target.accelerationButton = Utils.findRequiredViewAsType(source, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
    target.chatButton = Utils.findRequiredViewAsType(source, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
    target.msgCount = Utils.findRequiredViewAsType(source, R.id.msg_count, "field 'msgCount'", TextView.class);
    target.clientComingButton = Utils.findRequiredViewAsType(source, R.id.client_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
    // The numbered guideline ids map in order: guideline_0 becomes guidelineStart and guideline_1
    // becomes guidelineEnd.
    target.guidelineStart = Utils.findRequiredViewAsType(source, R.id.guideline_0, "field 'guidelineStart'", Guideline.class);
    target.guidelineEnd = Utils.findRequiredViewAsType(source, R.id.guideline_1, "field 'guidelineEnd'", Guideline.class);
    // The tabs_large_sep id is bound under the different field name largeDivider.
    target.largeDivider = Utils.findRequiredView(source, R.id.tabs_large_sep, "field 'largeDivider'");
    target.flapView = Utils.findRequiredView(source, R.id.flap, "field 'flapView'");
  }

  /**
   * Drops the view references from the target; a second call throws, as in the generated
   * bindings.
   */
  @Override
  public void unbind() {
    // The target is taken into a local and the field is nulled first, so a repeated call reaches
    // the null check and throws.
    OrderStatusView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field set in the constructor, in the same order.
    target.root = null;
    target.topDivider = null;
    target.bottomDivider = null;
    target.statusView = null;
    target.progressBar = null;
    target.crewAvailable = null;
    target.cancelButton = null;
    target.driverCallButton = null;
    target.accelerationButton = null;
    target.chatButton = null;
    target.msgCount = null;
    target.clientComingButton = null;
    target.guidelineStart = null;
    target.guidelineEnd = null;
    target.largeDivider = null;
    target.flapView = null;
  }
}
