/*
 * Shows the details of an order being placed or edited (route addresses, tariff, cost, payment
 * split, requirements, pre-order time, comment and a second phone) as one compound view, and
 * reports taps on its editable rows to an OrderDetailListener. Nothing is passed in: every section
 * pulls its data from singleton providers (OrderProvider, CrewTypesProvider, PaymentProvider,
 * RequirementsProvider, AuthProvider, LocaleProvider), so the view only reflects their state as of
 * the last initViews or refresh call. Construction inflates the layout, binds the views with
 * ButterKnife, sets titles and click listeners, then runs each section's update method. refresh
 * repeats those updates, recomputes which rows are tappable, and ends with updateOrderState, which
 * picks edit-icon visibility from the server order state and may change isNewOrder. The isNewOrder
 * flag and OrderProvider.isOrderEditable together form the gate that both the enabled states and
 * the click handlers test.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResult;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.EditableOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.details.OrderAttribute;
import ru.zenrenix.taxophone.provider.payment.PaymentProvider;
import ru.zenrenix.taxophone.provider.payment.models.OrderPayment;
import ru.zenrenix.taxophone.provider.requirement_state.util.RequirementStateUtils;
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.provider.timezone.models.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.DecimalFormatter;
import ru.zenrenix.taxophone.util.NumberUtils;
import ru.zenrenix.taxophone.util.StringUtils;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;

@SuppressLint("NonConstantResourceId")
public final class OrderDetailView extends BaseView {
   /**
    * May be null; every click handler checks for null before calling it, so taps before
    * setListener are silently dropped.
    */
   private OrderDetailListener listener;
   @BindView(R.id.root) public ConstraintLayout root;
   @BindView(R.id.tariff_title) public TextView tariffTitleTextView;
   @BindView(R.id.tariff_name) public TextView tariffNameTextView;
   @BindView(R.id.tariff_edit_icon) public ImageView tariffEditImageView;
   /**
    * Each "clickable" view is the tap target for its row; its enabled state is set in
    * updateClickableStates and some are hidden with GONE by the comment, phone and state-based
    * visibility methods.
    */
   @BindView(R.id.tariff_clickable) public View tariffClickable;
   @BindView(R.id.track_title) public TextView trackTitleTextView;
   @BindView(R.id.track_edit_icon) public ImageView trackEditImageView;
   @BindView(R.id.track_clickable) public View trackClickable;
   @BindView(R.id.address_view) public OrdersHistoryAddressView ordersAddressView;
   @BindView(R.id.order_requirements) public LinearLayout requirementsLayout;
   @BindView(R.id.requirements_title) public TextView requirementsTitleTextView;
   @BindView(R.id.requirements_icon) public ImageView requirementsEditImageView;
   @BindView(R.id.requirements_clickable) public View requirementsClickable;
   @BindView(R.id.requirements_divider) public View requirementsDivider;
   @BindView(R.id.comment_title) public TextView commentTitleTextView;
   @BindView(R.id.comment_content) public TextView commentContentTextView;
   @BindView(R.id.comment_edit_icon) public ImageView commentEditImageView;
   @BindView(R.id.comment_clickable) public View commentClickable;
   @BindView(R.id.comment_divider) public View commentDivider;
   @BindView(R.id.phone_title) public TextView phoneTitleTextView;
   @BindView(R.id.phone_content) public TextView phoneContentTextView;
   @BindView(R.id.phone_edit_icon) public ImageView phoneEditImageView;
   @BindView(R.id.phone_clickable) public View phoneClickable;
   @BindView(R.id.phone_divider) public View phoneDivider;
   @BindView(R.id.pre_order_title) public TextView preOrderTitleTextView;
   @BindView(R.id.pre_order_date_time) public TextView preOrderDateTimeTextView;
   @BindView(R.id.pre_order_edit_icon) public ImageView preOrderTimeEditImageView;
   /**
    * Filled by updateCost; hidden with GONE whenever OrderProvider reports the cost as not
    * visible.
    */
   @BindView(R.id.order_cost) public TextView orderCostTextView;
   @BindView(R.id.payment_divider) public View paymentDivider;
   @BindView(R.id.payment_title) public TextView paymentTitleTextView;
   /**
    * The three payment row pairs are filled from top to bottom by setPaymentOptionsWithBonus or
    * setPaymentOptionsWithoutBonus, which pick how many rows are used.
    */
   @BindView(R.id.payment_0_line_title) public TextView paymentFirstLineTextView;
   @BindView(R.id.payment_0_line_value) public TextView paymentFirstValueTextView;
   @BindView(R.id.payment_edit_icon) public ImageView paymentIcon;
   @BindView(R.id.payment_1_line_title) public TextView paymentSecondLineTextView;
   @BindView(R.id.payment_1_line_value) public TextView paymentSecondValueTextView;
   @BindView(R.id.payment_2_line_title) public TextView paymentThirdLineTextView;
   @BindView(R.id.payment_2_line_value) public TextView paymentThirdValueTextView;
   /**
    * Holds no members; the instance exists only as a static field.
    */
   public static final Companion companion = new Companion();
   /**
    * Both formats are static, so every instance shares them; used to print whole and fractional
    * requirement values.
    */
   private static final DecimalFormat integerFormat = DecimalFormatFactory.createIntegerFormat();
   /**
    * buildRequirementTexts changes this format's minimum fraction digits in place, and the change
    * persists into later calls and other instances until overwritten.
    */
   private static final DecimalFormat decimalFormat = DecimalFormatFactory.createDecimalFormat();
   /**
    * Stays true, so setPaymentOptionsWithoutBonus shows a cash row even when the cash, cashless
    * and card amounts are all zero.
    */
   private final boolean showZeroPayments = true;
   /**
    * Set by setNewOrder and by updateOrderState from the server order state; while true, the
    * tariff, requirements, comment, phone, track and pre-order rows accept taps even when the
    * order itself is not editable.
    */
   private boolean isNewOrder;

   /**
    * Recomputes which rows accept taps. Track needs isTrackAvailable and, when a crew type is
    * selected, that the crew type allows route or destination editing; with no selected crew type
    * only availability counts. The other rows need the order to be editable or new, and
    * requirements additionally need a non-empty requirement list for the selected crew type.
    */
   private final void updateClickableStates() {
      CrewType selectedCrewType = this.getSelectedCrewType();
      if(selectedCrewType != null) {
         this.trackClickable.setEnabled((selectedCrewType.isRouteEditable() || selectedCrewType.isDestinationEditable()) && this.isTrackAvailable());
      } else {
         this.trackClickable.setEnabled(this.isTrackAvailable());
      }

      this.tariffClickable.setEnabled(OrderProvider.getInstance().isOrderEditable() || this.isNewOrder);
      this.requirementsClickable.setEnabled(this.hasRequirements() && (OrderProvider.getInstance().isOrderEditable() || this.isNewOrder));
      this.commentClickable.setEnabled(OrderProvider.getInstance().isOrderEditable() || this.isNewOrder);
      this.phoneClickable.setEnabled(OrderProvider.getInstance().isOrderEditable() || this.isNewOrder);
   }

   /**
    * Binds the address view to the editable order held by OrderProvider, asking the provider to
    * create one first when none exists. Since initViews calls this before every other section
    * update, the later steps read the order this step may have created.
    */
   private final void updateAddresses() {
      EditableOrder order = OrderProvider.getInstance().getEditableOrder();
      if(order != null) {
         this.ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
         this.ordersAddressView.setUpdatedOrder(order);
      } else {
         OrderProvider.getInstance().createEditableOrder();
         this.ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
         this.ordersAddressView.setUpdatedOrder(OrderProvider.getInstance().getEditableOrder());
      }

      // Redraws the address view after its order and display type are set; refresh also calls it
      // once before this method runs.
      this.ordersAddressView.refresh();
   }

   /**
    * Looks up the crew type in CrewTypesProvider by the id value read from the current order and
    * shows its name, or the fake_crew_type_name string when the provider has no match. With no
    * current order the tariff name keeps its previous text.
    */
   private final void updateTariff() {
      Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
      if(currentOrder != null) {
         int crewGroupId = currentOrder.getPassengers();
         CrewType crewType = CrewTypesProvider.getInstance().getCrewTypeById(crewGroupId);
         if(crewType != null) {
            this.tariffNameTextView.setText((CharSequence)crewType.getName());
         } else {
            this.tariffNameTextView.setText(R.string.fake_crew_type_name);
         }
      }

   }

   /**
    * Formats the current order's price. fixedPrice starts from OrderProvider.isFixedPrice and is
    * replaced by isEstimateIsFinal of the crew type whose id equals the editable order's crew type
    * id. For example, if the order's crew type id is 3 and the listed crew type 3 has
    * isEstimateIsFinal false, the price is shown with a leading tilde even when the provider
    * default is fixed.
    */
   private final void updateCost() {
      OrderProvider orderProvider = OrderProvider.getInstance();
      CrewTypesResult crewTypes = CrewTypesProvider.getInstance().getCurrentData();
      boolean fixedPrice = orderProvider.isFixedPrice();
      EditableOrder order = orderProvider.getEditableOrder();
      if(order != null) {
         CrewType orderCrewType = order.getCrewType();
         if(crewTypes != null) {
            List<CrewType> list = crewTypes.getCrewTypes();
            if(list != null && !list.isEmpty()) {
               for(CrewType item : list) {
                  // Objects.equals is used so boxed or null ids compare by value without throwing;
                  // a null order crew type never matches, leaving the provider default.
                  if(orderCrewType != null && Objects.equals(orderCrewType.getId(), item.getId())) {
                     fixedPrice = item.isEstimateIsFinal();
                     break;
                  }
               }
            }
         }
      }

      Order currentOrder = orderProvider.getCurrentOrder();
      String format;
      if(fixedPrice) {
         format = PaymentProvider.getInstance().getCostFormat();
      } else {
         // an approximate cost is marked with a tilde
         format = "~" + PaymentProvider.getInstance().getCostFormat();
      }

      // Visibility 0 is VISIBLE and 8 is GONE. When the cost is visible but there is no current
      // order, the text and visibility are left as they were.
      if(OrderProvider.getInstance().isCostVisible()) {
         if(currentOrder != null) {
            Locale locale = LocaleProvider.getInstance().getSystemLocale();
            // The format is applied with the system locale from LocaleProvider, so digit grouping
            // and decimal separators follow the device settings rather than the app language.
            this.orderCostTextView.setText((CharSequence)String.format(locale, format, currentOrder.getPrice()));
            this.orderCostTextView.setVisibility(0);
         }
      } else {
         this.orderCostTextView.setText((CharSequence)null);
         this.orderCostTextView.setVisibility(8);
      }
   }

   /**
    * Shows the scheduled time row only for pre-orders of the editable order. The time text is
    * rewritten only when both the ISO time and the time zone are present; otherwise the row is
    * shown with whatever text it already had. With no editable order the row is left untouched.
    */
   private final void updatePreOrder() {
      EditableOrder order = OrderProvider.getInstance().getEditableOrder();
      if(order != null) {
         if(order.isPreorder()) {
            String preOrderTime = order.getSourceTimeIso8601();
            TimeZoneInfo timeZone = order.getTimeZone();
            if(preOrderTime != null && timeZone != null) {
               this.preOrderDateTimeTextView.setText((CharSequence)DateUtils.getScheduledTimeWithZone(order, false));
            }

            this.preOrderTitleTextView.setVisibility(0);
            this.preOrderTimeEditImageView.setVisibility(0);
            this.preOrderDateTimeTextView.setVisibility(0);
         } else {
            this.preOrderTitleTextView.setVisibility(8);
            this.preOrderTimeEditImageView.setVisibility(8);
            this.preOrderDateTimeTextView.setVisibility(8);
         }
      }

   }

   /**
    * When payment details are enabled, the title and first row are shown while rows two and three
    * are made INVISIBLE (4), keeping their space until updatePaymentOptions decides which rows to
    * use; when disabled, every payment view is GONE.
    */
   private final void updatePaymentSection() {
      if(PaymentProvider.getInstance().isPaymentDetailsEnabled()) {
         this.paymentTitleTextView.setVisibility(0);
         this.paymentFirstLineTextView.setVisibility(0);
         this.paymentSecondLineTextView.setVisibility(4);
         this.paymentThirdLineTextView.setVisibility(4);
         this.paymentFirstValueTextView.setVisibility(0);
         this.paymentSecondValueTextView.setVisibility(4);
         this.paymentThirdValueTextView.setVisibility(4);
         this.updatePaymentOptions();
      } else {
         this.paymentTitleTextView.setVisibility(8);
         this.paymentFirstLineTextView.setVisibility(8);
         this.paymentSecondLineTextView.setVisibility(8);
         this.paymentThirdLineTextView.setVisibility(8);
         this.paymentFirstValueTextView.setVisibility(8);
         this.paymentSecondValueTextView.setVisibility(8);
         this.paymentThirdValueTextView.setVisibility(8);
      }
   }

   /**
    * Runs once from each constructor. Inflation must come first because the layout is attached to
    * this view and ButterKnife.bind then finds its children; titles and listeners need bound
    * fields, and updateAddresses runs before the other updates so an editable order exists for
    * them.
    */
   private final void initViews() {
      LayoutInflater.from(this.getContext()).inflate(R.layout.layout_order_detail_view, (ViewGroup)this, true);
      ButterKnife.bind((View)this);
      this.setTitles();
      this.setClickListeners();
      this.updateAddresses();
      this.updateTariff();
      this.updateCost();
      this.updatePaymentSection();
      this.updateRequirements();
      this.updatePreOrder();
      this.updateComment();
      this.updatePhone();
   }

   /**
    * Chooses the bonus or non-bonus row layout by whether the bonus amount is above zero. With no
    * payment data, the rows keep the visibility updatePaymentSection just set: first row shown,
    * rows two and three invisible.
    */
   private final void updatePaymentOptions() {
      OrderPayment options = PaymentProvider.getInstance().getOrderPayment();
      if(options != null) {
         OrderStatisticsView.InvoiceParams invoiceParams = this.getInvoiceParams();
         if(options.getBonusAmount() > 0.0D) {
            this.setPaymentOptionsWithBonus(invoiceParams);
         } else {
            this.setPaymentOptionsWithoutBonus(invoiceParams);
         }
      }

   }

   /**
    * Rebuilds the requirement lines of the editable order. The layout is emptied on every call
    * before new lines are added, so repeated refreshes never duplicate them.
    */
   private final void updateRequirements() {
      EditableOrder order = OrderProvider.getInstance().getEditableOrder();
      boolean editMode = OrderProvider.getInstance().isOrderEditing();
      if(order != null) {
         // buildRequirementTexts returns null as well as an empty list when nothing qualifies;
         // both lead to the placeholder branch below.
         List<String> texts = this.buildRequirementTexts(order.getMergedRequirements());
         this.requirementsLayout.removeAllViews();
         if(texts != null && !texts.isEmpty()) {
            for(String text : texts) {
               if(this.getContext() != null) {
                  EllipsizedTextView view = this.createRequirementView(this.getContext());
                  view.setText((CharSequence)text);
                  this.requirementsLayout.addView((View)view);
               }
            }

            this.requirementsLayout.setVisibility(0);
            this.requirementsTitleTextView.setVisibility(0);
            // In this branch the edit icon is INVISIBLE rather than GONE outside edit mode, so the
            // title keeps its alignment.
            this.requirementsEditImageView.setVisibility(editMode ? 0 : 4);
         } else {
            // No requirement text was built. A missing crew group id is read as 0; a negative id
            // returns early, leaving the emptied layout and the current visibilities as they are.
            Integer crewGroupId = order.getCrewGroupId();
            if(crewGroupId == null) {
               crewGroupId = 0;
            }

            if(crewGroupId < 0) {
               return;
            }

            CrewType crewType = CrewTypesProvider.getInstance().getCrewTypeById(crewGroupId);
            if(crewType == null) {
               // Without a known crew type, DefaultCrewType is used so the provider can still be
               // asked for a requirement list.
               crewType = (CrewType)new DefaultCrewType();
            }

            List<Requirement> requirements = RequirementsProvider.getInstance().getRequirementsForCrew(crewType);
            // The whole section, divider included, is hidden when the crew type has no
            // requirements or the order is not being edited, since there would be nothing to show
            // or change.
            if(requirements == null || requirements.isEmpty() || !editMode) {
               this.requirementsLayout.setVisibility(8);
               this.requirementsTitleTextView.setVisibility(8);
               this.requirementsEditImageView.setVisibility(8);
               this.requirementsDivider.setVisibility(8);
               return;
            }

            // In edit mode with available but unselected requirements, a single "-" line is shown
            // so the row stays tappable and visibly empty.
            EllipsizedTextView view = this.createRequirementView(this.getContext());
            view.setText((CharSequence)"-");
            this.requirementsLayout.addView((View)view);
            this.requirementsLayout.setVisibility(0);
            this.requirementsTitleTextView.setVisibility(0);
            this.requirementsEditImageView.setVisibility(editMode ? 0 : 4);
         }

         // Reached from both showing branches; the hiding and early-return paths skip it.
         this.requirementsDivider.setVisibility(0);
      }

   }

   /**
    * Shows the comment row when OrderProvider enables comments, with "-" for a null or empty
    * comment. When comments are disabled the row and its tap target are GONE; when enabled but
    * there is no editable order, nothing changes.
    */
   private final void updateComment() {
      if(OrderProvider.getInstance().isCommentEnabled()) {
         EditableOrder order = OrderProvider.getInstance().getEditableOrder();
         if(order != null) {
            if(order.getComment() != null && order.getComment().length() > 0) {
               this.commentContentTextView.setText((CharSequence)order.getComment());
            } else {
               this.commentContentTextView.setText((CharSequence)"-");
            }

            this.commentTitleTextView.setVisibility(0);
            this.commentContentTextView.setVisibility(0);
            this.commentEditImageView.setVisibility(0);
            this.commentDivider.setVisibility(0);
         }
      } else {
         this.commentTitleTextView.setVisibility(8);
         this.commentContentTextView.setVisibility(8);
         this.commentEditImageView.setVisibility(8);
         this.commentDivider.setVisibility(8);
         this.commentClickable.setVisibility(8);
      }
   }

   /**
    * Shows the number to dial only when it and the user's own phone are both non-empty and differ;
    * otherwise "-" is shown. For example, an order whose dial number equals the signed-in user's
    * phone shows "-".
    */
   private final void updatePhone() {
      if(OrderProvider.getInstance().isOtherPhoneEnabled()) {
         EditableOrder order = OrderProvider.getInstance().getEditableOrder();
         String ownPhone = AuthProvider.getInstance().getUserPhone();
         if(order == null) {
            // With the feature on but no editable order, the row keeps its current state.
            return;
         }

         String phoneText;
         if(order.getPhoneToDial() != null && order.getPhoneToDial().length() > 0 && ownPhone != null
               && ownPhone.length() > 0 && !Objects.equals(order.getPhoneToDial(), ownPhone)) {
            phoneText = order.getPhoneToDial();
         } else {
            phoneText = "-";
         }

         this.phoneContentTextView.setText((CharSequence)phoneText);
         this.phoneTitleTextView.setVisibility(0);
         this.phoneEditImageView.setVisibility(0);
         this.phoneContentTextView.setVisibility(0);
         // The divider under the phone row is shown only for pre-orders and GONE otherwise.
         if(order.isPreorder()) {
            this.phoneDivider.setVisibility(0);
         } else {
            this.phoneDivider.setVisibility(8);
         }
      } else {
         this.phoneTitleTextView.setVisibility(8);
         this.phoneEditImageView.setVisibility(8);
         this.phoneContentTextView.setVisibility(8);
         this.phoneDivider.setVisibility(8);
         this.phoneClickable.setVisibility(8);
      }

   }

   /**
    * Sets the visibility of the requirements section, the track tap state and the per-row edit
    * icons from edit mode and the current order state. Called last in refresh, after
    * updateRequirements, so its requirements visibility overrides the one set there.
    */
   private final void updateOrderState() {
      EditableOrder order = OrderProvider.getInstance().getEditableOrder();
      boolean editMode = OrderProvider.getInstance().isOrderEditing();
      CrewType selectedCrewType = this.getSelectedCrewType();
      final boolean trackEditEnabled = OrderProvider.getInstance().isTrackEditEnabled();
      if(selectedCrewType != null) {
         List<Requirement> requirements = RequirementsProvider.getInstance().getRequirementsForCrew(selectedCrewType);
         List<OrderAttribute> attributes;
         if(order != null) {
            attributes = order.getRequirements();
         } else {
            attributes = null;
         }

         // The section is shown when the selected crew type has requirements and the order is
         // being edited, or when the order already carries an attribute that matches a non-hidden
         // requirement; anything else hides title, icon, list, divider and tap target.
         if(requirements != null && !requirements.isEmpty() && editMode
               || attributes != null && !attributes.isEmpty() && this.hasAnyRequirement(attributes, requirements)) {
            this.requirementsTitleTextView.setVisibility(0);
            this.requirementsEditImageView.setVisibility(editMode ? 0 : 4);
            this.requirementsLayout.setVisibility(0);
            this.requirementsDivider.setVisibility(0);
            this.requirementsClickable.setVisibility(0);
         } else {
            this.requirementsTitleTextView.setVisibility(8);
            this.requirementsEditImageView.setVisibility(8);
            this.requirementsLayout.setVisibility(8);
            this.requirementsDivider.setVisibility(8);
            this.requirementsClickable.setVisibility(8);
         }

         // Track editing is refused when the crew type allows neither route nor destination
         // changes, or when the order is neither editable nor new.
         if(!selectedCrewType.isRouteEditable() && !selectedCrewType.isDestinationEditable() || !this.isTrackAvailable()) {
            this.trackClickable.setEnabled(false);
            // The icon is hidden through post, so the change runs after this method returns and
            // overrides the VISIBLE that a showXxxEditIcons call later in this method may set from
            // isTrackEditEnabled.
            this.trackEditImageView.post(new Runnable() {
               @Override
               public final void run() {
                  OrderDetailView.this.getTrackEditImageView().setVisibility(4);
               }
            });
         } else {
            this.trackEditImageView.post(new Runnable() {
               @Override
               public final void run() {
                  OrderDetailView.this.getTrackEditImageView().getVisibility();
                  boolean enabled = trackEditEnabled;
               }
            });
         }
      }

      // Only in edit mode does the server order state pick the icon set; outside edit mode the
      // read-only layout of updateVisibilityNoOrder is applied.
      if(editMode) {
         Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
         String state;
         if(currentOrder != null) {
            state = currentOrder.getState();
         } else {
            state = null;
         }

         if(state != null) {
            // Each listed state also fixes isNewOrder, which updateClickableStates and the click
            // handlers read afterwards. A null state or an unlisted state changes nothing.
            switch(state) {
            case "crew_assigned":
               this.isNewOrder = false;
               this.showCrewAssignedEditIcons();
               break;
            case "crew_at_place":
               this.isNewOrder = false;
               this.showCrewAtPlaceEditIcons();
               break;
            case "in_queue":
               this.isNewOrder = false;
               this.showInQueueEditIcons();
               break;
            case "new":
               this.isNewOrder = true;
               this.showNewOrderEditIcons();
               break;
            case "client_inside":
               this.isNewOrder = false;
               this.showClientInsideEditIcons();
               break;
            // A refused order keeps its current isNewOrder value and gets the new-order icons
            // again only if it was already treated as new.
            case "driver_refused":
               if(this.isNewOrder) {
                  this.showNewOrderEditIcons();
               }
               break;
            default:
               break;
            }
         }
      } else {
         this.updateVisibilityNoOrder();
      }

   }

   /**
    * Applies the read-only layout used outside edit mode: track, tariff and pre-order icons are
    * INVISIBLE, and the comment, phone and payment rows are shown or hidden by their content,
    * always without a tap target for the phone.
    */
   private final void updateVisibilityNoOrder() {
      EditableOrder order = OrderProvider.getInstance().getEditableOrder();
      boolean paymentEnabled = PaymentProvider.getInstance().isPaymentDetailsEnabled();
      this.trackEditImageView.setVisibility(4);
      this.tariffEditImageView.setVisibility(4);
      this.preOrderTimeEditImageView.setVisibility(4);
      // The comment row is hidden only when an editable order exists and its comment is null or
      // empty; with no editable order at all the row is shown with its icon INVISIBLE.
      if(order != null && (order.getComment() == null || order.getComment().length() == 0)) {
         this.commentTitleTextView.setVisibility(8);
         this.commentEditImageView.setVisibility(8);
         this.commentContentTextView.setVisibility(8);
         this.commentClickable.setVisibility(8);
         this.commentDivider.setVisibility(8);
      } else {
         this.commentTitleTextView.setVisibility(0);
         this.commentEditImageView.setVisibility(4);
         this.commentContentTextView.setVisibility(0);
         this.commentClickable.setVisibility(0);
         this.commentDivider.setVisibility(0);
      }

      String ownPhone = AuthProvider.getInstance().getUserPhone();
      // noPhone is false when there is no editable order, so in that case the phone row is shown.
      boolean noPhone = order != null && (order.getPhoneToDial() == null || order.getPhoneToDial().length() == 0);
      // the phone row is shown only for a phone other than the user's own one
      if(!noPhone && (order == null || order.getPhoneToDial() == null || !Objects.equals(order.getPhoneToDial(), ownPhone))) {
         this.phoneEditImageView.setVisibility(4);
         this.phoneTitleTextView.setVisibility(0);
         this.phoneContentTextView.setVisibility(0);
         this.phoneClickable.setVisibility(8);
         this.phoneDivider.setVisibility(0);
      } else {
         this.phoneEditImageView.setVisibility(8);
         this.phoneTitleTextView.setVisibility(8);
         this.phoneContentTextView.setVisibility(8);
         this.phoneClickable.setVisibility(8);
         this.phoneDivider.setVisibility(8);
      }

      // The payment icon is kept INVISIBLE so the title layout does not shift; the divider follows
      // the payment details switch.
      if(paymentEnabled) {
         this.paymentIcon.setVisibility(4);
         this.paymentDivider.setVisibility(0);
      } else {
         this.paymentIcon.setVisibility(8);
         this.paymentDivider.setVisibility(8);
      }

   }

   /**
    * Returns the comment hint string with every "…" character removed, so a hint such as
    * "Comment…" is used as the title "Comment". The Regex is built from the literal ellipsis
    * character, which has no special meaning in a pattern.
    */
   private final String getCommentTitle() {
      String title = this.getResources().getString(R.string.finish_order_comment_hint);
      CharSequence sequence = (CharSequence)title;
      String result;
      if(StringsKt.contains(sequence, (CharSequence)"…", false)) {
         result = (new Regex("…")).replace(sequence, "");
      } else {
         result = title;
      }

      return result;
   }

   /**
    * Reads the amounts from the current payment options. The server order has no payment type
    * name, so it stays null and the cashless rows use the general title.
    */
   private final OrderStatisticsView.InvoiceParams getInvoiceParams() {
      // Expects getOrderPayment to be non-null: options is dereferenced without a check, and the
      // only caller, updatePaymentOptions, checks for null first.
      PaymentProvider provider = PaymentProvider.getInstance();
      String paymentTypeName = (String)null;
      OrderPayment options = provider.getOrderPayment();
      double bonusValue = options.getBonusAmount();
      double cacheValue = options.getCash();
      double cashlessValue = options.getCashless();
      double cardValue = options.getCard();
      double commValue = options.getCommissionAmount();

      // The InvoiceParams arguments go in the order bonus, cash, cashless, card, commission,
      // payment type name; the payment row methods read them back by these fields.
      return new OrderStatisticsView.InvoiceParams(bonusValue, cacheValue, cashlessValue, cardValue, commValue, paymentTypeName);
   }

   /**
    * Resolves the crew type of the editable order through CrewTypesProvider, reading a missing
    * crew group id as 0. Returns null when there is no editable order or the provider has no crew
    * type for that id.
    */
   private final CrewType getSelectedCrewType() {
      EditableOrder order = OrderProvider.getInstance().getEditableOrder();
      if(order != null) {
         Integer crewGroupId = order.getCrewGroupId();
         if(crewGroupId == null) {
            crewGroupId = 0;
         }

         return CrewTypesProvider.getInstance().getCrewTypeById(crewGroupId.intValue());
      }

      return null;
   }

   /**
    * Returns true as soon as one order attribute matches a requirement that is not hidden. The
    * caller passes a non-null attribute list; an empty attribute list or a null or empty
    * requirement list gives false.
    */
   private final boolean hasAnyRequirement(List<OrderAttribute> attributes, List<Requirement> requirements) {
      if(!attributes.isEmpty() && requirements != null && !requirements.isEmpty()) {
         for(OrderAttribute attribute : attributes) {
            Requirement requirement = attribute.findMatchingRequirement(requirements);
            if(requirement != null && !requirement.isHidden()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Turns requirement states into display lines such as "name - value". It walks the requirement
    * model from RequirementsProvider rather than the states, so lines follow the model's order and
    * states without a matching, non-hidden requirement are ignored. Returns null when there are no
    * states, no model or no requirement list, and an empty list when nothing qualifies.
    */
   private final List<String> buildRequirementTexts(List<? extends OrderAttribute> states) {
      if(states != null && !states.isEmpty()) {
         ArrayList<String> texts = new ArrayList<>();
         RequirementGroup group = RequirementsProvider.getInstance().getRequirementModel();
         if(group != null) {
            List<Requirement> requirements = group.getRequirements();
            if(requirements != null) {
               for(Requirement item : requirements) {
                  if(!item.isHidden()) {
                     Requirement.Value value = item.getValue();
                     Requirement.ValueType valueType = value.getValueType();
                     // Requirements without a value type, or without a state in the order, produce
                     // no line.
                     if(valueType != null) {
                        OrderAttribute state = RequirementStateUtils.findState((List)states, item);
                        if(state != null) {
                           switch(valueType) {
                           // A boolean requirement is listed by name alone, and only when its
                           // state is true; false and null both leave it out.
                           case BOOL:
                              if(state.getBoolValue() != null && state.getBoolValue()) {
                                 texts.add(item.getName());
                              }
                              break;
                           // A missing number is read as 0. Decimal-valued requirements are always
                           // listed; whole-valued ones only when they differ from the
                           // requirement's default.
                           case NUM: {
                              Double number;
                              if(state.getNumValue() != null) {
                                 number = state.getNumValue();
                              } else {
                                 number = 0.0D;
                              }

                              double doubleValue = number;
                              if(value.isDecimalValue()) {
                                 String valueText = String.valueOf(doubleValue);
                                 if(!TextUtils.isEmpty((CharSequence)valueText)) {
                                    float floatValue = (float)doubleValue;
                                    String text;
                                    // When countDecimalPlaces reports no fraction digits the value
                                    // is printed through integerFormat instead.
                                    if(NumberUtils.countDecimalPlaces(floatValue) > 0) {
                                       int fractionDigits = NumberUtils.countDecimalPlaces(floatValue);
                                       // Sets the shared static format's minimum fraction digits
                                       // before formatting, so the formatter below produces at
                                       // least that many digits.
                                       decimalFormat.setMinimumFractionDigits(fractionDigits);
                                       DecimalFormatter formatter = new DecimalFormatter(decimalFormat, fractionDigits);
                                       String current = formatter.formatKeepingScale(valueText, doubleValue);
                                       DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                                       // If current has no decimal separator, indexOf returns -1
                                       // and the substring starts at 0, so fraction is the whole
                                       // formatted string.
                                       String fraction = current.substring(StringsKt.indexOf((CharSequence)current,
                                             symbols.getDecimalSeparator(), 0, false) + 1);
                                       int fractionLength = fraction.length();
                                       String separator = NumberUtils.getDecimalSeparatorString();
                                       // pad the fraction with zeros up to the required number of digits
                                       if(StringsKt.contains(current, separator, false)) {
                                          String padded = current + StringUtils.repeat("0", fractionDigits);
                                          text = String.format("%1$s - %2$s", item.getName(), padded);
                                       } else if(fractionLength >= fractionDigits) {
                                          text = String.format("%1$s - %2$s", item.getName(), formatter.formatKeepingScale(valueText, doubleValue));
                                       } else {
                                          String padded = current + StringUtils.repeat("0", fractionDigits - fractionLength);
                                          text = String.format("%1$s - %2$s", item.getName(), padded);
                                       }
                                    } else {
                                       text = String.format("%1$s - %2$s", item.getName(), integerFormat.format((long)doubleValue));
                                    }

                                    texts.add(text);
                                 }
                                 // Decimal requirements leave the case here, so they skip the
                                 // default comparison that follows for whole-number requirements.
                                 break;
                              }

                              // Both sides are truncated to long before comparing. For example,
                              // with a default of 1, a value of 3 gives "name - 3" and a value of
                              // 1 gives no line.
                              long defaultValue = (long)value.getDecimalValue();
                              long longValue = (long)doubleValue;
                              if(defaultValue != longValue) {
                                 texts.add(String.format("%1$s - %2$s", item.getName(), integerFormat.format(longValue)));
                              }
                              break;
                           }
                           // The fallback to 0.0 makes number non-null, so the null check below
                           // always passes.
                           case NUM_LIST: {
                              Double number;
                              if(state.getNumValue() != null) {
                                 number = state.getNumValue();
                              } else {
                                 number = 0.0D;
                              }

                              if(number != null) {
                                 int intValue = (int)number.doubleValue();
                                 double doubleValue = number;
                                 // A whole value is compared with the default exactly; for
                                 // example, default 2.0 and value 4.0 gives "name - 4".
                                 if(doubleValue - (double)intValue == 0.0D) {
                                    if(value.getDecimalValue() != number.doubleValue()) {
                                       texts.add(String.format("%1$s - %2$s", item.getName(),
                                             integerFormat.format((long)number.doubleValue())));
                                    }
                                 } else if((long)value.getDecimalValue() != (long)number.doubleValue()) {
                                    String valueText = String.valueOf(number.doubleValue());
                                    if(!TextUtils.isEmpty((CharSequence)valueText)) {
                                       int fractionDigits = NumberUtils.countDecimalPlaces((float)number.doubleValue());
                                       DecimalFormatter formatter = new DecimalFormatter(decimalFormat, fractionDigits);
                                       texts.add(String.format("%1$s - %2$s", item.getName(), formatter.formatKeepingScale(valueText, number)));
                                    }
                                 }
                              }
                              break;
                           }
                           // The stored number is an index into the requirement's string options,
                           // truncated to int. With three options, a value of 2 shows the third
                           // option and a value of 3 fails the size check and shows nothing. A
                           // null option is skipped and an empty one is shown as "-".
                           case ENUM: {
                              Double number;
                              if(state.getNumValue() != null) {
                                 number = state.getNumValue();
                              } else {
                                 number = 0.0D;
                              }

                              List<String> listValues = value.getTypeStrListValues();
                              if(listValues != null) {
                                 double size = listValues.size();
                                 if(size > number) {
                                    String option = listValues.get((int)number.doubleValue());
                                    if(option != null) {
                                       texts.add(String.format("%1$s - %2$s", item.getName(),
                                             TextUtils.isEmpty((CharSequence)option) ? "-" : option));
                                    }
                                 }
                              }
                              break;
                           }
                           // A null string is read as empty, and empty strings produce no line.
                           case STR: {
                              String text = state.getStrValue();
                              if(text == null) {
                                 text = "";
                              }

                              if(text.length() > 0) {
                                 texts.add(String.format("%1$s - %2$s", item.getName(), text));
                              }
                              break;
                           }
                           default:
                              break;
                           }
                        }
                     }
                  }
               }

               return texts;
            }
            return null;
         }
         return null;
      }
      return null;
   }

   /**
    * Builds one requirement line: full width (-1, MATCH_PARENT) and wrap-content height (-2),
    * normal sans-serif, text size in pixels (unit 0) taken from the secondary_text_size dimension,
    * and at most two lines cut with an ellipsis at the end.
    */
   private final EllipsizedTextView createRequirementView(Context context) {
      EllipsizedTextView view = new EllipsizedTextView(context);
      view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
      view.setTypeface(Typeface.create("sans-serif", 0));
      view.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.disabled_marker_color));
      view.setTextSize(0, this.getResources().getDimension(R.dimen.secondary_text_size));
      view.setMaxLines(2);
      view.setEllipsize(TextUtils.TruncateAt.END);
      return view;
   }

   /**
    * Same gate as the tariff, comment and phone rows: the order is editable or is treated as new.
    */
   private final boolean isTrackAvailable() {
      return OrderProvider.getInstance().isOrderEditable() || this.isNewOrder;
   }

   /**
    * True when RequirementsProvider returns a non-empty list for the selected crew type; the crew
    * type passed may be null when there is no editable order or no match.
    */
   private final boolean hasRequirements() {
      CrewType selectedCrewType = this.getSelectedCrewType();
      List<Requirement> requirements = RequirementsProvider.getInstance().getRequirementsForCrew(selectedCrewType);
      return requirements != null && !requirements.isEmpty();
   }

   /**
    * Reads the server-side current order, unlike updatePreOrder, which reads the editable order;
    * with no current order the answer is false.
    */
   private final boolean isPreOrder() {
      Order currentOrder = OrderProvider.getInstance().getCurrentOrder();
      if(currentOrder != null) {
         return currentOrder.isPreorder();
      }

      return false;
   }

   /**
    * Every handler checks its gate again at tap time instead of trusting the enabled state set by
    * updateClickableStates, which only changes on refresh.
    */
   private final void setClickListeners() {
      this.trackClickable.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            CrewType crewType = OrderDetailView.selectedCrewTypeOf(OrderDetailView.this);
            // Track taps also go through when no crew type is selected, but they always require
            // track availability and OrderProvider.isTrackEditEnabled.
            if((crewType != null && (crewType.isRouteEditable() || crewType.isDestinationEditable()) || crewType == null)
                  && OrderDetailView.isTrackAvailableFor(OrderDetailView.this)
                  && OrderProvider.getInstance().isTrackEditEnabled()) {
               OrderDetailView.OrderDetailListener listener = OrderDetailView.this.getListener();
               if(listener != null) {
                  listener.onTrackClick();
               }
            }

         }
      }));
      this.tariffClickable.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Tariff taps need an editable or new order, and then either a non-empty crew type
            // list or a new order, so a new order opens the picker even before crew types load.
            if(OrderProvider.getInstance().isOrderEditable() || OrderDetailView.isNewOrderOf(OrderDetailView.this)) {
               CrewTypesResult crewTypes = CrewTypesProvider.getInstance().getCurrentData();
               List<CrewType> list;
               if(crewTypes != null) {
                  list = crewTypes.getCrewTypes();
               } else {
                  list = null;
               }

               if(list != null && !list.isEmpty() || OrderDetailView.isNewOrderOf(OrderDetailView.this)) {
                  OrderDetailView.OrderDetailListener listener = OrderDetailView.this.getListener();
                  if(listener != null) {
                     listener.onTariffClick();
                  }
               }
            }

         }
      }));
      this.requirementsClickable.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            if(OrderDetailView.hasRequirementsFor(OrderDetailView.this) && (OrderProvider.getInstance().isOrderEditable() || OrderDetailView.isNewOrderOf(OrderDetailView.this))) {
               OrderDetailView.OrderDetailListener listener = OrderDetailView.this.getListener();
               if(listener != null) {
                  listener.onRequirementsClick();
               }
            }

         }
      }));
      // This tap target has no bound field and is looked up directly, so the inflated layout must
      // contain pre_order_date_time_clickable.
      View preOrderClickable = this.findViewById(R.id.pre_order_date_time_clickable);
      preOrderClickable.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Pre-order taps pass for pre-orders of the current order or for new orders,
            // regardless of whether the order is editable.
            if(OrderDetailView.isPreOrderFor(OrderDetailView.this) || OrderDetailView.isNewOrderOf(OrderDetailView.this)) {
               OrderDetailView.OrderDetailListener listener = OrderDetailView.this.getListener();
               if(listener != null) {
                  listener.onPreOrderClick();
               }
            }

         }
      }));
      this.commentClickable.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            if(OrderProvider.getInstance().isOrderEditable() || OrderDetailView.isNewOrderOf(OrderDetailView.this)) {
               OrderDetailView.OrderDetailListener listener = OrderDetailView.this.getListener();
               if(listener != null) {
                  listener.onCommentClick();
               }
            }

         }
      }));
      this.phoneClickable.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Phone taps pass only for new orders; an editable existing order does not open the
            // phone editor here.
            if(OrderDetailView.isNewOrderOf(OrderDetailView.this)) {
               OrderDetailView.OrderDetailListener listener = OrderDetailView.this.getListener();
               if(listener != null) {
                  listener.onPhoneClick();
               }
            }

         }
      }));
   }

   /**
    * Sets fixed titles once after binding; the comment title comes from getCommentTitle without
    * its trailing ellipsis.
    */
   private final void setTitles() {
      this.trackTitleTextView.setText(R.string.order_detail_track_title);
      this.tariffTitleTextView.setText(R.string.order_detail_tariff_title);
      this.paymentTitleTextView.setText(R.string.order_detail_payments_title);
      this.requirementsTitleTextView.setText(R.string.requirements_views_list_title);
      this.preOrderTitleTextView.setText(R.string.requirements_views_pre_order_title);
      this.commentTitleTextView.setText((CharSequence)this.getCommentTitle());
      this.phoneTitleTextView.setText(R.string.menu_select_other_phone_desc);
   }

   /**
    * Resource-based titles have every ":" removed, so a label such as "Card:" shows as "Card"; a
    * null value is shown as an empty string.
    */
   private final void setFirstPaymentRow(int res, String value) {
      String text = this.getResources().getString(res);
      String title = StringsKt.replace(text, ":", "", false);
      this.setPaymentRow(this.paymentFirstLineTextView, this.paymentFirstValueTextView, title, value == null ? "" : value);
   }

   private final void setFirstPaymentRowText(String title, String value) {
      this.setPaymentRow(this.paymentFirstLineTextView, this.paymentFirstValueTextView, title == null ? "" : title, value == null ? "" : value);
   }

   private final void setSecondPaymentRow(int res, String value) {
      String text = this.getResources().getString(res);
      String title = StringsKt.replace(text, ":", "", false);
      this.setPaymentRow(this.paymentSecondLineTextView, this.paymentSecondValueTextView, title, value);
   }

   private final void setSecondPaymentRowText(String title, String value) {
      this.setPaymentRow(this.paymentSecondLineTextView, this.paymentSecondValueTextView, title == null ? "" : title, value == null ? "" : value);
   }

   private final void setThirdPaymentRow(int res, String value) {
      String text = this.getResources().getString(res);
      String title = StringsKt.replace(text, ":", "", false);
      this.setPaymentRow(this.paymentThirdLineTextView, this.paymentThirdValueTextView, title, value);
   }

   private final void setThirdPaymentRowText(String title, String value) {
      this.setPaymentRow(this.paymentThirdLineTextView, this.paymentThirdValueTextView, title == null ? "" : title, value == null ? "" : value);
   }

   /**
    * Used for cashless rows: a null or empty payment type name is replaced with the cashless label
    * without its colon.
    */
   private final String replaceEmptyWithCashless(String paymentType) {
      if(TextUtils.isEmpty((CharSequence)paymentType)) {
         String text = this.getResources().getString(R.string.order_statistics_cashless);
         paymentType = StringsKt.replace(text, ":", "", false);
      }

      return paymentType;
   }

   /**
    * The title is always shown, but the amount is cleared whenever OrderProvider hides the cost,
    * so payment amounts and the total cost hide together.
    */
   private final void setPaymentRow(TextView titleView, TextView valueView, String title, String value) {
      titleView.setText((CharSequence)title);
      if(OrderProvider.getInstance().isCostVisible()) {
         valueView.setText((CharSequence)value);
      } else {
         valueView.setText((CharSequence)null);
      }

   }

   /**
    * updateClickableStates runs before updateOrderState, so an isNewOrder change made by a state
    * switch only reaches the enabled states on the next refresh; the click handlers see it at
    * once.
    */
   @Override
   public void refresh() {
      this.ordersAddressView.refresh();
      this.updateClickableStates();
      this.updateAddresses();
      this.updateTariff();
      this.updateCost();
      this.updatePaymentSection();
      this.updateRequirements();
      this.updatePreOrder();
      this.updateComment();
      this.updatePhone();
      this.updateOrderState();
   }

   /**
    * Fills the rows with one priority order: card (with commission below it when above zero), then
    * cash plus cashless, then cashless alone, then cash alone. For example, card 0, cash 300 and
    * cashless 200 give a cash row of 300 and a cashless row of 200; card 500 with commission 25
    * gives card and commission rows and ignores cash.
    */
   private final void setPaymentOptionsWithoutBonus(OrderStatisticsView.InvoiceParams params) {
      PaymentProvider provider = PaymentProvider.getInstance();
      if(params.cardValue > 0.0D) {
         this.setFirstPaymentRow(R.string.order_statistics_card, provider.getFormattedAmount(params.cardValue));
         this.paymentFirstLineTextView.setVisibility(0);
         this.paymentFirstValueTextView.setVisibility(0);
         if(params.commValue > 0.0D) {
            String commission = provider.getFormattedAmount(params.commValue);
            this.setSecondPaymentRow(R.string.order_statistics_card_commission, commission);
            this.paymentSecondLineTextView.setVisibility(0);
            this.paymentSecondValueTextView.setVisibility(0);
         } else {
            this.paymentSecondLineTextView.setVisibility(8);
            this.paymentSecondValueTextView.setVisibility(8);
         }

         this.paymentThirdLineTextView.setVisibility(8);
         this.paymentThirdValueTextView.setVisibility(8);
      } else if(params.cacheValue > 0.0D && params.cashlessValue > 0.0D) {
         this.setFirstPaymentRow(R.string.order_statistics_cash, provider.getFormattedAmount(params.cacheValue));
         this.paymentFirstLineTextView.setVisibility(0);
         this.paymentFirstValueTextView.setVisibility(0);
         this.setSecondPaymentRowText(this.replaceEmptyWithCashless(params.paymentType), provider.getFormattedAmount(params.cashlessValue));
         this.paymentSecondLineTextView.setVisibility(0);
         this.paymentSecondValueTextView.setVisibility(0);
         this.paymentThirdLineTextView.setVisibility(8);
         this.paymentThirdValueTextView.setVisibility(8);
      } else if(params.cashlessValue > 0.0D) {
         this.setFirstPaymentRowText(this.replaceEmptyWithCashless(params.paymentType), provider.getFormattedAmount(params.cashlessValue));
         this.paymentFirstLineTextView.setVisibility(0);
         this.paymentFirstValueTextView.setVisibility(0);
         this.paymentSecondLineTextView.setVisibility(8);
         this.paymentSecondValueTextView.setVisibility(8);
         this.paymentThirdLineTextView.setVisibility(8);
         this.paymentThirdValueTextView.setVisibility(8);
      } else {
         // Reached when card and cashless are both zero; the cash row is then shown even for zero
         // cash while showZeroPayments stays true.
         if(!(params.cacheValue > 0.0D) && !this.showZeroPayments) {
            return;
         }

         this.setFirstPaymentRow(R.string.order_statistics_cash, provider.getFormattedAmount(params.cacheValue));
         this.paymentFirstLineTextView.setVisibility(0);
         this.paymentFirstValueTextView.setVisibility(0);
         this.paymentSecondLineTextView.setVisibility(8);
         this.paymentSecondValueTextView.setVisibility(8);
         this.paymentThirdLineTextView.setVisibility(8);
         this.paymentThirdValueTextView.setVisibility(8);
      }

   }

   /**
    * The first row always shows the bonus amount as String.valueOf, unformatted, so 150.0 appears
    * as "150.0"; rows two and three then follow the same card, cash plus cashless, cashless, cash
    * priority as the non-bonus layout.
    */
   private final void setPaymentOptionsWithBonus(OrderStatisticsView.InvoiceParams params) {
      PaymentProvider provider = PaymentProvider.getInstance();
      this.setFirstPaymentRow(R.string.order_statistics_bonuses, String.valueOf(params.bonusValue));
      this.paymentFirstLineTextView.setVisibility(0);
      this.paymentFirstValueTextView.setVisibility(0);
      if(params.cardValue > 0.0D) {
         String card = provider.getFormattedAmount(params.cardValue);
         this.setSecondPaymentRow(R.string.order_statistics_card, card);
         this.paymentSecondLineTextView.setVisibility(0);
         this.paymentSecondValueTextView.setVisibility(0);
         if(params.commValue > 0.0D) {
            String commission = provider.getFormattedAmount(params.commValue);
            this.setThirdPaymentRow(R.string.order_statistics_card_commission, commission);
            this.paymentThirdLineTextView.setVisibility(0);
            this.paymentThirdValueTextView.setVisibility(0);
         } else {
            this.paymentThirdLineTextView.setVisibility(8);
            this.paymentThirdValueTextView.setVisibility(8);
         }
      } else {
         if(params.cacheValue > 0.0D && params.cashlessValue > 0.0D) {
            String cash = provider.getFormattedAmount(params.cacheValue);
            this.setSecondPaymentRow(R.string.order_statistics_cash, cash);
            this.paymentSecondLineTextView.setVisibility(0);
            this.paymentSecondValueTextView.setVisibility(0);
            this.setThirdPaymentRowText(this.replaceEmptyWithCashless(params.paymentType), provider.getFormattedAmount(params.cashlessValue));
            this.paymentThirdLineTextView.setVisibility(0);
            this.paymentThirdValueTextView.setVisibility(0);
            // Returns early because both remaining rows are now in use and need no hiding.
            return;
         }

         if(params.cashlessValue > 0.0D) {
            this.setSecondPaymentRowText(this.replaceEmptyWithCashless(params.paymentType), provider.getFormattedAmount(params.cashlessValue));
            this.paymentSecondLineTextView.setVisibility(0);
            this.paymentSecondValueTextView.setVisibility(0);
            this.paymentThirdLineTextView.setVisibility(8);
            this.paymentThirdValueTextView.setVisibility(8);
         } else if(params.cacheValue > 0.0D) {
            String cash = provider.getFormattedAmount(params.cacheValue);
            this.setSecondPaymentRow(R.string.order_statistics_cash, cash);
            this.paymentSecondLineTextView.setVisibility(0);
            this.paymentSecondValueTextView.setVisibility(0);
            this.paymentThirdLineTextView.setVisibility(8);
            this.paymentThirdValueTextView.setVisibility(8);
         } else {
            this.paymentSecondLineTextView.setVisibility(8);
            this.paymentSecondValueTextView.setVisibility(8);
            this.paymentThirdLineTextView.setVisibility(8);
            this.paymentThirdValueTextView.setVisibility(8);
         }
      }

   }

   /**
    * These static helpers let the anonymous click listeners reach the private members of the view
    * they belong to.
    */
   public static final boolean hasRequirementsFor(OrderDetailView view) {
      return view.hasRequirements();
   }

   public static final boolean isTrackAvailableFor(OrderDetailView view) {
      return view.isTrackAvailable();
   }

   public static final CrewType selectedCrewTypeOf(OrderDetailView view) {
      return view.getSelectedCrewType();
   }

   public static final boolean isNewOrderOf(OrderDetailView view) {
      return view.isNewOrder;
   }

   public static final boolean isPreOrderFor(OrderDetailView view) {
      return view.isPreOrder();
   }

   /**
    * Edit icons for a new order. The track icon follows isTrackEditEnabled, the tariff icon is
    * shown only when crew types are loaded and the list is non-empty (INVISIBLE otherwise), the
    * pre-order icon only for pre-orders, and the comment and phone icons follow their feature
    * switches.
    */
   private final void showNewOrderEditIcons() {
      EditableOrder order = OrderProvider.getInstance().getEditableOrder();
      boolean paymentEnabled = PaymentProvider.getInstance().isPaymentDetailsEnabled();
      boolean trackEditEnabled = OrderProvider.getInstance().isTrackEditEnabled();
      CrewTypesResult crewTypes = CrewTypesProvider.getInstance().getCurrentData();
      Integer tariffVisibility = 4;
      List<CrewType> list;
      if(crewTypes != null) {
         list = crewTypes.getCrewTypes();
      } else {
         list = null;
      }

      this.trackEditImageView.setVisibility(trackEditEnabled ? 0 : 4);
      if(list != null) {
         tariffVisibility = !list.isEmpty() ? 0 : 4;
      }

      this.tariffEditImageView.setVisibility(tariffVisibility);
      if(paymentEnabled) {
         // The payment icon is INVISIBLE in every state method, so payment is never shown as
         // editable; only the divider depends on the payment switch.
         this.paymentIcon.setVisibility(4);
         this.paymentDivider.setVisibility(0);
      } else {
         this.paymentIcon.setVisibility(8);
         this.paymentDivider.setVisibility(8);
      }

      if(order != null && order.isPreorder()) {
         this.preOrderTimeEditImageView.setVisibility(0);
      } else {
         this.preOrderTimeEditImageView.setVisibility(8);
      }

      if(OrderProvider.getInstance().isCommentEnabled()) {
         this.commentEditImageView.setVisibility(0);
      } else {
         this.commentEditImageView.setVisibility(8);
      }

      if(OrderProvider.getInstance().isOtherPhoneEnabled()) {
         this.phoneEditImageView.setVisibility(0);
      } else {
         this.phoneEditImageView.setVisibility(8);
      }

   }

   /**
    * Edit icons for a queued order: the tariff icon is always shown, the pre-order icon is GONE,
    * and track, comment and phone icons follow their switches.
    */
   private final void showInQueueEditIcons() {
      boolean trackEditEnabled = OrderProvider.getInstance().isTrackEditEnabled();
      boolean paymentEnabled = PaymentProvider.getInstance().isPaymentDetailsEnabled();
      this.trackEditImageView.setVisibility(trackEditEnabled ? 0 : 4);
      this.tariffEditImageView.setVisibility(0);
      this.preOrderTimeEditImageView.setVisibility(8);
      if(OrderProvider.getInstance().isCommentEnabled()) {
         this.commentEditImageView.setVisibility(0);
      } else {
         this.commentEditImageView.setVisibility(8);
      }

      if(OrderProvider.getInstance().isOtherPhoneEnabled()) {
         this.phoneEditImageView.setVisibility(0);
      } else {
         this.phoneEditImageView.setVisibility(8);
      }

      if(paymentEnabled) {
         this.paymentIcon.setVisibility(4);
         this.paymentDivider.setVisibility(0);
      } else {
         this.paymentIcon.setVisibility(8);
         this.paymentDivider.setVisibility(8);
      }

   }

   /**
    * Edit icons once a crew is assigned: only the track icon can be visible; tariff, comment,
    * phone and requirements icons are INVISIBLE, and rows whose feature is off are GONE.
    */
   private final void showCrewAssignedEditIcons() {
      boolean trackEditEnabled = OrderProvider.getInstance().isTrackEditEnabled();
      boolean paymentEnabled = PaymentProvider.getInstance().isPaymentDetailsEnabled();
      this.trackEditImageView.setVisibility(trackEditEnabled ? 0 : 4);
      if(paymentEnabled) {
         this.paymentIcon.setVisibility(4);
         this.paymentDivider.setVisibility(0);
      } else {
         this.paymentIcon.setVisibility(8);
         this.paymentDivider.setVisibility(8);
      }

      this.tariffEditImageView.setVisibility(4);
      this.preOrderTimeEditImageView.setVisibility(8);
      if(OrderProvider.getInstance().isCommentEnabled()) {
         this.commentEditImageView.setVisibility(4);
      } else {
         this.commentEditImageView.setVisibility(8);
      }

      if(OrderProvider.getInstance().isOtherPhoneEnabled()) {
         this.phoneEditImageView.setVisibility(4);
      } else {
         this.phoneEditImageView.setVisibility(8);
      }

      this.requirementsEditImageView.setVisibility(4);
   }

   /**
    * Gives the same icon visibility as showCrewAssignedEditIcons; only the order of the calls
    * differs.
    */
   private final void showCrewAtPlaceEditIcons() {
      boolean trackEditEnabled = OrderProvider.getInstance().isTrackEditEnabled();
      boolean paymentEnabled = PaymentProvider.getInstance().isPaymentDetailsEnabled();
      this.trackEditImageView.setVisibility(trackEditEnabled ? 0 : 4);
      this.tariffEditImageView.setVisibility(4);
      this.preOrderTimeEditImageView.setVisibility(8);
      if(OrderProvider.getInstance().isCommentEnabled()) {
         this.commentEditImageView.setVisibility(4);
      } else {
         this.commentEditImageView.setVisibility(8);
      }

      if(OrderProvider.getInstance().isOtherPhoneEnabled()) {
         this.phoneEditImageView.setVisibility(4);
      } else {
         this.phoneEditImageView.setVisibility(8);
      }

      if(paymentEnabled) {
         this.paymentIcon.setVisibility(4);
         this.paymentDivider.setVisibility(0);
      } else {
         this.paymentIcon.setVisibility(8);
         this.paymentDivider.setVisibility(8);
      }

      this.requirementsEditImageView.setVisibility(4);
   }

   /**
    * Edit icons while the client is inside: even the track icon is INVISIBLE, whatever
    * isTrackEditEnabled returns, so no row is shown as editable.
    */
   private final void showClientInsideEditIcons() {
      boolean paymentEnabled = PaymentProvider.getInstance().isPaymentDetailsEnabled();
      this.trackEditImageView.setVisibility(4);
      this.tariffEditImageView.setVisibility(4);
      this.preOrderTimeEditImageView.setVisibility(8);
      if(OrderProvider.getInstance().isCommentEnabled()) {
         this.commentEditImageView.setVisibility(4);
      } else {
         this.commentEditImageView.setVisibility(8);
      }

      if(OrderProvider.getInstance().isOtherPhoneEnabled()) {
         this.phoneEditImageView.setVisibility(4);
      } else {
         this.phoneEditImageView.setVisibility(8);
      }

      if(paymentEnabled) {
         this.paymentIcon.setVisibility(4);
         this.paymentDivider.setVisibility(0);
      } else {
         this.paymentIcon.setVisibility(8);
         this.paymentDivider.setVisibility(8);
      }

      this.requirementsEditImageView.setVisibility(4);
   }

   /**
    * Only sets the flag; click handlers read it at once, but enabled states and edit icons change
    * only at the next refresh.
    */
   public final void setNewOrder() {
      this.isNewOrder = true;
   }

   public final OrderDetailView.OrderDetailListener getListener() {
      return this.listener;
   }

   public final void setListener(OrderDetailView.OrderDetailListener listener) {
      this.listener = listener;
   }

   /**
    * These setters only replace the stored reference; they do not move, attach or re-bind any
    * view, and later updates write to whatever view is stored.
    */
   public final ConstraintLayout getRoot() {
      return this.root;
   }

   public final void setRoot(ConstraintLayout root) {
      this.root = root;
   }

   public final TextView getTariffTitleTextView() {
      return this.tariffTitleTextView;
   }

   public final void setTariffTitleTextView(TextView tariffTitleTextView) {
      this.tariffTitleTextView = tariffTitleTextView;
   }

   public final TextView getTariffNameTextView() {
      return this.tariffNameTextView;
   }

   public final void setTariffNameTextView(TextView tariffNameTextView) {
      this.tariffNameTextView = tariffNameTextView;
   }

   public final ImageView getTariffEditImageView() {
      return this.tariffEditImageView;
   }

   public final void setTariffEditImageView(ImageView tariffEditImageView) {
      this.tariffEditImageView = tariffEditImageView;
   }

   public final View getTariffClickable() {
      return this.tariffClickable;
   }

   public final void setTariffClickable(View tariffClickable) {
      this.tariffClickable = tariffClickable;
   }

   public final TextView getTrackTitleTextView() {
      return this.trackTitleTextView;
   }

   public final void setTrackTitleTextView(TextView trackTitleTextView) {
      this.trackTitleTextView = trackTitleTextView;
   }

   public final ImageView getTrackEditImageView() {
      return this.trackEditImageView;
   }

   public final void setTrackEditImageView(ImageView trackEditImageView) {
      this.trackEditImageView = trackEditImageView;
   }

   public final View getTrackClickable() {
      return this.trackClickable;
   }

   public final void setTrackClickable(View trackClickable) {
      this.trackClickable = trackClickable;
   }

   public final OrdersHistoryAddressView getOrdersAddressView() {
      return this.ordersAddressView;
   }

   public final void setOrdersAddressView(OrdersHistoryAddressView ordersAddressView) {
      this.ordersAddressView = ordersAddressView;
   }

   public final LinearLayout getRequirementsLayout() {
      return this.requirementsLayout;
   }

   public final void setRequirementsLayout(LinearLayout requirementsLayout) {
      this.requirementsLayout = requirementsLayout;
   }

   public final TextView getRequirementsTitleTextView() {
      return this.requirementsTitleTextView;
   }

   public final void setRequirementsTitleTextView(TextView requirementsTitleTextView) {
      this.requirementsTitleTextView = requirementsTitleTextView;
   }

   public final ImageView getRequirementsEditImageView() {
      return this.requirementsEditImageView;
   }

   public final void setRequirementsEditImageView(ImageView requirementsEditImageView) {
      this.requirementsEditImageView = requirementsEditImageView;
   }

   public final View getRequirementsClickable() {
      return this.requirementsClickable;
   }

   public final void setRequirementsClickable(View requirementsClickable) {
      this.requirementsClickable = requirementsClickable;
   }

   public final View getRequirementsDivider() {
      return this.requirementsDivider;
   }

   public final void setRequirementsDivider(View requirementsDivider) {
      this.requirementsDivider = requirementsDivider;
   }

   public final TextView getCommentTitleTextView() {
      return this.commentTitleTextView;
   }

   public final void setCommentTitleTextView(TextView commentTitleTextView) {
      this.commentTitleTextView = commentTitleTextView;
   }

   public final TextView getCommentContentTextView() {
      return this.commentContentTextView;
   }

   public final void setCommentContentTextView(TextView commentContentTextView) {
      this.commentContentTextView = commentContentTextView;
   }

   public final ImageView getCommentEditImageView() {
      return this.commentEditImageView;
   }

   public final void setCommentEditImageView(ImageView commentEditImageView) {
      this.commentEditImageView = commentEditImageView;
   }

   public final View getCommentClickable() {
      return this.commentClickable;
   }

   public final void setCommentClickable(View commentClickable) {
      this.commentClickable = commentClickable;
   }

   public final View getCommentDivider() {
      return this.commentDivider;
   }

   public final void setCommentDivider(View commentDivider) {
      this.commentDivider = commentDivider;
   }

   public final TextView getPhoneTitleTextView() {
      return this.phoneTitleTextView;
   }

   public final void setPhoneTitleTextView(TextView phoneTitleTextView) {
      this.phoneTitleTextView = phoneTitleTextView;
   }

   public final TextView getPhoneContentTextView() {
      return this.phoneContentTextView;
   }

   public final void setPhoneContentTextView(TextView phoneContentTextView) {
      this.phoneContentTextView = phoneContentTextView;
   }

   public final ImageView getPhoneEditImageView() {
      return this.phoneEditImageView;
   }

   public final void setPhoneEditImageView(ImageView phoneEditImageView) {
      this.phoneEditImageView = phoneEditImageView;
   }

   public final View getPhoneClickable() {
      return this.phoneClickable;
   }

   public final void setPhoneClickable(View phoneClickable) {
      this.phoneClickable = phoneClickable;
   }

   public final View getPhoneDivider() {
      return this.phoneDivider;
   }

   public final void setPhoneDivider(View phoneDivider) {
      this.phoneDivider = phoneDivider;
   }

   public final TextView getPreOrderTitleTextView() {
      return this.preOrderTitleTextView;
   }

   public final void setPreOrderTitleTextView(TextView preOrderTitleTextView) {
      this.preOrderTitleTextView = preOrderTitleTextView;
   }

   public final TextView getPreOrderDateTimeTextView() {
      return this.preOrderDateTimeTextView;
   }

   public final void setPreOrderDateTimeTextView(TextView preOrderDateTimeTextView) {
      this.preOrderDateTimeTextView = preOrderDateTimeTextView;
   }

   public final ImageView getPreOrderTimeEditImageView() {
      return this.preOrderTimeEditImageView;
   }

   public final void setPreOrderTimeEditImageView(ImageView preOrderTimeEditImageView) {
      this.preOrderTimeEditImageView = preOrderTimeEditImageView;
   }

   public final TextView getOrderCostTextView() {
      return this.orderCostTextView;
   }

   public final void setOrderCostTextView(TextView orderCostTextView) {
      this.orderCostTextView = orderCostTextView;
   }

   public final View getPaymentDivider() {
      return this.paymentDivider;
   }

   public final void setPaymentDivider(View paymentDivider) {
      this.paymentDivider = paymentDivider;
   }

   public final TextView getPaymentTitleTextView() {
      return this.paymentTitleTextView;
   }

   public final void setPaymentTitleTextView(TextView paymentTitleTextView) {
      this.paymentTitleTextView = paymentTitleTextView;
   }

   public final TextView getPaymentFirstLineTextView() {
      return this.paymentFirstLineTextView;
   }

   public final void setPaymentFirstLineTextView(TextView paymentFirstLineTextView) {
      this.paymentFirstLineTextView = paymentFirstLineTextView;
   }

   public final TextView getPaymentFirstValueTextView() {
      return this.paymentFirstValueTextView;
   }

   public final void setPaymentFirstValueTextView(TextView paymentFirstValueTextView) {
      this.paymentFirstValueTextView = paymentFirstValueTextView;
   }

   public final ImageView getPaymentIcon() {
      return this.paymentIcon;
   }

   public final void setPaymentIcon(ImageView paymentIcon) {
      this.paymentIcon = paymentIcon;
   }

   public final TextView getPaymentSecondLineTextView() {
      return this.paymentSecondLineTextView;
   }

   public final void setPaymentSecondLineTextView(TextView paymentSecondLineTextView) {
      this.paymentSecondLineTextView = paymentSecondLineTextView;
   }

   public final TextView getPaymentSecondValueTextView() {
      return this.paymentSecondValueTextView;
   }

   public final void setPaymentSecondValueTextView(TextView paymentSecondValueTextView) {
      this.paymentSecondValueTextView = paymentSecondValueTextView;
   }

   public final TextView getPaymentThirdLineTextView() {
      return this.paymentThirdLineTextView;
   }

   public final void setPaymentThirdLineTextView(TextView paymentThirdLineTextView) {
      this.paymentThirdLineTextView = paymentThirdLineTextView;
   }

   public final TextView getPaymentThirdValueTextView() {
      return this.paymentThirdValueTextView;
   }

   public final void setPaymentThirdValueTextView(TextView paymentThirdValueTextView) {
      this.paymentThirdValueTextView = paymentThirdValueTextView;
   }

   /**
    * Exposes the fixed true value that lets setPaymentOptionsWithoutBonus show an all-zero cash
    * row.
    */
   public final boolean getShowZeroPayments() {
      return this.showZeroPayments;
   }

   /**
    * Both constructors run initViews, so providers are queried, and an editable order may be
    * created, while the view is being inflated.
    */
   public OrderDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.initViews();
   }

   public OrderDetailView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initViews();
   }

   /**
    * Callbacks run from the click handlers on the UI thread, each only after its row's gate
    * passes; the receiver opens the matching editor.
    */
   public interface OrderDetailListener {
      void onCommentClick();

      void onPhoneClick();

      void onPreOrderClick();

      void onRequirementsClick();

      void onTariffClick();

      void onTrackClick();
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
