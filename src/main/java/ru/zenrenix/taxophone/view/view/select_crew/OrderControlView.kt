/*
 * Shows the order action buttons (cancel, driver call, acceleration, chat, client-coming), a
 * status text and a loading placeholder, and switches which of them appear as the order moves
 * through its phases. Each public show or hide method reads the current order from the
 * OrderManager singleton and decides, button by button, whether that button applies. It then calls
 * updateGuidelines, which moves the side guidelines inward when exactly two buttons remain and
 * animates the change. Taps go to an OrderControlListener set by the host, and every button
 * ignores taps while the flap view is visible. The views are lateinit and are bound in init, so
 * nothing else can run before construction finishes.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.fragments.dialogs.MessageDialog
import ru.zenrenix.taxophone.fragments.dialogs.CrewDialog
import ru.zenrenix.taxophone.core.analytics.Analytics
import ru.zenrenix.taxophone.managers.company.TaxiCompanyProvider
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager
import ru.zenrenix.taxophone.order_flow.OrderManager
import ru.zenrenix.taxophone.core.requirements.RequirementsManager
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView

/**
 * Content comes from initView during construction, so the inherited fillContainer hook is left
 * empty.
 */
class OrderControlView(context: Context) : BaseViewContainerLayout(context) {

    interface SimpleCallback {
        fun run()
    }

    interface ErrorListener {
        fun onError(throwable: Throwable)
    }

    /**
     * The contacts a call can go to from the contact options.
     */
    enum class ContactType {
        CREW,
        DRIVER,
        SERVICE
    }

    /**
     * Callbacks raised by the button handlers and by showClientComing. Each one is skipped while
     * no listener is set, so taps made before setListener or after clearListener are dropped.
     */
    interface OrderControlListener {
        fun onAccelerateRequested2()
        fun onChatOpenRequested()
        fun onClientInside()
        fun onFirstStatusShown()
        fun onCancelOrderConfirmed()
        fun onCancelOrderRequested()
        fun onDriverCallClick()
        fun onClientIsComing()
    }

    @BindView(R.id.root)
    lateinit var root: ConstraintLayout

    @BindView(R.id.driver_call_button)
    lateinit var driverCallButton: ConstraintLayout

    @BindView(R.id.order_cancel_button)
    lateinit var cancelButton: ConstraintLayout

    @BindView(R.id.acceleration_button)
    lateinit var accelerationButton: ConstraintLayout

    @BindView(R.id.chat_button)
    lateinit var chatButton: ConstraintLayout

    @BindView(R.id.msg_count)
    lateinit var msgCount: TextView

    @BindView(R.id.order_status)
    lateinit var statusView: TextView

    /**
     * Percent guidelines that bound the button row horizontally. updateGuidelines writes them from
     * startGuidelinePercent and endGuidelinePercent.
     */
    @BindView(R.id.guideline_0)
    lateinit var guidelineStart: Guideline

    @BindView(R.id.guideline_1)
    lateinit var guidelineEnd: Guideline

    @BindView(R.id.client_coming_button)
    lateinit var clientComingButton: ConstraintLayout

    @BindView(R.id.top_divider)
    lateinit var topDivider: View

    /**
     * While this view is VISIBLE, every click handler set up in this class returns without acting.
     * showFlap and hideFlap toggle it.
     */
    @BindView(R.id.flap)
    lateinit var flapView: View

    /**
     * Nothing here makes the placeholder visible. It is only hidden, by hideLoading,
     * hideButtonsInvisible and most of the show methods.
     */
    @BindView(R.id.placeholder)
    lateinit var placeholder: BottomsPlaceholderView

    // Dismissed once the order is no longer in an active state
    private var dialog: CrewDialog? = null

    // Whether onFirstStatusShown was already reported for the current order
    private var isStatusShown = false

    /**
     * Assigned by setListener and nulled by clearListener. It is checked on every tap rather than
     * captured when the handlers are set up.
     */
    private var listener: OrderControlListener? = null

    // The contact picked from the contact options; null until one is picked or after a reset
    var selectedContact: ContactType? = null

    /**
     * Inflation and binding run here, so the lateinit views are ready before any public method can
     * be called.
     */
    init {
        initView()
    }

    /**
     * Null when there is no current order; otherwise whatever crew the current order reports.
     */
    private val assignedCrew: Crew?
        get() {
            val order = OrderManager.getInstance().getCurrentOrder() ?: return null
            return order.getCrew()
        }

    /**
     * Feeds hasDriverPhone, where a null or empty phone counts as no phone.
     */
    private val driverPhone: String?
        get() {
            assignedCrew?.let {
                return it.getPhone()
            }
            return null
        }

    // Guidelines move inwards when exactly two buttons are shown
    private val endGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) 0.88f else 0.93f

    /**
     * Mirrors endGuidelinePercent. With two buttons shown the row spans 12% to 88% of the width;
     * otherwise it spans 7% to 93%.
     */
    private val startGuidelinePercent: Float
        get() = if (hasTwoVisibleButtons()) 0.12f else 0.07f

    /**
     * Multiplies each existing padding by 1.25 and truncates, so 8px becomes 10px and 10px becomes
     * 12px. The growth compounds on every call; it is called only from setupCancelButton.
     */
    private fun applyPadding(imageView: ImageView) {
        val factor = 1.25
        imageView.setPadding(
            (imageView.paddingLeft * factor).toInt(),
            (imageView.paddingTop * factor).toInt(),
            (imageView.paddingRight * factor).toInt(),
            (imageView.paddingBottom * factor).toInt()
        )
        imageView.requestLayout()
    }

    private fun canAccelerate(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        val draft = OrderManager.getInstance().uncreatedOrder
        // Pre-order status comes from the current order and falls back to the unsaved draft when
        // there is no current order.
        val isPreOrder: Boolean = order?.isPreOrder() ?: draft.isPreOrder()

        val seats = order?.getSeats() ?: 0
        // The seat count picks the crew type. An order with 4 seats uses getCrewType(4); no order,
        // or 0 seats, uses the default crew type.
        val targetCrewType = if (order != null && seats > 0) {
            CrewTypeManager.getInstance().getCrewType(seats)
        } else {
            CrewTypeManager.getInstance().getDefaultCrewType()
        }

        val requirements = RequirementsManager.getInstance().getAvailableRequirements(targetCrewType)
        // True only when that crew type offers at least one requirement and the order is not a
        // pre-order. A null requirements list counts as empty.
        return !requirements.isNullOrEmpty() && !isPreOrder
    }

    /**
     * Any one of three conditions is enough: the order manager allows editing, the assigned crew
     * has a phone, or the company has a call number.
     */
    private fun canCallDriver(): Boolean {
        val isOrderSaved = OrderManager.getInstance().isEditAllowed()
        val hasDriverPhone = hasDriverPhone()
        val hasCallNumbers = hasCallNumber()
        return isOrderSaved || hasDriverPhone || hasCallNumbers
    }

    /**
     * Closes the crew dialog only if it exists, is showing, and the order manager reports that the
     * order is no longer in an active state. In every other case the dialog stays open.
     */
    private fun dismissDialog() {
        dialog?.let {
            if (it.isShowing()) {
                val order = OrderManager.getInstance()
                if (!order.isActiveOrderState())
                    dialog?.dismiss()
            }
        }
    }

    /**
     * GONE takes the buttons out of the layout, so hasTwoVisibleButtons counts none of them
     * afterwards.
     */
    private fun hideAllButtons() {
        cancelButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
    }

    /**
     * INVISIBLE keeps each button's space in the row, so the row keeps its size while the buttons
     * are hidden; the placeholder is removed outright. Every reset and hide method in this class
     * goes through here.
     */
    private fun hideButtonsInvisible() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        placeholder.visibility = View.GONE
    }

    /**
     * Counts only the buttons whose state is VISIBLE, so INVISIBLE and GONE both count as hidden.
     * Exactly two visible buttons give the narrow guideline spread; one, three, four or five keep
     * the wide one.
     */
    private fun hasTwoVisibleButtons(): Boolean {
        var visibleCount = 0
        if (cancelButton.visibility == View.VISIBLE) visibleCount++
        if (driverCallButton.visibility == View.VISIBLE) visibleCount++
        if (accelerationButton.visibility == View.VISIBLE) visibleCount++
        if (chatButton.visibility == View.VISIBLE) visibleCount++
        if (clientComingButton.visibility == View.VISIBLE) visibleCount++

        return visibleCount == 2
    }

    /**
     * Compares the order state string directly; with no current order the result is false.
     * isClientInside works the same way with "client_inside".
     */
    private fun isCrewAtPlace(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return order?.getState() == "crew_at_place"
    }

    private fun isClientInside(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return order?.getState() == "client_inside"
    }

    /**
     * Chat applies only when the order's state is one of Order's assigned states. With no current
     * order the result is false.
     */
    private fun isChatAvailable(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return order?.let { o ->
            Order.getAssignedStates().contains(o.getState())
        } ?: false
    }

    /**
     * Ids of 0 or below always give false. In that case showAfterAcceptance shows the
     * client-coming button.
     */
    private fun isClientComingShown(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return false
        val orderId = order.getOrderId()
        return orderId > 0 && OrderManager.getInstance().isOrderSaved(orderId.toString())
    }

    /**
     * Both the manager-level chat switch and an assigned order state are required. setChatImage
     * and showWithCancel test the same pair inline.
     */
    private fun isChatEnabled(): Boolean =
        OrderManager.getInstance().isChatVisible() && isChatAvailable()

    /**
     * Stores the positive order id through saveSearchQuery. With no order, or an id of 0, nothing
     * is stored.
     */
    fun markOrderPending() {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return
        val orderId = order.getOrderId()
        if (orderId > 0) {
            OrderManager.getInstance().saveSearchQuery(orderId.toString())
        }
    }

    /**
     * Records the positive order id through saveOrderStatus. Every reset path and finishOrder call
     * it before hiding the buttons.
     */
    private fun notifyOrderRead() {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return
        val orderId = order.getOrderId()
        if (orderId > 0) {
            OrderManager.getInstance().saveOrderStatus(orderId.toString())
        }
    }

    /**
     * Dims the cancel button to half alpha and disables its clickable back before notifying, so
     * further taps cannot send a second request. enableCancelButton or setCancelEnabled(true)
     * restores it. Without a listener the button is left unchanged.
     */
    private fun requestCancelOrder() {
        if (listener == null) return
        cancelButton.alpha = 0.5f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.run {
            isEnabled = false
            isClickable = false
        }
        listener!!.onCancelOrderRequested()
    }

    private fun showCancelledWarning() {
        val dlg = MessageDialog().apply {
            setTitle(this@OrderControlView.context.getString(R.string.finish_order_cancelled_warning_title))
            // When the order has a non-empty request id, that id replaces the generic message. A
            // missing order or an empty id shows the default warning text.
            val requestId = OrderManager.getInstance().getCurrentOrder()?.getRequestId() ?: ""
            setMessage(if (!TextUtils.isEmpty(requestId)) requestId else this@OrderControlView.context.getString(R.string.finish_order_cancelled_warning_msg))
            setButtonText(this@OrderControlView.context.getString(R.string.app_ok))
            setOnButtonClickListener {
                // onCancelOrderConfirmed is raised only when the dialog button is pressed, not
                // when the dialog is shown.
                this@OrderControlView.listener?.onCancelOrderConfirmed()
            }
        }

        // The cast needs the view's context to be a DialogsActivity; any other context throws
        // ClassCastException here.
        val activity = context as DialogsActivity
        dlg.show(activity.supportFragmentManager, null, activity)
    }

    /**
     * Starts a 250 ms ChangeBounds transition on root before editing the guide percents, so the
     * move is animated on the next layout pass. It must run after the button visibilities are set,
     * because the percents are computed from them. The params are reassigned only when a percent
     * actually changes.
     */
    private fun updateGuidelines() {
        val transition = androidx.transition.ChangeBounds()
        transition.setDuration(250)
        TransitionManager.beginDelayedTransition(root, transition)

        val startParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val newStart = startGuidelinePercent
        if (startParams.guidePercent != newStart) {
            startParams.guidePercent = newStart
            guidelineStart.layoutParams = startParams
        }

        val endParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val newEnd = endGuidelinePercent
        if (endParams.guidePercent != newEnd) {
            endParams.guidePercent = newEnd
            guidelineEnd.layoutParams = endParams
        }
    }

    /**
     * Sets the unavailable text and passes statusView to ViewAnimationHelper.setGoneAnimated with
     * a block that makes it visible.
     */
    private fun showUnavailableStatus() {
        placeholder.visibility = View.GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)
        ViewAnimationHelper.setGoneAnimated(statusView, true) {
            statusView.visibility = View.VISIBLE
        }
    }

    /**
     * All buttons share the child ids order_button_image, button_text and
     * order_button_clickable_back, so each lookup is scoped to its own button container. Taps are
     * attached to the clickable back, not to the container.
     */
    private fun setupCancelButton() {
        val cancelBtnImage = cancelButton
            .findViewById<ImageView>(R.id.order_button_image)
            ?.also {
                it.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
                applyPadding(it)
            }

        val cancelButtonText = cancelButton
            .findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
                setLimitedText(resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString())
            }

        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                requestCancelOrder()
            }
        }
    }

    private fun setupDriverCallButton() {
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(
            BitmapUtils.getDrawable(
                R.drawable.ic_phone
            )
        )

        driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources.getText(R.string.call_and_exit_dialog_call_btn).toString()
        )

        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                listener?.onDriverCallClick()
            }
        }
    }

    private fun setupClientComingButton() {
        clientComingButton.findViewById<ImageView>(R.id.order_button_image)
            ?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_client_is_coming))

        clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
            setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString())
        }

        // One button serves two states. In crew_at_place a tap reports onClientIsComing and logs
        // two analytics events; in client_inside it reports onClientInside. In any other state a
        // tap does nothing.
        clientComingButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                if (isCrewAtPlace()) {
                    listener?.onClientIsComing()
                    Analytics.getInstance().reportClientComing()
                    sendClientComingEvent()
                } else if (isClientInside()) {
                    listener?.onClientInside()
                }
            }
        }
    }

    private fun setupChatButton() {
        chatButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources.getText(R.string.order_status_chat_button_message).toString()
        )

        // Chat uses its own clickable id, chat_button_clickable, unlike the other buttons.
        chatButton.findViewById<View>(R.id.chat_button_clickable)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                listener?.onChatOpenRequested()
                sendChatOpenEvent()
            }
        }
    }

    private fun setupAccelerationButton() {
        accelerationButton.findViewById<ImageView>(R.id.order_button_image)
            ?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acceleration))

        accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(
            resources.getText(R.string.select_crew_status_view_client_acceleration).toString()
        )

        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            // The listener check wraps the flap check, so without a listener neither the callback
            // nor the analytics events fire. The client-coming handler, by contrast, logs
            // analytics even with no listener.
            listener?.let {
                if (flapView.visibility != View.VISIBLE) {
                    it.onAccelerateRequested2()
                    Analytics.getInstance().reportAcceleration()
                    sendAccelerateEvent()
                }
            }
        }
    }

    private fun setupMsgCountBackground() {
        // The cast requires the drawable resource to be a GradientDrawable. It is then tinted with
        // the accent color and set as the background of the message-count badge.
        val bg = ContextCompat.getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        bg.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = bg
        msgCount.postInvalidate()
    }

    /**
     * Order matters: binding must follow inflation, and every setup call needs bound views.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupMsgCountBackground()
    }

    override fun fillContainer() {}

    fun hasCallNumber(): Boolean {
        return !TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getCallNumber())
    }

    fun hasDriverPhone(): Boolean {
        return !TextUtils.isEmpty(driverPhone)
    }

    private fun sendAccelerateEvent() {
        Analytics.getInstance().logEvent("on_accelerate_click", Bundle())
    }

    private fun sendClientComingEvent() {
        Analytics.getInstance().logEvent("on_client_coming", Bundle())
    }

    private fun sendChatOpenEvent() {
        Analytics.getInstance().logEvent("on_chat_open", Bundle())
    }

    private fun playFadeAnimation() {
        ViewAnimUtils.fadeIn(this)
    }

    private fun playSlideAnimation() {
        ViewAnimUtils.slideIn(this, -10)
    }

    /**
     * Ignored unless chat is enabled. The drawable is not stored anywhere, so calls made while
     * chat is off have no effect later.
     */
    fun setChatImage(drawable: Drawable?) {
        if (OrderManager.getInstance().isChatVisible() && isChatAvailable()) {
            chatButton.findViewById<ImageView>(R.id.chat_button_image)?.setImageDrawable(drawable)
        }
    }

    /**
     * Dims only the phone image, not the whole container, and disables the clickable back. Its
     * clickable flag is left as it is, unlike the cancel button, which clears both flags.
     */
    fun disableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.run { isEnabled = false }
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.run { alpha = 0.5f }
    }

    fun enableCancelButton() {
        cancelButton.alpha = 1.0f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.run {
            isEnabled = true
            isClickable = true
        }
    }

    fun enableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.run { isEnabled = true }
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.run { alpha = 1.0f }
    }

    /**
     * Disabling dims the cancel button and makes it unclickable, as a cancel request does, but
     * without telling the listener. Enabling is enableCancelButton.
     */
    fun setCancelEnabled(enabled: Boolean) {
        if (enabled) {
            enableCancelButton()
        } else {
            cancelButton.alpha = 0.5f
            cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.run {
                isEnabled = false
                isClickable = false
            }
        }
    }

    /**
     * Removes the loading placeholder and leaves the buttons as they are.
     */
    fun hideLoading() {
        placeholder.visibility = View.GONE
    }

    /**
     * These contact helpers only compare selectedContact; none of them changes the UI.
     */
    fun isCrewContactSelected(): Boolean = selectedContact == ContactType.CREW

    fun isDriverContactSelected(): Boolean = selectedContact == ContactType.DRIVER

    fun isServiceContactSelected(): Boolean = selectedContact == ContactType.SERVICE

    fun resetContactSelection() {
        selectedContact = null
    }

    fun setStatusViewCollapsed(collapsed: Boolean) {}

    /**
     * Reports the order manager's edit permission, the same value canCallDriver uses.
     */
    fun isOrderActive(): Boolean {
        return OrderManager.getInstance().isEditAllowed()
    }

    fun updateAcceleration() {
        // Does nothing when there are no order details. The button shows only if canAccelerate
        // passes and the details' crew type has requirements. The two checks can use different
        // crew types, because canAccelerate derives its own from the current order's seats.
        OrderManager.getInstance().getOrderDetails()?.let {
            val selectedRequirements = RequirementsManager.getInstance().getAvailableRequirements(it.getCrewType())
            if (canAccelerate())
                accelerationButton.visibility =
                    if (selectedRequirements.isNotEmpty()) View.VISIBLE else View.GONE
            else
                accelerationButton.visibility = View.GONE

            updateGuidelines()
        }
    }

    fun setListener(listener: OrderControlListener?) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    /**
     * Acceleration is always hidden here. Cancel depends on isSearchAvailable, driver call on
     * canCallDriver, chat on isChatEnabled, and client-coming is shown unless isClientComingShown
     * is true.
     */
    fun showAfterAcceptance(animate: Boolean) {
        if (animate)
            TransitionManager.beginDelayedTransition(root, androidx.transition.Fade())

        placeholder.visibility = View.GONE

        if (!isClientComingShown())
            clientComingButton.visibility = View.VISIBLE
        else
            clientComingButton.visibility = View.GONE

        accelerationButton.visibility = View.GONE

        if (OrderManager.getInstance().isSearchAvailable())
            cancelButton.visibility = View.VISIBLE
        else
            cancelButton.visibility = View.GONE

        if (canCallDriver())
            driverCallButton.visibility = View.VISIBLE
        else
            driverCallButton.visibility = View.GONE

        if (isChatEnabled())
            chatButton.visibility = View.VISIBLE
        else
            chatButton.visibility = View.GONE

        if (isClientComingShown())
            clientComingButton.visibility = View.GONE
        else
            clientComingButton.visibility = View.VISIBLE

        topDivider.visibility = View.VISIBLE
        updateGuidelines()
        // The crew dialog is considered for dismissal only when search is not available.
        if (!OrderManager.getInstance().isSearchAvailable())
            dismissDialog()
    }

    /**
     * Buttons that are already visible are left alone and only hidden ones are re-evaluated. For
     * example, a driver call button shown earlier stays visible even if canCallDriver is now
     * false. Chat and client-coming are always removed in this phase.
     */
    fun showBeforeCrew(animate: Boolean) {
        if (animate)
            TransitionManager.beginDelayedTransition(root, androidx.transition.Fade())

        with(placeholder) { visibility = View.GONE }

        if (cancelButton.visibility != View.VISIBLE)
            cancelButton.visibility = View.VISIBLE

        if (driverCallButton.visibility != View.VISIBLE) {
            if (canCallDriver())
                driverCallButton.visibility = View.VISIBLE
            else
                driverCallButton.visibility = View.GONE
        }

        if (accelerationButton.visibility != View.VISIBLE) {
            if (canAccelerate())
                accelerationButton.visibility = View.VISIBLE
            else
                accelerationButton.visibility = View.GONE
        }

        if (chatButton.visibility != View.GONE)
            chatButton.visibility = View.GONE

        if (clientComingButton.visibility != View.GONE)
            clientComingButton.visibility = View.GONE

        updateGuidelines()
    }

    /**
     * Forces cancel on and removes client-coming and acceleration, then fades the whole view in as
     * well as animating the guidelines.
     */
    fun showWithCancel(animate: Boolean) {
        if (animate)
            TransitionManager.beginDelayedTransition(root, androidx.transition.Fade())

        val orderControl = OrderManager.getInstance()

        placeholder.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        driverCallButton.visibility =
            if (canCallDriver()) View.VISIBLE else View.GONE
        chatButton.visibility =
            if (orderControl.isChatVisible() && isChatAvailable()) View.VISIBLE else View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        playFadeAnimation()
        updateGuidelines()
    }

    /**
     * Clears the text at once. The animation block then leaves the view GONE and clears the text
     * again when it runs.
     */
    fun clearStatus() {
        statusView.setText(null)
        ViewAnimationHelper.setGoneAnimated(statusView, false) { statusView.apply {
            visibility = View.GONE
            text = null
        } }
    }

    fun showClientComing(animate: Boolean) {
        if (animate) {
            val transition = androidx.transition.Fade()
            transition.setDuration(500)
            TransitionManager.beginDelayedTransition(root, transition)
        }

        placeholder.visibility = View.GONE

        // onFirstStatusShown fires once per order, until resetAndShow or showUnavailable clears
        // the flag. With no listener set, the flag stays false, so the first show after
        // setListener still reports it.
        listener?.let {
            if (!isStatusShown) {
                isStatusShown = true
                it.onFirstStatusShown()
            }
        }

        val clientComingImage = clientComingButton
            .findViewById<ImageView>(R.id.order_button_image)

        val clientComingText = clientComingButton
            .findViewById<ConstrainedTextView>(R.id.button_text)

        // When chat is allowed, the client-coming button is shown with the confirm icon and label.
        // Otherwise it gets the cancel icon and label but is hidden.
        if (OrderManager.getInstance().isChatAllowed()) {
            clientComingButton.visibility = View.VISIBLE
            clientComingImage?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm))
            clientComingText?.setLimitedText(resources.getText(R.string.finish_order_error_btn_msg).toString())
        } else {
            clientComingImage?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            clientComingButton.visibility = View.GONE
            clientComingText?.setLimitedText(resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString())
        }

        // With no driver call, no chat and chat not allowed, every button is removed. The divider
        // is dimmed to half alpha unless the flap is visible.
        if (!canCallDriver() && !isChatEnabled() && !OrderManager.getInstance().isChatAllowed()) {
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE
            chatButton.visibility = View.GONE
            driverCallButton.visibility = View.GONE
            topDivider.visibility = View.VISIBLE
            if (topDivider.alpha != 0.5f && flapView.visibility != View.VISIBLE)
                topDivider.alpha = 0.5f
            hideAllButtons()
        } else {
            // Cancel and acceleration are removed in both branches; chat and driver call follow
            // their own checks.
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE

            if (isChatEnabled())
                chatButton.visibility = View.VISIBLE
            else
                chatButton.visibility = View.GONE

            if (canCallDriver())
                driverCallButton.visibility = View.VISIBLE
            else
                driverCallButton.visibility = View.GONE
        }

        updateGuidelines()
        dismissDialog()
    }

    /**
     * Restores the divider at half alpha. showFlap makes it INVISIBLE instead of GONE, so the
     * divider keeps its space under the flap.
     */
    fun hideFlap() {
        flapView.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        topDivider.alpha = 0.5f
    }

    fun showFlap() {
        flapView.visibility = View.VISIBLE
        topDivider.visibility = View.INVISIBLE
    }

    /**
     * Records the order through notifyOrderRead, then hides every button while keeping its space.
     */
    fun resetOrder() {
        notifyOrderRead()
        hideButtonsInvisible()
        hideAll()
    }

    /**
     * Hides the buttons, shows the cancelled warning and reports the cancellation to analytics.
     * The listener hears onCancelOrderConfirmed only after the dialog button is pressed.
     */
    fun finishOrder() {
        notifyOrderRead()
        hideButtonsInvisible()
        showCancelledWarning()
        Analytics.getInstance().reportOrderCancelled()
    }

    /**
     * Clearing isStatusShown lets the next showClientComing report onFirstStatusShown again.
     */
    fun resetAndShow(animate: Boolean) {
        isStatusShown = false
        placeholder.visibility = View.GONE
        showBeforeCrew(animate)
    }

    /**
     * Same as resetOrder minus the redundant hideAll; the status text is left untouched.
     */
    fun resetOrderState() {
        notifyOrderRead()
        hideButtonsInvisible()
    }

    /**
     * Has the same effect as hideButtonsInvisible; the status text is not touched.
     */
    fun hideAll() {
        hideButtonsInvisible()
    }

    fun hideStatusOnly() {
        hideButtonsInvisible()
    }

    /**
     * Ends the transitions running on root, so the button disappears at once instead of fading.
     * The tap handler lives on the inner clickable back, which keeps its listener.
     */
    fun hideClientComing() {
        TransitionManager.endTransitions(root)
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * updateGuidelines runs both before and after the visibility changes; only the second call
     * sees the new set of buttons.
     */
    fun showCancelable() {
        playSlideAnimation()
        val orderControl = OrderManager.getInstance()
        TransitionManager.beginDelayedTransition(root, androidx.transition.Fade())
        updateGuidelines()
        cancelButton.visibility = View.VISIBLE
        driverCallButton.visibility =
            if (canCallDriver()) View.VISIBLE else View.GONE
        chatButton.visibility =
            if (orderControl.isChatVisible() && isChatAvailable()) View.VISIBLE else View.GONE
        updateGuidelines()
    }

    /**
     * Leaves only cancel visible. With a single button the guidelines take the wide 7% to 93%
     * spread.
     */
    fun showCancelOnly(animate: Boolean) {
        if (animate)
            TransitionManager.beginDelayedTransition(root, androidx.transition.Fade())

        placeholder.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        updateGuidelines()
    }

    /**
     * The buttons become INVISIBLE, keeping the row's size, while the status text reports
     * unavailability. The first-status flag is reset for the next order.
     */
    fun showUnavailable(animate: Boolean) {
        if (animate)
            TransitionManager.beginDelayedTransition(root, androidx.transition.Fade())

        hideButtonsInvisible()
        showUnavailableStatus()
        isStatusShown = false
    }

    /**
     * Like showWithCancel, but cancel is removed. Chat is re-evaluated only when it is not already
     * visible, so a visible chat button stays even if chat is no longer enabled.
     */
    fun showDefaultState() {
        val orderControl = OrderManager.getInstance()

        placeholder.visibility = View.GONE
        cancelButton.visibility = View.GONE
        driverCallButton.visibility =
            if (canCallDriver()) View.VISIBLE else View.GONE

        if (chatButton.visibility != View.VISIBLE)
            chatButton.visibility =
                if (orderControl.isChatVisible() && isChatAvailable()) View.VISIBLE else View.GONE

        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        playFadeAnimation()
        updateGuidelines()
        dismissDialog()
    }

    /**
     * Same sequence as resetOrder: record the order, then hide the buttons while keeping their
     * space.
     */
    fun resetOrderOnEnd() {
        notifyOrderRead()
        hideButtonsInvisible()
        hideAll()
    }

    /**
     * The driver call button is only ever turned on here. If it is hidden and canCallDriver is
     * false, it keeps its current hidden state.
     */
    fun showAfterCrew(animate: Boolean) {
        if (animate) {
            val transition = androidx.transition.Fade()
            transition.setDuration(500)
            TransitionManager.beginDelayedTransition(root, transition)
        }

        cancelButton.visibility = View.VISIBLE
        accelerationButton.visibility = View.GONE

        if (driverCallButton.visibility != View.VISIBLE) {
            if (canCallDriver())
                driverCallButton.visibility = View.VISIBLE
        }

        if (isChatEnabled())
            chatButton.visibility = View.VISIBLE
        else
            chatButton.visibility = View.GONE

        clientComingButton.visibility = View.GONE
        placeholder.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Has the same effect as hideButtonsInvisible, like hideAll and hideStatusOnly.
     */
    fun hideStatus() {
        hideButtonsInvisible()
    }
}
