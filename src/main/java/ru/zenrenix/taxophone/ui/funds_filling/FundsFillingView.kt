/*
 * Builds the funds-filling screen: it inflates a layout, binds its child views with ButterKnife
 * and implements FundsFillingMvpView so a presenter can drive visibility, text and enabled state.
 * Its main job is a vertical list of payment options: an optional Google Pay row, one row per
 * saved card and an add-card row, rebuilt as a whole by setPaymentItems. All rows share one
 * selectedItem id. While rows are built, the first Google Pay or card row claims an empty id, and
 * that id decides which row is drawn highlighted. Row clicks only take effect while
 * listElementClickable is true, and they report the chosen id to the listener passed to
 * setPaymentItems. The wait overlay views come from outside through initWaitViews, which must run
 * before setShadowVisible because those fields are lateinit.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import butterknife.BindView
import butterknife.ButterKnife

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.mvp.base.ActivityCallback
import ru.zenrenix.taxophone.core.account.client.BonusInfo
import ru.zenrenix.taxophone.fragments.dialogs.ErrorDialog
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimationHelper
import ru.zenrenix.taxophone.view.view.PaymentOptionView
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor

class FundsFillingView(context: Context) : BaseViewContainerLayout(context), FundsFillingMvpView {

    @BindView(R.id.account_icon)
    lateinit var accountImageView: ImageView

    @BindView(R.id.action_button)
    lateinit var actionButton: Button

    @BindView(R.id.item_payment_options_amount)
    lateinit var amountTextView: TextView

    @BindView(R.id.payment_options_list_layout)
    lateinit var cardsContainerLayout: LinearLayout

    @BindView(R.id.payment_options_list_scroller)
    lateinit var cardsContainerScroll: NestedScrollView

    @BindView(R.id.account_group)
    lateinit var clientInfoGroup: Group

    @BindView(R.id.item_payment_options_subtitle)
    lateinit var subtitleTextView: TextView

    @BindView(R.id.item_payment_options_title)
    lateinit var titleTextView: TextView

    @BindView(R.id.transfer_confirmed_img)
    lateinit var transferConfirmed: ImageView

    @BindView(R.id.transfer_confirmed_img_msg)
    lateinit var transferConfirmedMsg: TextView

    @BindView(R.id.user_info_load_progress)
    lateinit var userInfoLoad: ProgressBar

    @BindView(R.id.bonus_selected_value)
    lateinit var valueEditText: EditText

    @BindView(R.id.amount_selected_value_hint)
    lateinit var valueHintTextView: TextView

    /**
     * Rows for saved cards built in the current setPaymentItems pass; addCardOptions clears it
     * before each rebuild.
     */
    private val cardViews = ArrayList<PaymentOptionView>()

    private var addCardView: PaymentOptionView? = null

    private var errorDialog: ErrorDialog? = null

    private var googlePayView: PaymentOptionView? = null

    /**
     * Checked inside every option row's click listener, and also the add-card row's, so while
     * false, taps change nothing and show no card-limit toast.
     */
    private var listElementClickable = true

    /**
     * Applied as row alpha: the selected Google Pay or card row is fully opaque, every other one
     * is drawn at 35%.
     */
    private val selectedAlpha = 1f

    private val unselectedAlpha = 0.35f

    /**
     * An empty id means nothing is chosen yet, and the first Google Pay or card row bound claims
     * it. Example: with an empty id, Google Pay supported and two cards, the Google Pay row takes
     * "google_pay" and both cards are drawn unselected.
     */
    private var selectedItem = PaymentItemId("")

    private var updatingView: PaymentOptionView? = null

    private lateinit var waitMsgTextView: TextView

    private lateinit var waitProgressBar: ProgressBar

    private lateinit var waitShadowView: View

    override fun getCurrentValueEditText(): EditText = valueEditText

    override fun getSelectedPaymentItem(): PaymentItemId = selectedItem

    override fun setSelectedPaymentItem(paymentItem: PaymentItemId) {
        selectedItem = paymentItem
    }

    /**
     * Milliseconds showEmptyState waits before scrolling the card list.
     */
    private val animationDelay = 500L

    init {
        // Inflated with attachToRoot false and then added explicitly, so this container holds the
        // layout's root as its child.
        addView(
            LayoutInflater.from(context).inflate(
                R.layout.layout_funds_filling_view, this,
                false
            )
        )

        // Binding has to follow addView because the annotated ids are looked up in the inflated
        // hierarchy; setupInitialState then touches bound views, so it must come last.
        ButterKnife.bind(this)
        setupInitialState()
    }

    override fun fillContainer() {
    }

    override fun clearPaymentItems() {
        // Only hides the keyboard for the amount field; rows are removed solely by
        // setPaymentItems.
        hideKeyboard(valueEditText)
    }

    override fun setInputEnabled(enabled: Boolean) {
        // Shows the user-info progress bar when true and removes it from layout when false.
        userInfoLoad.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun showConfirmation(listener: () -> Unit) {
        // Only creates and stores a non-cancelable dialog whose confirm button calls listener;
        // hideCards is what displays it.
        errorDialog = ErrorDialog().apply {
            setOnConfirmListener { listener() }
            isCancelable = false
        }
    }

    override fun showLoading() {
        // Passes true, the same flag setShadowVisible uses for visible. In the callback, the
        // confirmation drawable's animation starts if it is Animatable, and the confirmation
        // message appears.
        ViewAnimationHelper.setGoneAnimated(transferConfirmed, true) {
            val drawable = transferConfirmed.drawable

            if (drawable is Animatable) {
                drawable.start()
            }

            transferConfirmedMsg.visibility = View.VISIBLE
        }
    }

    override fun hideLoading() {
        // Passes false for the account group, amount input, hint and both card list containers in
        // one go.
        ViewAnimationHelper.setGoneAnimated(clientInfoGroup, false, null)
        ViewAnimationHelper.setGoneAnimated(valueEditText, false, null)
        ViewAnimationHelper.setGoneAnimated(valueHintTextView, false, null)
        ViewAnimationHelper.setGoneAnimated(cardsContainerScroll, false, null)
        ViewAnimationHelper.setGoneAnimated(cardsContainerLayout, false, null)
    }

    override fun setBusy(active: Boolean) {
        // Uses INVISIBLE rather than GONE, so the account group keeps its space in the layout.
        clientInfoGroup.visibility = if (active) View.VISIBLE else View.INVISIBLE
    }

    override fun showCardsList() {
        // Placeholder row styled as disabled, with a spinner, shown while cards are being fetched.
        updatingView =
            PaymentOptionView(context).apply {
                selectedItem = PaymentItemId("update")
                setPaymentIcon(
                    BitmapUtils.loadTintedDrawable(
                        R.drawable.ic_bank_card,
                        R.color.icon_disabled_color
                    ),
                    false,
                    false
                )
                setTitle(R.string.select_payment_options_updating_cards)
                setActiveTitle(false)
                setCardProgress(true)
                setRemoveCardImageVisibility(false)
            }

        // Appended after any existing rows; the next setPaymentItems call removes it along with
        // everything else.
        cardsContainerLayout.addView(updatingView)
    }

    override fun setItemClickListener(listener: (View?) -> Unit) {
        actionButton.setOnClickListener(listener)
    }

    override fun bindTopBar(topBarView: TopBarView, callback: ActivityCallback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.funds_filling_screen_title))
            applyLargeTitleStyle()
            setBackgroundType(MarkerColor.WHITE)
            setBackBackgroundType(MarkerColor.WHITE)
            // A null callback turns the back tap into a no-op.
            setClickListener(View.OnClickListener { callback?.call() })
            setBackButtonVisibility(true, false)
            fillContainer()
        }
    }

    override fun hideCards() {
        // Displays the dialog stored by showConfirmation only if one exists, it has not been
        // dismissed or already added, and the context is an AppCompatActivity; otherwise nothing
        // happens. The tag names the fragment in the activity's fragment manager.
        errorDialog?.let {
            if (!it.isDismissed && !it.isAdded && context is AppCompatActivity) {
                it.show(
                    (context as AppCompatActivity).supportFragmentManager,
                    "FUNDS_TRANSFER_ERROR_DIALOG_TAG"
                )
            }
        }
    }

    override fun showEmptyState() {
        // Delayed by animationDelay (500 ms) so the scroll runs after the current layout pass has
        // settled.
        cardsContainerScroll.postDelayed({
            cardsContainerScroll.fullScroll(130)
        }, animationDelay)
    }

    override fun setPaymentItems(
        listener: (PaymentItemId) -> Unit,
        visible: Boolean,
        googlePaySupported: Boolean,
        creditCardPaymentAllowed: Boolean,
        addCardAllowed: Boolean,
        cards: List<PaymentCard>?,
        commission: String?
    ) {
        // Cleared first so repeated calls never stack duplicate rows. This also drops the updating
        // placeholder and leaves the list empty when visible is false.
        cardsContainerLayout.removeAllViews()

        if (!visible) return

        // Order matters: Google Pay is bound before any card, so it claims an empty selection
        // first.
        if (googlePaySupported) {
            addGooglePayOption(listener)
        }

        // The add-card row appears only together with card payment; addCardAllowed controls what
        // tapping it does, not whether it is shown.
        if (creditCardPaymentAllowed) {
            addCardOptions(listener, cards, commission)
            addAddCardOption(listener, addCardAllowed)
        }

        cardsContainerLayout.visibility = View.VISIBLE
    }

    override fun setCardsClickable(clickable: Boolean) {
        // Controls only the action button's visibility; the option rows are gated separately by
        // setListElementClickable.
        actionButton.visibility = if (clickable) View.VISIBLE else View.GONE
    }

    override fun setActionButtonEnabled(enabled: Boolean) {
        // All three flags move together, so a disabled button can neither be tapped nor take
        // focus.
        actionButton.isEnabled = enabled
        actionButton.isClickable = enabled
        actionButton.isFocusable = enabled
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setAmount(amount: String?) {
        amountTextView.text = amount
    }

    override fun setClientInfo(info: BonusInfo) {
        // The title is always the individual-client string whatever the BonusInfo holds; only the
        // name comes from info.
        titleTextView.text = context.getText(R.string.activity_balance_item_client_type_individual)
        subtitleTextView.text = info.name
        accountImageView.setImageDrawable(
            BitmapUtils.loadDrawable(R.drawable.ic_individual)
        )
    }

    override fun setEditTextEnabled(enabled: Boolean) {
        valueEditText.isEnabled = enabled
    }

    override fun setListElementClickable(clickable: Boolean) {
        listElementClickable = clickable
    }

    override fun setWaitVisible(visible: Boolean) {
        // Does nothing until addAddCardOption has created the row. True restores the active icon,
        // title and check mark and makes the row clickable; false swaps in tinted disabled
        // drawables and blocks clicks.
        addCardView?.apply {
            if (visible) {
                setTitle(R.string.select_payment_options_add_card)
                setPaymentIcon(BitmapUtils.loadDrawable(R.drawable.ic_add_card), false, false)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.loadSelectedDrawable(R.drawable.ic_add_bank_card))
                setClickable(true)
            } else {
                setPaymentIcon(
                    BitmapUtils.loadTintedDrawable(
                        R.drawable.ic_add_card,
                        R.color.icon_disabled_color
                    ),
                    false,
                    false
                )
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.loadDisabledDrawable(
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                setClickable(false)
            }
        }
    }

    override fun initWaitViews(
        shadow: View,
        bar: ProgressBar,
        message: TextView
    ) {
        // These views belong to the caller; they are only stored here and reset.
        waitShadowView = shadow
        waitProgressBar = bar
        waitMsgTextView = message
        // Sets the wait message and hides all three views, so the overlay starts out hidden.
        resetWaitViews()
    }

    override fun setShadowVisible(visible: Boolean) {
        // The shadow, spinner and message are animated together with the same flag, so they show
        // and hide as one.
        ViewAnimationHelper.setGoneAnimated(waitShadowView, visible, null)
        ViewAnimationHelper.setGoneAnimated(waitProgressBar, visible, null)
        ViewAnimationHelper.setGoneAnimated(waitMsgTextView, visible, null)
    }

    private fun addAddCardOption(listener: (PaymentItemId) -> Unit, canAddMoreCards: Boolean) {
        // This row never joins the selection highlight. A tap selects "add_card" only while more
        // cards may be added; otherwise a toast is shown and the current selection stays.
        addCardView = PaymentOptionView(context).apply {
            setClickListener {
                if (listElementClickable) {
                    if (canAddMoreCards) {
                        selectedItem = PaymentItemId("add_card")
                        listener(selectedItem)
                    } else {
                        showCardLimitMessage()
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            applySelectableBackground()
        }

        cardsContainerLayout.addView(addCardView)
        // Applies the active styling right after creation, so a fresh add-card row starts
        // clickable.
        setWaitVisible(true)
    }

    private fun addCardOptions(
        listener: (PaymentItemId) -> Unit,
        cards: List<PaymentCard>?,
        commission: String?
    ) {
        cardViews.clear()

        // A null or empty list adds no card rows.
        if (cards.isNullOrEmpty()) return

        for (card in cards) {
            addCardOption(listener, card, commission)
        }
    }

    private fun addCardOption(
        listener: (PaymentItemId) -> Unit,
        card: PaymentCard,
        commission: String?
    ) {
        val cardView = PaymentOptionView(context).apply {
            // Tapping a card row makes its cardId the shared selection before the listener is
            // told.
            setClickListener {
                if (listElementClickable) {
                    selectedItem = PaymentItemId(card.cardId)
                    listener(selectedItem)
                }
            }
            setTitle(card.title)

            // Compared as text, so null or exactly "0" hides the commission line, while "1.5"
            // shows it formatted into the commission string.
            if (commission != null && commission != "0") {
                setComment(
                    context.getString(
                        R.string.select_payment_options_card_commission,
                        commission
                    )
                )
            }

            setRemoveCardImageVisibility(false)
        }

        // Registered in cardViews and added to the container before bindCardState, which needs the
        // list to be non-empty.
        cardViews.add(cardView)
        cardsContainerLayout.addView(cardView)
        bindCardState(cardView, card)
    }

    private fun addGooglePayOption(listener: (PaymentItemId) -> Unit) {
        googlePayView = PaymentOptionView(context).apply {
            setTitle(GOOGLE_PAY_TITLE)
            setRemoveCardImageVisibility(false)
            setClickListener {
                if (listElementClickable) {
                    selectedItem = PaymentItemId("google_pay")
                    listener(selectedItem)
                }
            }
        }

        updateGooglePayState()
        cardsContainerLayout.addView(googlePayView)
    }

    private fun bindCardState(cardView: PaymentOptionView, card: PaymentCard) {
        if (cardViews.isEmpty()) return

        // Nothing selected yet: the first card becomes the selected one
        if (selectedItem.getItemId() == "") {
            selectedItem = PaymentItemId(card.cardId)
        }

        // The brand check runs Visa first, then Mastercard, then a generic card. A selected row
        // uses the plain drawable; an unselected one uses a copy tinted with the disabled color.
        val isSelected = selectedItem.getItemId() == card.cardId
        val icon = when {
            card.isVisa -> {
                val resId = R.drawable.ic_visa
                if (isSelected) {
                    ContextCompat.getDrawable(context, resId)
                } else {
                    BitmapUtils.loadTintedDrawable(resId, R.color.icon_disabled_color)
                }
            }

            card.isMastercard -> {
                val resId = R.drawable.ic_mastercard
                if (isSelected) {
                    ContextCompat.getDrawable(context, resId)
                } else {
                    BitmapUtils.loadTintedDrawable(resId, R.color.icon_disabled_color)
                }
            }

            else -> {
                val resId = R.drawable.ic_bank_card
                if (isSelected) {
                    BitmapUtils.loadDrawable(resId)
                } else {
                    BitmapUtils.loadTintedDrawable(resId, R.color.icon_disabled_color)
                }
            }
        }

        cardView.setPaymentIcon(icon, false, false)
        cardView.setActiveTitle(isSelected)
        // The radio icon mirrors selection: an active mark on the selected row, an empty inactive
        // one on the rest.
        cardView.setCheckIcon(
            if (isSelected) {
                BitmapUtils.loadSelectedDrawable(R.drawable.icon_radio_button_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        cardView.alpha = if (isSelected) selectedAlpha else unselectedAlpha
    }

    private fun updateGooglePayState() {
        // Returns when no Google Pay row exists in the current list.
        val view = googlePayView ?: return
        // The same empty-claim rule as cards; because this runs before any card is bound, Google
        // Pay becomes the default when supported.
        if (selectedItem.getItemId() == "") {
            selectedItem = PaymentItemId("google_pay")
        }

        val isSelected = selectedItem.getItemId() == "google_pay"
        view.setActiveTitle(isSelected)
        view.setCheckIcon(
            if (isSelected) {
                BitmapUtils.loadSelectedDrawable(R.drawable.icon_radio_button_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )

        // The selected row shows the mark as is. An unselected row gets it tinted with the
        // disabled color plus the parsed hex color, and in both cases true is passed as the second
        // argument.
        if (isSelected) {
            view.setPaymentIcon(
                ContextCompat.getDrawable(context, R.drawable.ic_google_pay_mark_800_gray),
                true,
                false
            )
        } else {
            view.setPaymentIcon(
                BitmapUtils.loadTintedDrawableWithColor(
                    R.drawable.ic_google_pay_mark_800_gray,
                    R.color.icon_disabled_color,
                    Color.parseColor("#FFFFFF")
                ),
                true,
                false
            )
        }

        view.alpha = if (isSelected) selectedAlpha else unselectedAlpha
    }

    private fun resetWaitViews() {
        // Restores the overlay's message text and hides all three views; initWaitViews calls it
        // right after storing them.
        waitMsgTextView.text = context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    private fun setupInitialState() {
        // The confirmation image and message start hidden; showLoading reveals them.
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        transferConfirmed.visibility = View.GONE
        transferConfirmedMsg.visibility = View.GONE
    }

    private fun showCardLimitMessage() {
        // Shown when the add-card row is tapped after the card limit has been reached.
        Toast.makeText(context, R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        /**
         * Used as the visible title of the Google Pay row.
         */
        const val GOOGLE_PAY_TITLE = "Google Pay"
    }
}
