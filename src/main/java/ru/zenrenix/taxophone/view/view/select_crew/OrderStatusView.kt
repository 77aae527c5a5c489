/*
 * Shows the status strip for the current taxi order: a status text, a progress bar, a
 * crew-availability icon and five action buttons (cancel, call, acceleration, chat, client
 * coming). Callers move it between order phases by calling the public show methods, which read the
 * current order from the OrderProvider singleton and toggle view visibility. Most of these methods
 * end in updateGuidelines, which widens the button row when exactly two buttons are visible.
 * Button taps reach an OrderStatusListener only while the flap overlay is not visible.
 * Cancellation goes through dispatchInnerState, which either notifies the listener directly or
 * first asks for confirmation in a dialog.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.animation.ViewAnimationUtils
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider
import ru.zenrenix.taxophone.provider.crew_types_provider.CrewTypesProvider
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.settings.PreferenceStore
import ru.zenrenix.taxophone.provider.crew_provider.CrewProvider
import ru.zenrenix.taxophone.provider.crew_provider.models.Crew
import ru.zenrenix.taxophone.provider.locale.LocaleProvider
import ru.zenrenix.taxophone.provider.order_provider.OrderProvider
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.provider.requirements_provider.RequirementsProvider
import ru.zenrenix.taxophone.provider.company.TaxiCompanyProvider
import ru.zenrenix.taxophone.util.DateUtils
import ru.zenrenix.taxophone.util.DrawableUtils
import ru.zenrenix.taxophone.view.activities.base.DialogActivity
import ru.zenrenix.taxophone.view.dialog.CrewCancelOrderDialog
import ru.zenrenix.taxophone.view.dialog.MessageDialog
import ru.zenrenix.taxophone.view.view.types.OrderInnerState
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView

/**
 * A compound view whose state is spread across the visibility of its child views and the
 * OrderProvider singleton, rather than held in fields. Calling the show methods in a different
 * order can leave buttons visible from an earlier phase, because several branches only change a
 * view that is not already in the target state.
 */
class OrderStatusView : BaseView {

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.requirements_count)
    lateinit var msgCount: TextView

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_button_bottom_divider)
    lateinit var bottomDivider: View

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_button_top_divider)
    lateinit var topDivider: View

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.crew_is_available_img)
    lateinit var crewAvailable: ImageView

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_flap)
    lateinit var flapView: View

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.tabs_large_sep)
    lateinit var largeDivider: View

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_cancel_wrapper)
    lateinit var cancelButton: ConstraintLayout

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_call_driver_wrapper)
    lateinit var driverCallButton: ConstraintLayout

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_acceleration_wrapper)
    lateinit var accelerationButton: ConstraintLayout

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_chat_wrapper)
    lateinit var chatButton: ConstraintLayout

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_client_coming_wrapper)
    lateinit var clientComingButton: ConstraintLayout


    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status)
    lateinit var statusView: TextView

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_progress)
    lateinit var progressBar: ProgressBar

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_guideline_start)
    lateinit var guidelineStart: Guideline

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_guideline_end)
    lateinit var guidelineEnd: Guideline

    @SuppressLint("NonConstantResourceId")
    @BindView(R.id.order_status_root_layout)
    lateinit var root: ConstraintLayout

    /**
     * Nullable, so every callback path checks or safely calls it. Events that happen before
     * setListener is called are dropped silently.
     */
    private var listener: OrderStatusListener? = null

    /**
     * Measured height of the order status text
     */
    var orderStatusHeight: Int = 0
        /**
         * Filled only once, by the one-shot global-layout listener in observeStatusLayout. It
         * stays 0 until the first layout pass and does not follow later changes to the text.
         */
        private set

    /**
     * When true, the show methods leave the status text and the progress bar at their current
     * visibility instead of forcing them visible. The exception is showOnTheWay, which reveals the
     * text and the flap only while this flag is set.
     */
    private var statusViewCollapsed = false

    /**
     * Makes onOnTheWayShown fire once per accepted-to-on-the-way cycle. resetAndShowAccepted and
     * showCrewUnavailable clear it.
     */
    private var onTheWayNotified = false

    /**
     * Reads the driver of the current order on every access, so it is null both when there is no
     * order and when no driver is assigned yet.
     */
    private val assignedCrew: Crew?
        get() {
            val orderProvider = OrderProvider.getInstance()
            val order = orderProvider.currentOrder
            return if (order != null) order.driver else null
        }

    private val driverPhone: String?
        get() = assignedCrew?.driverPhone

    /**
     * With exactly two visible buttons the guidelines sit at 0.12 and 0.88, so the row spans 76%
     * of the width. With any other count they sit at 0.07 and 0.93, so the row spans 86%.
     */
    private val endGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) {
            0.8800f
        } else {
            0.9300f
        }

    private val startGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) {
            0.1200f
        } else {
            0.0700f
        }

    /**
     * For an unavailable crew only the text before the first line break is shown
     */
    private val orderCrewUnavailableMsg: String
        get() {
            // Looks the order up again on each access, so the text follows the provider's current
            // unavailable flag for that order id.
            val orderProvider = OrderProvider.getInstance()
            val order = orderProvider.currentOrder
            val res = context.getString(R.string.available_crews_status_unavailable_status)
            if (order != null) {
                if (OrderProvider.getInstance().isCrewUnavailable(
                        order.id.toString()
                    )
                ) {
                    // Example: if the resource text has its first line break at index 12, the
                    // unavailable case returns only its first 12 characters. If there is no line
                    // break, or the crew is not marked unavailable, the full text is returned.
                    if (res.indexOf("\n") != -1) {
                        return res.substring(0, res.indexOf("\n"))
                    }
                }
            }
            return res
        }

    private val orderInnerState: OrderInnerState
        get() {
            // The checks run in order, so the first match wins. An order with no crew from
            // provider.assignedCrew gives AUTO_SEARCH_CANCELED even when its state is
            // "waiting_confirm". With no current order the result is ORDER_CANCELED.
            val provider = OrderProvider.getInstance()
            val order = provider.currentOrder
            val crew = provider.assignedCrew
            return if (order != null && crew == null) {
                OrderInnerState.AUTO_SEARCH_CANCELED
            } else if (order != null && order.state == "waiting_confirm") {
                OrderInnerState.CHECKING_CREW_AVAILABILITY_CANCELED
            } else {
                OrderInnerState.ORDER_CANCELED
            }
        }

    /**
     * Every constructor finishes with initViews, so the layout is inflated and bound however the
     * view is created.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context) : super(context) {
        initViews()
    }

    fun setListener(listener: OrderStatusListener) {
        this.listener = listener
    }

    /**
     * Only affects later show calls. It does not hide a status text or progress bar that is
     * already visible.
     */
    fun setStatusViewCollapsed(collapsed: Boolean) {
        statusViewCollapsed = collapsed
    }

    private fun hideCrewAvailableIcon() {
        // The icon is given a drawable here while hidden, so that showSearchingState can later
        // reveal it with content already set.
        crewAvailable.setImageDrawable(DrawableUtils.getDrawable(R.drawable.completion_icon))
        crewAvailable.setVisibility(View.GONE)
    }

    private fun markOrderAsViewed() {
        val orderProvider = OrderProvider.getInstance()
        val order = orderProvider.currentOrder
        if (order != null) {
            val orderId = order.id
            // Ids of zero or below are skipped, so an order without a real id is never marked
            // viewed.
            if (orderId > 0) {
                orderProvider.markViewed(orderId.toString())
            }
        }
    }

    private val isChatEnabled: Boolean
        get() {
            val orderProvider = OrderProvider.getInstance()
            val order = orderProvider.currentOrder
            // Chat counts as enabled only while the order state is one of
            // Order.getCrewArrivingStatuses(). Showing the chat button also needs
            // provider.isChatAllowed.
            return if (order != null) order.state in Order.getCrewArrivingStatuses() else false
        }

    private val isClientComingMarked: Boolean
        get() {
            val orderProvider = OrderProvider.getInstance()
            val order = orderProvider.currentOrder
            return if (order != null) {
                val orderId = order.id
                orderId > 0 && orderProvider.isClientComingMarked(orderId.toString())
            } else {
                false
            }
        }

    private val isAccelerationAvailable: Boolean
        get() {
            val orderProvider = OrderProvider.getInstance()
            val createdOrder = orderProvider.currentOrder
            val uncreatedOrder = orderProvider.orderDetails
            // A created order's preorder flag wins. The not-yet-created order details are used
            // only when there is no current order.
            val isPreOrder = createdOrder?.isPreorder ?: uncreatedOrder.isPreorder
            var orderCrewType: CrewType?
            val passengers = createdOrder?.passengers
            // When the created order has a positive passengers value, that value is passed as the
            // id to getCrewTypeById. In every other case the crew type currently selected in
            // CrewTypesProvider is used.
            orderCrewType = if (createdOrder != null && passengers != null && passengers > 0) {
                CrewTypesProvider.getInstance().getCrewTypeById(passengers)
            } else {
                CrewTypesProvider.getInstance().selectedCrewType
            }
            val requirementsForCrewType = RequirementsProvider.getInstance()
                .getStoredRequirements(orderCrewType)
            // Acceleration is offered only when at least one stored requirement exists for that
            // crew type and the order is not a preorder. A null or empty requirements list gives
            // false.
            return !requirementsForCrewType.isNullOrEmpty() && !isPreOrder
        }

    /**
     * True when the driver call button can be shown
     */
    private val isAnyActionAvailable: Boolean
        get() {
            // Any one condition is enough. Example: an active order whose driver has no phone,
            // with no company phone, still gives true because isOrderInProcess is true.
            val isInProcess = isOrderInProcess()
            val hasDriverPhone = hasDriverPhone()
            val hasCompanyPhone = hasCompanyPhone()
            return isInProcess || hasDriverPhone || hasCompanyPhone
        }

    //region UI Helpers
    private fun shakeView() {
        // Moves the whole view, and resetShake puts it back. showSearchingState shakes, and
        // showElapsedTime is the method that calls resetShake.
        ViewAnimationUtils.shake(this, -10)
    }

    private fun resetShake() {
        ViewAnimationUtils.reset(this)
    }

    private fun setupCancelButton() {
        val orderStatusCancelButton =
            cancelButton.findViewById<ImageView>(R.id.order_button_image)
        // findViewById can return null if the included button layout lacks the id, so each part is
        // set up only when it is found.
        if (orderStatusCancelButton != null) {
            orderStatusCancelButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_order_cancel))
            // Only the cancel icon gets its padding scaled up. This runs once from initViews;
            // running it again would compound the scale.
            scalePadding(orderStatusCancelButton)
        }
        val orderStatusCancelButtonText =
            cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (orderStatusCancelButtonText != null) {
            val tempText =
                resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString()
            // The label is lowercased with the system locale from LocaleProvider, so case rules of
            // that locale apply (for example the Turkish dotted and dotless i). The same pattern
            // is used for every button label.
            val tempTextWithLowercase =
                tempText.lowercase(LocaleProvider.getInstance().systemLocale)
            orderStatusCancelButtonText.setLimitedText(tempTextWithLowercase)
        }
        val orderStatusCancelButtonBack =
            cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        if (orderStatusCancelButtonBack != null) {
            orderStatusCancelButtonBack.setOnClickListener {
                // A visible flap blocks this tap. Otherwise the current inner state is computed at
                // tap time, not when the listener is installed.
                if (flapView.visibility != View.VISIBLE) {
                    dispatchInnerState(orderInnerState)
                }
            }
        }
    }

    private fun setupDriverCallButton() {
        val phoneCallButton =
            driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        if (phoneCallButton != null) {
            phoneCallButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_phone))
        }
        val phoneCallButtonText =
            driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (phoneCallButtonText != null) {
            val tempText = resources.getText(R.string.call_and_exit_dialog_call_btn).toString()
            val tempTextWithLowercase =
                tempText.lowercase(LocaleProvider.getInstance().systemLocale)
            phoneCallButtonText.setLimitedText(tempTextWithLowercase)
        }
        val phoneCallButtonBack =
            driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        if (phoneCallButtonBack != null) {
            phoneCallButtonBack.setOnClickListener {
                if (flapView.visibility != View.VISIBLE) {
                    listener?.onDriverCallClicked()
                }
            }
        }
    }

    private fun setupAccelerationButton() {
        val accelerationButtonImg =
            accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        if (accelerationButtonImg != null) {
            accelerationButtonImg.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_acceleration))
        }
        val accelerationCallButtonText =
            accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (accelerationCallButtonText != null) {
            val tempText =
                resources.getText(R.string.select_crew_status_view_client_acceleration).toString()
            val tempTextWithLowercase =
                tempText.lowercase(LocaleProvider.getInstance().systemLocale)
            accelerationCallButtonText.setLimitedText(tempTextWithLowercase)
        }
        val accelerationButtonBack =
            accelerationButton.findViewById<View>(R.id.order_button_clickable_back)
        if (accelerationButtonBack != null) {
            accelerationButtonBack.setOnClickListener {
                // Both the listener call and the analytics event need a listener and a hidden
                // flap, so no click is logged when nobody handles it.
                if (listener != null && flapView.visibility != View.VISIBLE) {
                    listener!!.onAccelerationClicked()
                    val analyticsProvider = AnalyticsProvider.getInstance()
                    analyticsProvider.logAccelerationClick()
                }
            }
        }
    }

    private fun setupChatButton() {
        val clientCallButtonText =
            chatButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (clientCallButtonText != null) {
            val tempText =
                resources.getText(R.string.order_status_chat_button_message).toString()
            val tempTextWithLowercase =
                tempText.lowercase(LocaleProvider.getInstance().systemLocale)
            clientCallButtonText.setLimitedText(tempTextWithLowercase)
        }
        val clientCallButtonBack =
            chatButton.findViewById<View>(R.id.chat_button_clickable)
        if (clientCallButtonBack != null) {
            clientCallButtonBack.setOnClickListener {
                if (flapView.visibility != View.VISIBLE) {
                    listener?.onChatClicked()
                }
            }
        }
    }

    private fun setupClientComingButton() {
        val clientComingButtonImage =
            clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        if (clientComingButtonImage != null) {
            clientComingButtonImage.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_client_is_coming))
        }
        val clientComingButtonText =
            clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
        if (clientComingButtonText != null) {
            val tempText =
                resources.getText(R.string.select_crew_status_view_client_is_coming).toString()
            val tempTextWithLowercase =
                tempText.lowercase(LocaleProvider.getInstance().systemLocale)
            clientComingButtonText.setLimitedText(tempTextWithLowercase)
        }
        val clientComingButtonBack =
            clientComingButton.findViewById<View>(R.id.order_button_clickable_back)
        if (clientComingButtonBack != null) {
            clientComingButtonBack.setOnClickListener {
                if (flapView.visibility != View.VISIBLE) {
                    listener?.onClientComingClicked()
                    val logger = AnalyticsProvider.getInstance()
                    logger.logClientComingClick()
                }
            }
        }
    }

    /**
     * GONE removes the buttons from layout, so the remaining views can take up their space. Only
     * buttons that are currently VISIBLE are touched; INVISIBLE ones stay INVISIBLE.
     */
    private fun hideActionButtons() {
        if (cancelButton.visibility == View.VISIBLE) {
            cancelButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE keeps each button's space in the layout, so the strip does not resize. A button
     * that is already GONE stays GONE.
     */
    private fun makeActionButtonsInvisible() {
        if (cancelButton.visibility == View.VISIBLE) {
            cancelButton.visibility = View.INVISIBLE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.INVISIBLE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.INVISIBLE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.INVISIBLE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.INVISIBLE
        }
    }

    fun setChatButtonImage(drawable: Drawable?) {
        val provider = OrderProvider.getInstance()
        // The drawable is dropped without being stored when chat is not allowed or the order is
        // not in a crew-arriving state. A later call is needed once chat becomes available.
        if (provider.isChatAllowed && isChatEnabled) {
            val clientCallButton = chatButton.findViewById<ImageView>(R.id.chat_button_image)
            if (clientCallButton != null) {
                clientCallButton.setImageDrawable(drawable)
            }
        }
    }

    private fun updateGuidelines() {
        // The transition must begin before the layout params change so that ChangeBounds can
        // record the starting bounds and animate the guideline move over 250 ms.
        TransitionManager.beginDelayedTransition(
            root, ChangeBounds().setDuration(250)
        )
        var startGuideline = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val startPercent = startGuidelinePercent
        // Layout params are reassigned only when the percent actually changes, which avoids a
        // needless relayout when the visible button count did not move the guidelines.
        if (startGuideline.guidePercent != startPercent) {
            startGuideline.guidePercent = startPercent
            guidelineStart.layoutParams = startGuideline
        }
        var endGuideline = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val endPercent = endGuidelinePercent
        if (endGuideline.guidePercent != endPercent) {
            endGuideline.guidePercent = endPercent
            guidelineEnd.layoutParams = endGuideline
        }
    }

    /**
     * Exactly two. Example: one or three visible buttons give false, and the row gets the wider
     * 0.07/0.93 guidelines.
     */
    private fun hasTwoVisibleButtons(): Boolean {
        var buttonsCount = 0
        if (cancelButton.visibility == View.VISIBLE) {
            buttonsCount++
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            buttonsCount++
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            buttonsCount++
        }
        if (chatButton.visibility == View.VISIBLE) {
            buttonsCount++
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            buttonsCount++
        }
        return buttonsCount == 2
    }

    /**
     * Show order state "таймер"
     *
     * @param animate with fade animation
     */
    fun showElapsedTime(animate: Boolean) {
        // The fade transition has to start before any visibility change below, so that they are
        // animated.
        if (animate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        val orderProvider = OrderProvider.getInstance()
        if (crewAvailable.visibility != View.GONE) {
            crewAvailable.visibility = View.GONE
        }
        val order = orderProvider.currentOrder
        // The elapsed-time text is written only when the order has a driver. Without one, the
        // previous status text stays.
        if (order != null && order.driver != null) {
            val elapsed = resources.getString(R.string.available_crews_status_elapsed_time)
            if (statusView.visibility != View.VISIBLE && !statusViewCollapsed) {
                statusView.visibility = View.VISIBLE
            }
            // Joins the localized label and the order's arrival-time text with a single space.
            statusView.text = String.format("%1\$s %2\$s", elapsed, order.arrivalTimeText)
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        // Always recalculated, so the call button can disappear here if no order is in process and
        // no driver or company phone is known.
        driverCallButton.visibility = if (isAnyActionAvailable) View.VISIBLE else View.GONE
        // Once the chat button is visible it is not reconsidered here, so it stays visible even if
        // chat stops being allowed.
        if (chatButton.visibility != View.VISIBLE) {
            chatButton.visibility =
                if (orderProvider.isChatAllowed && isChatEnabled) View.VISIBLE else View.GONE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (topDivider.visibility != View.VISIBLE) {
            topDivider.visibility = View.VISIBLE
        }
        if (bottomDivider.visibility != View.VISIBLE) {
            bottomDivider.visibility = View.VISIBLE
        }
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }
        // Puts back any offset left by a shake from showSearchingState before the guidelines are
        // animated.
        resetShake()
        updateGuidelines()
    }

    /**
     * Show order state "водитель в пути"
     *
     * @param animate with fade animation
     */
    fun showOnTheWay(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, Fade().setDuration(500))
        }
        // With no listener set the flag stays false, so the notification fires on the first call
        // made after a listener is attached.
        if (listener != null && !onTheWayNotified) {
            onTheWayNotified = true
            listener!!.onOnTheWayShown()
        }
        if (statusView.visibility != View.VISIBLE && statusViewCollapsed) {
            statusView.visibility = View.VISIBLE
            flapView.visibility = View.VISIBLE
        }
        statusView.text = resources.getText(R.string.available_crews_status_on_the_way)
        // The same dimension is used for top and bottom padding, and it is left on the status text
        // after this state.
        statusView.setPadding(
            0,
            context.resources.getDimension(R.dimen.order_status_padding).toInt(),
            0,
            context.resources.getDimension(R.dimen.order_status_padding).toInt()
        )
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (topDivider.visibility != View.VISIBLE) {
            topDivider.visibility = View.VISIBLE
        }
        if (topDivider.alpha != 1f) {
            topDivider.alpha = 1f
        }
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }
        // Also hides the cancel button, which the checks above do not touch, so no action button
        // is left in this state.
        hideActionButtons()
        // This state changes the separator constraint instead of calling updateGuidelines, so the
        // guideline percentages keep their previous values.
        updateLayoutConstraints()
    }

    fun setProgressVisible(visible: Boolean) {
        progressBar.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    private fun updateLayoutConstraints() {
        // Cloning copies the constraints the root has now, so only the separator's top connection
        // changes when the set is applied back.
        val constraints = ConstraintSet()
        constraints.clone(root)
        constraints.connect(
            R.id.tabs_large_sep,
            ConstraintSet.TOP,
            R.id.order_status,
            ConstraintSet.TOP,
            0
        )
        constraints.applyTo(root)
        root.requestLayout()
    }

    fun showSearchingState() {
        // The shake starts before the fade transition begins, so it is not part of the fade.
        shakeView()
        TransitionManager.beginDelayedTransition(root, Fade())
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        // Buttons keep their space, so the strip height stays the same while the availability icon
        // appears.
        makeActionButtonsInvisible()
        statusView.text = null
        if (crewAvailable.visibility != View.VISIBLE) {
            crewAvailable.visibility = View.VISIBLE
        }
        if (bottomDivider.visibility == View.VISIBLE) {
            bottomDivider.visibility = View.GONE
        }
        updateGuidelines()
    }

    /**
     * Unlike most methods here, the fields are set unconditionally, so the progress bar, bottom
     * divider and icon end GONE whatever their previous state.
     */
    private fun resetProgressState() {
        progressBar.visibility = View.GONE
        bottomDivider.visibility = View.GONE
        statusView.text = null
        crewAvailable.visibility = View.GONE
        makeActionButtonsInvisible()
    }

    /**
     * showAutoSearchCanceled and showOrderCanceled have identical bodies. Both mark the order
     * viewed and clear the strip through resetProgressState.
     */
    fun showAutoSearchCanceled() {
        statusView.text = null
        markOrderAsViewed()
        makeActionButtonsInvisible()
        resetProgressState()
    }

    fun showOrderCanceled() {
        statusView.text = null
        markOrderAsViewed()
        makeActionButtonsInvisible()
        resetProgressState()
    }

    /**
     * Show a message with a confirmation dialog
     */
    fun showOrderCancelledDialog() {
        // The dialog is shown through showCancelledWarning, so the view's context must be a
        // DialogActivity.
        markOrderAsViewed()
        makeActionButtonsInvisible()
        showCancelledWarning()
        val analyticsProvider = AnalyticsProvider.getInstance()
        analyticsProvider.logOrderCancelled()
    }

    /**
     * Reset order status & hide all buttons
     */
    fun resetToIdle() {
        // Buttons become GONE here, whereas resetOrderState makes them INVISIBLE and keeps their
        // space.
        hideActionButtons()
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        statusView.text = null
    }

    /**
     * Marks the order as viewed and makes all buttons invisible
     */
    fun resetOrderState() {
        markOrderAsViewed()
        makeActionButtonsInvisible()
    }

    /**
     * Show the order status message when it is in the order queue
     */
    fun showInQueue() {
        // Shows the queue message with only the cancel button. Every other action button is forced
        // GONE whatever the order allows.
        if (statusView.visibility != View.VISIBLE && !statusViewCollapsed) {
            statusView.visibility = View.VISIBLE
        }
        statusView.text = resources.getText(R.string.order_in_queue)
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
        updateGuidelines()
    }

    /**
     * Show that the crew availability is being checked
     *
     * @param animate with fade animation
     */
    fun showCheckingAvailability(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        // The progress bar is only shown, never hidden, here. It also stays hidden while the
        // status view is collapsed.
        if (progressBar.visibility != View.VISIBLE && !statusViewCollapsed) {
            progressBar.visibility = View.VISIBLE
        }
        statusView.text =
            resources.getText(R.string.available_crews_status_checking_availability)
        if (chatButton.visibility == View.VISIBLE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility == View.VISIBLE) {
            clientComingButton.visibility = View.GONE
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        if (driverCallButton.visibility == View.VISIBLE) {
            driverCallButton.visibility = View.GONE
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        updateGuidelines()
    }

    /**
     * Warning dialog for a cancelled order
     */
    private fun showCancelledWarning() {
        val dialog = MessageDialog()
        dialog.setTitle(context.getString(R.string.finish_order_cancelled_warning_title))
        val orderProvider = OrderProvider.getInstance()
        val order = orderProvider.currentOrder
        // A null order or a null crew name both lead to an empty name and therefore the generic
        // message.
        val driverName = order?.crewName ?: ""
        dialog.setMessage(
            if (TextUtils.isEmpty(driverName)) context.getString(R.string.finish_order_cancelled_warning_msg) else driverName
        )
        dialog.setPositiveButtonText(context.getString(R.string.app_ok))
        // Dismissing the warning always reports false to onWarningDismissed.
        dialog.setListener(object : MessageDialog.MessageDialogListener {
            override fun dismissed() {
                if (listener != null) {
                    listener!!.onWarningDismissed(false)
                }
            }
        })
        // The cast throws ClassCastException unless this view lives in a DialogActivity. The same
        // applies to showInnerStateDialog.
        val activity = context as DialogActivity
        // showSafely receives the activity together with its fragment manager.
        dialog.showSafely(activity.supportFragmentManager, null, activity)
    }

    /**
     * hideStatus and clearStatus do the same thing: they clear the text and keep the button space.
     */
    fun hideStatus() {
        statusView.text = null
        makeActionButtonsInvisible()
    }

    fun clearStatus() {
        statusView.text = null
        makeActionButtonsInvisible()
    }

    /**
     * Show order state "на месте", before client comes
     */
    fun showCrewArrived(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        // Four cases. A hidden, unmarked button is shown; a visible, marked button is hidden; a
        // hidden, marked button stays hidden; a visible, unmarked button stays visible.
        val clientComingVisible = clientComingButton.visibility == View.VISIBLE
        if (!clientComingVisible) {
            if (!isClientComingMarked) {
                clientComingButton.visibility = View.VISIBLE
            }
        } else {
            if (isClientComingMarked) {
                clientComingButton.visibility = View.GONE
            }
        }
        if (accelerationButton.visibility == View.VISIBLE) {
            accelerationButton.visibility = View.GONE
        }
        statusView.text =
            resources.getText(R.string.available_crews_status_crew_arrived_to_departure_address)
        if (statusView.visibility != View.VISIBLE && !statusViewCollapsed) {
            statusView.visibility = View.VISIBLE
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        driverCallButton.visibility = if (isAnyActionAvailable) View.VISIBLE else View.GONE
        val orderProvider = OrderProvider.getInstance()
        // Chat is only ever turned on here, never off, so a chat button shown earlier stays
        // visible.
        if (chatButton.visibility != View.VISIBLE && orderProvider.isChatAllowed && isChatEnabled) {
            chatButton.visibility = View.VISIBLE
        }
        if (topDivider.visibility != View.VISIBLE) {
            topDivider.visibility = View.VISIBLE
        }
        if (progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }
        if (bottomDivider.visibility != View.VISIBLE) {
            bottomDivider.visibility = View.VISIBLE
        }
        updateGuidelines()
    }

    fun clearClientComing() {
        // The default transition animates the client-coming button leaving and the guideline shift
        // that follows.
        TransitionManager.beginDelayedTransition(root)
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Stores the mark in OrderProvider under the order id. showCrewArrived reads it back through
     * isClientComingMarked to keep the button hidden for that order. Ids of zero or below are
     * ignored.
     */
    fun markClientComing() {
        val orderProvider = OrderProvider.getInstance()
        val order = orderProvider.currentOrder
        if (order != null) {
            val orderId = order.id
            if (orderId > 0) {
                OrderProvider.getInstance().markClientComing(orderId.toString())
            }
        }
    }

    fun isOrderInProcess(): Boolean {
        return OrderProvider.getInstance().hasActiveOrder()
    }

    fun hasCompanyPhone(): Boolean {
        val provider = TaxiCompanyProvider.getInstance()
        // TextUtils.isEmpty is true for both null and an empty string, so either hides this source
        // of a phone.
        return !TextUtils.isEmpty(provider.phoneNumber)
    }

    fun hasDriverPhone(): Boolean {
        return !TextUtils.isEmpty(driverPhone)
    }

    /**
     * Resets order state, then shows message, that order is accepted
     *
     * @param withAnimation with anim
     */
    fun resetAndShowAccepted(withAnimation: Boolean) {
        // Clearing the flag lets the next showOnTheWay notify the listener again. The top divider
        // is made INVISIBLE, so it keeps its space.
        topDivider.visibility = View.INVISIBLE
        onTheWayNotified = false
        showAcceptedState(withAnimation)
    }

    fun showCrewUnavailable(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        statusView.text = orderCrewUnavailableMsg
        hideActionButtons()
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        // In single-crew mode the top divider is left as it is. Otherwise a visible divider
        // becomes INVISIBLE.
        if (!CrewProvider.getInstance().isSingleCrewMode) {
            if (topDivider.visibility == View.VISIBLE) {
                topDivider.visibility = View.INVISIBLE
            }
        }
        onTheWayNotified = false
    }

    /**
     * While the flap is VISIBLE, the click handlers set up in initViews ignore taps. The bottom
     * divider is hidden so it does not show above the flap.
     */
    fun showFlap() {
        if (flapView.visibility != View.VISIBLE) {
            flapView.visibility = View.VISIBLE
        }
        if (largeDivider.visibility != View.VISIBLE) {
            largeDivider.visibility = View.VISIBLE
        }
        if (bottomDivider.visibility != View.INVISIBLE) {
            bottomDivider.visibility = View.INVISIBLE
        }
    }

    fun hideFlap() {
        if (flapView.visibility != View.GONE) {
            flapView.visibility = View.GONE
        }
        if (largeDivider.visibility != View.INVISIBLE) {
            largeDivider.visibility = View.INVISIBLE
        }
        if (bottomDivider.visibility != View.VISIBLE) {
            bottomDivider.visibility = View.VISIBLE
        }
    }

    fun updateAccelerationVisibility() {
        val provider = OrderProvider.getInstance()
        // Returns without changes when there is no editable order. Unlike isAccelerationAvailable,
        // this check uses the editable order's crew type and ignores the preorder flag.
        val order = provider.editableOrder ?: return
        val available = RequirementsProvider.getInstance().getStoredRequirements(order.crewType)
        accelerationButton.visibility = if (available.isNotEmpty()) View.VISIBLE else View.GONE
        updateGuidelines()
    }

    fun disableCrewCall() {
        // A disabled view does not run its click listener, so taps on the call button stop. The
        // half alpha is only a visual cue. Both calls are skipped if the id is not found.
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = false
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 0.5f
    }

    fun enableCrewCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = true
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 1.0f
    }

    /**
     * Show that the order is accepted
     *
     * @param animate with fade animation
     */
    fun showAcceptedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, Fade())
        }
        val orderProvider = OrderProvider.getInstance()
        val order = orderProvider.currentOrder
        if (order != null) {
            // For a preorder the text includes the order time with its zone, formatted by
            // DateUtils.
            if (order.isPreorder) {
                val sourceTime = order.sourceTime
                val timeZoneInfo = order.timeZone
                // For a preorder the text is set only when both source time and time zone info are
                // present; otherwise the previous text stays. A non-preorder always gets the
                // accepted message.
                if (sourceTime != null && timeZoneInfo != null) {
                    val text = resources.getString(
                        R.string.pre_order_accepted_message,
                        DateUtils.getOrderTimeWithZone(order, true)
                    )
                    statusView.text = String.format(text)
                }
            } else {
                statusView.text = resources.getString(R.string.order_accepted_mess)
            }
        }
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        // The call and acceleration buttons are only reconsidered while not visible, so one that
        // is already visible stays visible even if its condition no longer holds.
        if (driverCallButton.visibility != View.VISIBLE) {
            driverCallButton.visibility = if (isAnyActionAvailable) View.VISIBLE else View.GONE
        }
        if (accelerationButton.visibility != View.VISIBLE) {
            accelerationButton.visibility =
                if (isAccelerationAvailable) View.VISIBLE else View.GONE
        }
        // Chat and client coming belong to the arriving states, so the accepted state always
        // removes them.
        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = View.GONE
        }
        if (topDivider.visibility == View.VISIBLE) {
            topDivider.visibility = View.INVISIBLE
        }
        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
        }
        updateGuidelines()
    }

    private fun showInnerStateDialog(innerState: OrderInnerState) {
        val crewDialog = CrewCancelOrderDialog()
        crewDialog.setListener(object : CrewCancelOrderDialog.CrewCancelOrderListener {
            // Without a listener the confirmation does nothing, not even the progress reset.
            override fun onConfirm() {
                if (listener != null) {
                    resetProgressState()
                    listener!!.onInnerStateConfirmed(innerState)
                }
            }
        })
        val activity = context as DialogActivity
        crewDialog.showSafely(activity.supportFragmentManager, null, activity)
    }

    private fun dispatchInnerState(innerState: OrderInnerState) {
        // When the preference is on, the listener gets the state at once without a dialog. When it
        // is off, the listener is only reached through onInnerStateConfirmed after the user
        // confirms in CrewCancelOrderDialog.
        if (PreferenceStore.getInstance().isStateConfirmationEnabled) {
            if (listener != null) {
                listener!!.onInnerStateChanged(innerState)
            }
        } else {
            showInnerStateDialog(innerState)
        }
    }

    //endregion
    /////////////////////////////////////////////////////////////////////////////////////
    //region Inner util functions
    private fun observeStatusLayout() {
        val layoutObserver = statusView.viewTreeObserver
        layoutObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first callback, so only the first measured
                // height is kept.
                statusView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                orderStatusHeight = statusView.measuredHeight
            }
        })
    }

    private fun scalePadding(image: ImageView) {
        // Each side is multiplied by 1.25 and truncated. Example: 8 px becomes 10 px and 9 px
        // becomes 11 px, because 11.25 truncates to 11.
        val left = (image.paddingLeft * 1.25).toInt()
        val top = (image.paddingTop * 1.25).toInt()
        val right = (image.paddingRight * 1.25).toInt()
        val bottom = (image.paddingBottom * 1.25).toInt()
        image.setPadding(
            left,
            top,
            right, bottom
        )
        image.requestLayout()
    }

    private fun setupRequirementsBadge() {
        // The cast throws ClassCastException if the drawable resource does not inflate to a
        // GradientDrawable. The background color then replaces the resource's fill with the accent
        // color.
        val drawable =
            ContextCompat.getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        drawable.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = drawable
        msgCount.postInvalidate()
    }

    private fun initViews() {
        // Inflating into this view and then binding must come first, because every setup call
        // below reads the lateinit fields that ButterKnife fills. Reading them earlier throws
        // UninitializedPropertyAccessException.
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        hideCrewAvailableIcon()
        observeStatusLayout()
        setupRequirementsBadge()
    }

    /**
     * Callbacks of the order status view
     */
    interface OrderStatusListener {
        fun onOnTheWayShown()

        fun onAccelerationClicked()

        /**
         * Called only when the state-confirmation preference is enabled. Otherwise the same state
         * arrives through onInnerStateConfirmed after the dialog.
         */
        fun onInnerStateChanged(state: OrderInnerState)

        fun onDriverCallClicked()

        fun onChatClicked()

        fun onClientComingClicked()

        /**
         * The only call in this view, after the cancelled-order warning is dismissed, passes
         * false.
         */
        fun onWarningDismissed(testCall: Boolean)

        /**
         * Sent after the user confirms in CrewCancelOrderDialog. By then the view has already
         * cleared its progress, status text and buttons.
         */
        fun onInnerStateConfirmed(innerState: OrderInnerState)
    }

    interface SuccessCallback {
        fun doOnSuccess()
    }

    interface ErrorCallback {
        fun doOnError(throwable: Throwable?)
    }
    //endregion

    companion object
}
