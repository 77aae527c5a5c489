/*
 * Binds the views of an OrderDetailView layout to the target's fields, and clears those fields
 * again on unbind. The constructor looks up each id under the given source view and stores the
 * match in the matching package-visible field on the target. The fields fall into the sections of
 * the order: track, address, tariff and cost, payment (three title/value line pairs with an icon
 * and a divider), requirements, pre-order time, comment and phone. Lookups use Butter Knife's
 * Utils, so every id is required and a missing one fails during construction. unbind may run once,
 * after which each bound field on the target is null.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

/**
 * Holds the target between construction and unbind; a null here marks the binding as cleared.
 */
public final class OrderDetailView_ViewBinding implements Unbinder {
  /**
   * Set once in the constructor and nulled by unbind before the target's fields are cleared.
   */
  private OrderDetailView target;

  /**
   * Precondition: source's hierarchy must already contain every id below. Butter Knife throws
   * IllegalStateException for a missing id, and the quoted "field '...'" text names the field in
   * that message.
   */
  public OrderDetailView_ViewBinding(OrderDetailView target, View source) {
    this.target = target;

    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
    target.trackTitleTextView = Utils.findRequiredViewAsType(source, R.id.track_title, "field 'trackTitleTextView'", TextView.class);
    target.trackEditImageView = Utils.findRequiredViewAsType(source, R.id.track_edit_icon, "field 'trackEditImageView'", ImageView.class);
    // Clickable and divider areas use findRequiredView without a cast, so any View subclass in the
    // layout satisfies them.
    target.trackClickable = Utils.findRequiredView(source, R.id.track_clickable, "field 'trackClickable'");
    // The layout element for address_view must be an OrdersHistoryAddressView (or a subclass); any
    // other type fails the typed lookup.
    target.ordersAddressView = Utils.findRequiredViewAsType(source, R.id.address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
    target.tariffTitleTextView = Utils.findRequiredViewAsType(source, R.id.tariff_title, "field 'tariffTitleTextView'", TextView.class);
    target.tariffEditImageView = Utils.findRequiredViewAsType(source, R.id.tariff_edit_icon, "field 'tariffEditImageView'", ImageView.class);
    target.tariffClickable = Utils.findRequiredView(source, R.id.tariff_clickable, "field 'tariffClickable'");
    target.tariffNameTextView = Utils.findRequiredViewAsType(source, R.id.tariff_name, "field 'tariffNameTextView'", TextView.class);
    target.orderCostTextView = Utils.findRequiredViewAsType(source, R.id.order_cost, "field 'orderCostTextView'", TextView.class);
    target.paymentTitleTextView = Utils.findRequiredViewAsType(source, R.id.payment_title, "field 'paymentTitleTextView'", TextView.class);
    // Payment ids are numbered from 0 while the fields are named from First. For example,
    // payment_1_line_title goes to paymentSecondLineTextView and payment_2_line_value goes to
    // paymentThirdValueTextView.
    target.paymentFirstLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_title, "field 'paymentFirstLineTextView'", TextView.class);
    target.paymentSecondLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_title, "field 'paymentSecondLineTextView'", TextView.class);
    target.paymentThirdLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_title, "field 'paymentThirdLineTextView'", TextView.class);
    target.paymentFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_value, "field 'paymentFirstValueTextView'", TextView.class);
    target.paymentSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_value, "field 'paymentSecondValueTextView'", TextView.class);
    target.paymentThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_value, "field 'paymentThirdValueTextView'", TextView.class);
    // The payment icon comes from payment_edit_icon, even though its field name drops the "Edit"
    // used by the other sections.
    target.paymentIcon = Utils.findRequiredViewAsType(source, R.id.payment_edit_icon, "field 'paymentIcon'", ImageView.class);
    target.paymentDivider = Utils.findRequiredView(source, R.id.payment_divider, "field 'paymentDivider'");
    target.requirementsTitleTextView = Utils.findRequiredViewAsType(source, R.id.requirements_title, "field 'requirementsTitleTextView'", TextView.class);
    target.requirementsEditImageView = Utils.findRequiredViewAsType(source, R.id.requirements_icon, "field 'requirementsEditImageView'", ImageView.class);
    // Only requirements has a LinearLayout container bound here; the other sections bind single
    // text views for their content.
    target.requirementsLayout = Utils.findRequiredViewAsType(source, R.id.order_requirements, "field 'requirementsLayout'", LinearLayout.class);
    target.requirementsDivider = Utils.findRequiredView(source, R.id.requirements_divider, "field 'requirementsDivider'");
    target.requirementsClickable = Utils.findRequiredView(source, R.id.requirements_clickable, "field 'requirementsClickable'");
    target.preOrderTitleTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_title, "field 'preOrderTitleTextView'", TextView.class);
    // The pre_order_edit_icon id maps to a field carrying an extra "Time" in its name.
    target.preOrderTimeEditImageView = Utils.findRequiredViewAsType(source, R.id.pre_order_edit_icon, "field 'preOrderTimeEditImageView'", ImageView.class);
    target.preOrderDateTimeTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_date_time, "field 'preOrderDateTimeTextView'", TextView.class);
    target.commentTitleTextView = Utils.findRequiredViewAsType(source, R.id.comment_title, "field 'commentTitleTextView'", TextView.class);
    target.commentEditImageView = Utils.findRequiredViewAsType(source, R.id.comment_edit_icon, "field 'commentEditImageView'", ImageView.class);
    target.commentContentTextView = Utils.findRequiredViewAsType(source, R.id.comment_content, "field 'commentContentTextView'", TextView.class);
    target.commentClickable = Utils.findRequiredView(source, R.id.comment_clickable, "field 'commentClickable'");
    target.commentDivider = Utils.findRequiredView(source, R.id.comment_divider, "field 'commentDivider'");
    target.phoneTitleTextView = Utils.findRequiredViewAsType(source, R.id.phone_title, "field 'phoneTitleTextView'", TextView.class);
    target.phoneEditImageView = Utils.findRequiredViewAsType(source, R.id.phone_edit_icon, "field 'phoneEditImageView'", ImageView.class);
    target.phoneContentTextView = Utils.findRequiredViewAsType(source, R.id.phone_content, "field 'phoneContentTextView'", TextView.class);
    target.phoneClickable = Utils.findRequiredView(source, R.id.phone_clickable, "field 'phoneClickable'");
    target.phoneDivider = Utils.findRequiredView(source, R.id.phone_divider, "field 'phoneDivider'");
  }

  /**
   * Drops the view references from the target; a second call throws, as in the generated
   * bindings.
   */
  @Override
  public void unbind() {
    // The target is copied to a local so the binding's own reference can be nulled before the
    // target's fields are cleared.
    OrderDetailView target = this.target;
    // A second unbind finds null here, because the line after this check has already run once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this block, reads of any bound field on the target return null until a new binding is
    // made.
    target.root = null;
    target.trackTitleTextView = null;
    target.trackEditImageView = null;
    target.trackClickable = null;
    target.ordersAddressView = null;
    target.tariffTitleTextView = null;
    target.tariffEditImageView = null;
    target.tariffClickable = null;
    target.tariffNameTextView = null;
    target.orderCostTextView = null;
    target.paymentTitleTextView = null;
    target.paymentFirstLineTextView = null;
    target.paymentSecondLineTextView = null;
    target.paymentThirdLineTextView = null;
    target.paymentFirstValueTextView = null;
    target.paymentSecondValueTextView = null;
    target.paymentThirdValueTextView = null;
    target.paymentIcon = null;
    target.paymentDivider = null;
    target.requirementsTitleTextView = null;
    target.requirementsEditImageView = null;
    target.requirementsLayout = null;
    target.requirementsDivider = null;
    target.requirementsClickable = null;
    target.preOrderTitleTextView = null;
    target.preOrderTimeEditImageView = null;
    target.preOrderDateTimeTextView = null;
    target.commentTitleTextView = null;
    target.commentEditImageView = null;
    target.commentContentTextView = null;
    target.commentClickable = null;
    target.commentDivider = null;
    target.phoneTitleTextView = null;
    target.phoneEditImageView = null;
    target.phoneContentTextView = null;
    target.phoneClickable = null;
    target.phoneDivider = null;
  }
}
