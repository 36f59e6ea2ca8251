/*
 * Builds the tip step at the end of an order: an amount field with plus and minus buttons, plus a
 * list of payment options (Google Pay, saved cards and an add-card entry). The amount is stored in
 * the tips Requirement taken from the current order's crew type. The field's text watcher and the
 * step buttons both write that Requirement's current value. After each edit the watcher recomputes
 * validity and reports it through Listener.setActionButtonEnabled. The chosen payment is kept as a
 * PaymentSelection key, either a card id or one of "", "update", "google_pay" or "add_card"; each
 * rebuild of the option list restyles every entry from that key.
 */
package ru.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.AmountFormatter;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.HtmlUtils;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.view.adapters.ListDisplayMode;
import ru.zenrenix.taxophone.view.view.PaymentOptionView;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

public class AwardView extends BaseViewContainerLayout
{
	/**
	 * Matches a text made only of two or more zeros, such as "00"; the watcher turns it into a
	 * single "0".
	 */
	private final Pattern zerosPattern = Pattern.compile("^0{2,}$");
	/**
	 * Matches leading zeros followed only by digits 1 to 9, so "0012" gives group "12", while
	 * "0070" does not match because the group cannot hold a zero.
	 */
	private final Pattern leadingZerosPattern = Pattern.compile("^0+([1-9]+)$");

	/**
	 * Reads the fraction digit count from a printf-style currency format: "%.2f" gives group "2".
	 * The dot is unescaped, so any single character after the percent sign is accepted.
	 */
	private final Pattern formatPattern = Pattern.compile("^%.(\\d+)f.*");
	/**
	 * Used with matches(), so it fits only text that already has a dot and ends with a second one:
	 * "1.5." gives group "1.5", which drops a second separator typed after the fraction.
	 */
	private final Pattern decimalPattern = Pattern.compile("^(.+?\\..+)\\.");
	/**
	 * Locale separator; the watcher swaps it to "." before parsing and back before writing the
	 * text.
	 */
	private final String decimalSeparator = NumberUtils.getDecimalSeparator();
	private final DecimalFormat wholeFormat = NumberFormats.getIntegerFormat();
	private final DecimalFormat fractionFormat = NumberFormats.getFractionFormat();
	/**
	 * Card rows built by the last rebuild. bindCardView styles a row only when this list is
	 * non-empty, so addCardItem adds the row here before binding it.
	 */
	private final ArrayList<PaymentOptionView> cardViews = new ArrayList<>();
	/**
	 * Single reused placeholder row for "updating cards". showUpdatingCards adds it at most once,
	 * and removeAllViews in a rebuild takes it out again.
	 */
	private final PaymentOptionView updatingView = new PaymentOptionView(getContext());

	private AccelerationAttrNumber awardAttr;
	private LinearLayout cardsContainer;
	private PaymentOptionView addCardView;
	private PaymentOptionView googlePayView;
	private View minusButton;
	private View plusButton;
	private Listener listener;
	private Requirement tips;
	private ImageView confirmedImage;
	private TextView confirmedMessage;
	private NestedScrollView optionsScroller;
	private TextWatcher amountWatcher;

	/**
	 * When false, clicks on payment rows, the add-card row and the step buttons are ignored.
	 */
	private boolean listElementsClickable = true;

	/**
	 * Empty key means nothing is chosen yet, so the first option bound in a rebuild claims the
	 * selection.
	 */
	private PaymentSelection selectedPayment = new PaymentSelection("");

	public AwardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	/**
	 * Callbacks to the host screen: a request to start adding a card, and the enabled state of its
	 * action button.
	 */
	public interface Listener
	{
		void onAddCardRequested();

		void setActionButtonEnabled(boolean enabled);
	}

	/**
	 * Получение признака возможности финиширования заказа.
	 *
	 * @return {@code true}, если заказ можно финишировать, в противном случае — {@code false}.
	 */
	private boolean isValid()
	{
		// A blank field fails at once, before the card and amount checks.
		if (TextUtils.isEmpty(awardAttr.getEditText().getText().toString().trim()))
		{
			return false;
		}

		// Without saved cards the order can still finish in demo mode.
		boolean isDemoMode = PaymentManager.getInstance().isDemoMode();
		List<PaymentCard> cards = PaymentManager.getInstance().getCards();
		if ((cards == null || cards.isEmpty()) && !isDemoMode)
		{
			return false;
		}

		// A missing tips Requirement or a zero or negative stored amount also fails. The stored
		// value is the one the watcher last parsed from the field.
		return tips != null && tips.getValue().getDecimalValue() > 0;
	}


	private void onCardClicked(final PaymentCard paymentCard, final View v)
	{
		if (listElementsClickable)
		{
			// Selecting a card only replaces the key; the rebuild then recolours every row so that
			// this card is the only active one.
			selectedPayment = new PaymentSelection(paymentCard.getId());

			rebuildPaymentOptions();
		}
	}

	/**
	 * Steps the Requirement's value by its increment and clamps it to its range. Decimal and
	 * whole-number values are handled separately, and either way the field text is rewritten,
	 * which fires the amount watcher.
	 */
	private void adjustValue(final Requirement requirement, ListDisplayMode.Operation operation,
							 final EditText field, final String decimalSeparator, final View v)
	{
		if (listElementsClickable)
		{
			if (requirement.getValue().isDecimalValue())
			{
				double typeValue = requirement.getValue().getDecimalValue();
				double typeNumValueMax = requirement.getValue().getTypeNumMaxValue();
				double typeNumValueMin = requirement.getValue().getTypeNumMinValue();
				double typeNumIncrement = requirement.getValue().getTypeNumIncrement();

				// Float arithmetic. Example: value 10, increment 5, ADD gives 15.
				float newValue = (float) (operation == ListDisplayMode.Operation.ADD ?
						typeValue + typeNumIncrement : typeValue - typeNumIncrement);
				// Negative results are raised to 0 before the range check, so 3 minus 5 becomes 0.
				newValue = Math.max(0, newValue);
				// Out of range snaps to the bound in the direction of the step. With max 12, the
				// 15 above is stored as 12; with min 1, the 0 above is stored as 1.
				if ((newValue > typeNumValueMax) || (newValue < typeNumValueMin))
				{
					if (operation == ListDisplayMode.Operation.ADD)
					{
						requirement.getValue().setCurrentValue(typeNumValueMax);
					} else
					{
						requirement.getValue().setCurrentValue(typeNumValueMin);
					}
				} else
				{
					requirement.getValue().setCurrentValue(newValue);
				}

				setAmountText(field, requirement);
			} else
			{
				// Same rule on longs; the double bounds and increment are truncated by the casts.
				long typeValue = requirement.getValue().getNumberValue();
				long typeNumValueMax = (long) requirement.getValue().getTypeNumMaxValue();
				long typeNumValueMin = (long) requirement.getValue().getTypeNumMinValue();
				long typeNumIncrement = (long) requirement.getValue().getTypeNumIncrement();

				typeValue = operation == ListDisplayMode.Operation.ADD ?
						typeValue + typeNumIncrement : typeValue - typeNumIncrement;
				typeValue = Math.max(0, typeValue);
				if ((typeValue > typeNumValueMax) || (typeValue < typeNumValueMin))
				{
					if (operation == ListDisplayMode.Operation.ADD)
					{
						typeValue = typeNumValueMax;
					} else
					{
						typeValue = typeNumValueMin;
					}
				}

				requirement.getValue().setCurrentValue(typeValue);

				setTextFromValue(requirement, field, decimalSeparator);
			}
		}
	}

	/**
	 * Scrolls the option list to its bottom; scheduleScroll delays this call.
	 */
	private void scrollDown()
	{
		optionsScroller.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Marks "add_card" as the selection and hands the flow to the listener without rebuilding the
	 * list. Once the configured card limit is reached, only a toast is shown.
	 */
	private void onAddCardClicked(final View v)
	{
		if (listElementsClickable)
		{
			if (canAddCard())
			{
				selectedPayment = new PaymentSelection("add_card");
				if (this.listener != null)
				{
					this.listener.onAddCardRequested();
				}

			} else
			{
				showCardLimitToast();
			}
		}
	}

	/**
	 * обработчик нажатия на Google Pay
	 *
	 * @param v вью
	 */
	private void onGooglePayClicked(final View v)
	{
		// Besides the clickable flag, this takes the same path as a card click: replace the key,
		// then restyle the list.
		if (listElementsClickable)
		{
			selectedPayment = new PaymentSelection("google_pay");

			//перерисовка состояний плашек
			rebuildPaymentOptions();
		}
	}


	/**
	 * Writes a Requirement value into the field. Whole numbers are written as is; decimals go
	 * through a float string, and when the locale separator is not "." the dot is swapped for it
	 * and zeros are appended to the fraction.
	 */
	private void setTextFromValue(final Requirement requirement, final EditText field, final String decimalSeparator)
	{
		Requirement.Value value = requirement.getValue();
		if (value != null)
		{
			if (value.isDecimalValue())
			{
				double valueDecimal = value.getDecimalValue();

				// The float conversion means the text shows float precision, for example 2.5 as
				// "2.5".
				String valueString = String.valueOf((float) valueDecimal);
				// Only a value string lacking the locale separator is rewritten, and never in a
				// locale whose separator is already ".".
				if (!TextUtils.isEmpty(valueString) && !valueString.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase("."))
				{
					valueString = valueString.replaceAll("[.]", decimalSeparator);

					int decimalSepPos = valueString.indexOf(decimalSeparator);
					int decimalsCount = valueString.substring(decimalSepPos + 1).length();
					int requiredDecimalsCount = value.getTypeNumFracLen();
					if (decimalsCount < value.getTypeNumFracLen())
					{
						valueString += HtmlUtils.repeat("0", (requiredDecimalsCount - decimalSepPos));
					}
				}

				field.setText(valueString);
			} else
			{
				field.setText(String.valueOf(value.getNumberValue()));
			}
		}
	}

	/**
	 * Formats a value for the field only when the tips Requirement and its value exist.
	 * Whole-number values print as plain digits.
	 */
	private void setAmountText(EditText field, Requirement requirement)
	{
		if (tips != null && tips.getValue() != null)
		{
			Requirement.Value value = requirement.getValue();
			if (value != null)
			{
				String amountFormat;

				// With a decimal value: if tips is decimal too, fractional amounts go through
				// AmountFormatter and others through the integer DecimalFormat after an int cast,
				// such as 5.0 becoming wholeFormat's text for 5. If tips is not decimal, its own
				// number value is shown.
				if (value.isDecimalValue())
				{
					if (tips.getValue().isDecimalValue())
					{
						float dValue = (float) value.getDecimalValue();

						String valueString = String.valueOf(dValue);
						int fracLen = NumberUtils.getFractionLength(dValue);
						if (fracLen > 0)
						{
							fractionFormat.setMinimumFractionDigits(0);
							amountFormat = new AmountFormatter(fractionFormat, fracLen).format(valueString, dValue);
						} else
						{
							amountFormat = wholeFormat.format((int) dValue);
						}
					} else
					{
						amountFormat = String.valueOf(tips.getValue().getNumberValue());
					}

				} else
				{
					amountFormat = String.valueOf(value.getNumberValue());
				}

				field.setText(amountFormat);
			}
		}
	}

	/**
	 * Puts the stored tip into the field, or "0" when there is no positive amount. The watcher is
	 * attached, so this text passes through its checks and is parsed back into tips.
	 */
	private void showAmount()
	{
		boolean showAmount = false;
		if (tips != null)
		{
			Requirement.Value value = tips.getValue();
			if (value != null)
			{
				double requiredAmount = value.getDecimalValue();
				if (requiredAmount > 0)
				{
					showAmount = true;
					// PaymentManager's printf format decides how many decimals appear.
					String amount = String.format(PaymentManager.getInstance().getAmountFormat(), requiredAmount);
					awardAttr.getEditText().setText(amount);
				}
			}
		}

		if (!showAmount)
		{
			awardAttr.getEditText().setText("0");
		}
	}

	/**
	 * Appends the add-card row after the card rows and styles it as active through
	 * setAddCardSelected.
	 */
	private void addAddCardView()
	{

		addCardView = new PaymentOptionView(getContext());

		addCardView.setClickListener(AwardView.this::onAddCardClicked);

		addCardView.setRemoveCardImageVisibility(false);

		addCardView.applySelectableBackground();

		cardsContainer.addView(addCardView);

		setAddCardSelected(true);
	}

	private void showCardLimitToast()
	{
		Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Adds one row per saved card, each showing the same card commission taken from
	 * PaymentManager.
	 */
	private void addCardViews()
	{
		cardViews.clear();

		PaymentManager pm = PaymentManager.getInstance();
		List<PaymentCard> cards = pm.getCards();

		if ((cards != null) && !cards.isEmpty())
		{
			for (PaymentCard card : cards)
			{
				addCardItem(card, pm.getCardCommission());
			}

		}
	}

	/**
	 * The Google Pay row is bound before it is attached, so it can claim an empty or "update"
	 * selection before any card does.
	 */
	private void addGooglePayView()
	{
		googlePayView = new PaymentOptionView(getContext());
		googlePayView.setTitle("Google Pay");
		googlePayView.setRemoveCardImageVisibility(false);
		googlePayView.setClickListener(AwardView.this::onGooglePayClicked);
		bindGooglePayView();
		cardsContainer.addView(googlePayView);
	}

	/**
	 * Redraws all payment options from scratch in a fixed order: Google Pay when enabled, then
	 * cards and the add-card row when card payment is on. Because Google Pay is bound first, it
	 * wins an empty selection over the first card.
	 */
	private void rebuildPaymentOptions()
	{
		// This also removes the updating placeholder, if it was shown.
		cardsContainer.removeAllViews();

		if (hasGooglePay())
		{
			addGooglePayView();
		}

		if (hasCards())
		{
			addCardViews();

			addAddCardView();
		}

		cardsContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Styles one card row from the current key. An empty or "update" key is first replaced by this
	 * card's id, so the first card bound becomes selected.
	 */
	private void bindCardView(PaymentOptionView paymentOptionView, PaymentCard card)
	{
		if (!cardViews.isEmpty())
		{
			if (selectedPayment.getKey().equals("") || selectedPayment.getKey().equals("update"))
			{
				selectedPayment = new PaymentSelection(card.getId());
			}

			boolean cardIsSelected = selectedPayment.getKey().equals(card.getId());

			Drawable cardIcon;

			// Visa and Mastercard use their own icons, grey-tinted when not selected. Other cards
			// use a generic card icon, tinted with the primary colour when selected.
			if (card.isVisa())
			{
				if (!cardIsSelected)
				{
					cardIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color);
				} else
				{
					cardIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_visa);
				}

			} else if (card.isMastercard())
			{
				if (!cardIsSelected)
				{
					cardIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color);
				} else
				{
					cardIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_mastercard);
				}

			} else
			{
				if (cardIsSelected)
				{
					cardIcon = BitmapUtils.getPrimaryTintedDrawable(R.drawable.ic_bank_card);
				} else
				{
					cardIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);
				}
			}

			paymentOptionView.setPaymentIcon(cardIcon, false, false);
			paymentOptionView.setActiveTitle(cardIsSelected);

			// The selected row gets an accent-tinted active radio icon and full opacity; the
			// others get the empty radio icon and 0.35 alpha.
			Drawable checkIcon = cardIsSelected ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active) :
					ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
			paymentOptionView.setCheckIcon(checkIcon);
			paymentOptionView.setAlpha(cardIsSelected ? 1.0f : 0.35f);
		}
	}

	/**
	 * обновление состояния представления Google Pay
	 */
	private void bindGooglePayView()
	{
		// The null check makes this a no-op until addGooglePayView has created the row.
		if (googlePayView != null)
		{
			// Same claim rule as for cards: an empty or "update" key becomes "google_pay".
			if (selectedPayment.getKey().equals("") || selectedPayment.getKey().equals("update"))
			{
				selectedPayment = new PaymentSelection("google_pay");
			}

			boolean googlePayIsSelected = selectedPayment.getKey().equals("google_pay");

			googlePayView.setActiveTitle(googlePayIsSelected);

			Drawable checkIcon = googlePayIsSelected ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active) :
					ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
			googlePayView.setCheckIcon(checkIcon);

			// When not selected, the mark is tinted grey on a white background and the row is
			// dimmed like the card rows.
			Drawable drawable = googlePayIsSelected ?
					ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) :
					BitmapUtils.getTintedDrawableOnBackground(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));
			googlePayView.setPaymentIcon(drawable,
					true, false);
			googlePayView.setAlpha(googlePayIsSelected ? 1.0f : 0.35f);
		}
	}


	/**
	 * Получить максимальное число значимых разрядов в дробной части числа.
	 *
	 * @return Максимальное число значимых разрядов в дробной части числа.
	 */
	private double getMaxDecimals()
	{
		// Returns 0, meaning no fraction is allowed, when the format is empty, does not match
		// formatPattern or gives an empty group.
		String format = PaymentManager.getInstance().getCurrencyFormat();

		if (format.isEmpty())
		{
			return 0;
		}

		Matcher m = formatPattern.matcher(format);

		if (!m.matches() || m.groupCount() != 1)
		{
			return 0;
		}

		String maxDecimalsString = m.group(1);
		if (maxDecimalsString == null || maxDecimalsString.isEmpty())
		{
			return 0;
		}

		double maxDecimals;
		try
		{
			// A parse failure is logged and also yields 0.
			maxDecimals = Double.parseDouble(maxDecimalsString);
		} catch (NumberFormatException e)
		{
			AppLogger.getInstance().logCaughtError(e);
			maxDecimals = 0;
		}

		return maxDecimals;
	}

	/**
	 * Добавление плашки карты в список способов оплаты
	 */

	private void addCardItem(PaymentCard card, String commission)
	{
		// Each row's lambda keeps its own card, so a click selects exactly that card.
		PaymentOptionView paymentOptionView = new PaymentOptionView(getContext());
		paymentOptionView.setClickListener(v -> {
			AwardView.this.onCardClicked(card, v);
		});

		paymentOptionView.setTitle(card.getTitle());
		// A blank or "0" commission adds no comment line to the row.
		if (!TextUtils.isEmpty(commission) && !commission.equals("0"))
		{
			paymentOptionView.setComment(String.format(getContext().getString(R.string.select_payment_options_card_commission), commission));
		}

		paymentOptionView.setRemoveCardImageVisibility(false);

		cardViews.add(paymentOptionView);

		cardsContainer.addView(paymentOptionView);

		bindCardView(paymentOptionView, card);
	}

	/**
	 * Определить, можно ли добавлять карту.
	 *
	 * @return {@code true}, если можно добавлять карту, в противном случае — {@code false}.
	 */
	private boolean canAddCard()
	{
		PaymentManager pm = PaymentManager.getInstance();

		// Requires card payment to be available. A maximum of 0 means no limit; otherwise the
		// current count must be below it, so with max 5 and 5 cards adding is refused.
		return hasCards() && (pm.getMaxCardsCount() == 0 || pm.getCardsCount() < pm.getMaxCardsCount());
	}

	/**
	 * Определить, есть ли у пользователя карты.
	 *
	 * @return {@code true}, если у пользователя есть карты, в противном случае — {@code false}.
	 */
	private boolean hasCards()
	{
		// Card rows appear only when card payment is enabled and cards are not disabled.
		return PaymentManager.getInstance().isCardPaymentEnabled() && !PaymentManager.getInstance().isCardsDisabled();
	}

	private boolean hasGooglePay()
	{
		return PaymentManager.getInstance().isGooglePayEnabled();
	}

	/**
	 * Создание слушателя изменений в поле чаевых
	 */
	private TextWatcher createAmountWatcher()
	{
		// The watcher tidies leading zeros, then limits decimals and range, and stores the result.
		// It detaches itself before each rewrite so that its own setText calls do not re-enter it.
		return new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String amount = s.toString();

				Matcher zerosMatcher = zerosPattern.matcher(amount);
				Matcher leadingZerosMatcher = leadingZerosPattern.matcher(amount);

				// "000" becomes "0", and "0045" becomes "45". Any other text returns early,
				// leaving the listener and cursor unchanged.
				if (zerosMatcher.matches())
				{
					awardAttr.getEditText().removeTextChangedListener(amountWatcher);
					awardAttr.getEditText().setText("0");
				} else if (leadingZerosMatcher.matches() && leadingZerosMatcher.groupCount() == 1)
				{
					awardAttr.getEditText().removeTextChangedListener(amountWatcher);
					String group = leadingZerosMatcher.group(1);
					awardAttr.getEditText().setText(group);
				} else
				{
					return;
				}

				// Reattached only after a rewrite, with the cursor moved to the end of the new
				// text.
				awardAttr.getEditText().addTextChangedListener(amountWatcher);
				awardAttr.getEditText().setSelection(awardAttr.getEditText().length());
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Defaults when tips gives no positive bounds: no lower limit above 0, and an
				// upper limit of Integer.MAX_VALUE.
				double minAmount = 0;
				double maxAmount = Integer.MAX_VALUE;

				String amount = s.toString();

				if (!amount.isEmpty())
				{
					if (tips != null && tips.getValue() != null && tips.getValue().getTypeNumMinValue() > 0)
					{
						minAmount = tips.getValue().getTypeNumMinValue();
					}

					if (tips != null && tips.getValue() != null && tips.getValue().getTypeNumMaxValue() > 0)
					{
						maxAmount = tips.getValue().getTypeNumMaxValue();
					}

					// Fraction digits allowed by the currency format; 0 means whole amounts only.
					final double maxDecimals = getMaxDecimals();

					// Every rewrite until the listener is added back happens without re-entering
					// the watcher.
					awardAttr.getEditText().removeTextChangedListener(amountWatcher);

					if (!decimalSeparator.equals("."))
					{
						amount = amount.replace(decimalSeparator, ".");
					}

					if (amount.contains("."))
					{
						try
						{
							// A doubled separator collapses, so "1..5" becomes "1.5".
							if (amount.contains(".."))
							{
								amount = amount.replace("..", ".");
							}

							// With whole amounts only, a typed trailing dot is dropped: "12."
							// becomes "12".
							if ((maxDecimals == 0) && amount.endsWith("."))
							{
								amount = amount.substring(0, amount.length() - 1);
							}

							// Trims the last character when the fraction is one digit too long:
							// with 2 decimals, "12.345" becomes "12.34".
							if ((maxDecimals > 0) && (amount.substring(amount.indexOf(".") + 1).length() >= maxDecimals + 1))
							{
								amount = amount.substring(0, amount.length() - 1);
							}

							Matcher decimalsMatcher = decimalPattern.matcher(amount);

							if (decimalsMatcher.matches() && decimalsMatcher.groupCount() == 1)
							{
								amount = decimalsMatcher.group(1);
							}

							// Range checks run on the value rounded to 2 places. Below min or
							// above max, the bound is written with the amount format; otherwise
							// the tidied text is written back with the locale separator.
							double parsedSum = NumberUtils.round(Double.parseDouble(amount), 2);

							if (parsedSum < minAmount)
							{
								awardAttr.getEditText().setText(String.format(PaymentManager.getInstance().getAmountFormat(), minAmount));
							} else if (parsedSum > maxAmount)
							{
								awardAttr.getEditText().setText(String.format(PaymentManager.getInstance().getAmountFormat(), maxAmount));
							} else
							{
								if (!decimalSeparator.equals("."))
								{
									amount = amount.replaceAll("\\.", decimalSeparator);
									awardAttr.getEditText().setText(amount);
								} else
								{
									awardAttr.getEditText().setText(amount);
								}
							}
						} catch (NumberFormatException | NullPointerException e)
						{
							awardAttr.getEditText().setText("");
						}
					} else
					{
						try
						{
							// Whole amounts are only range-checked and not rewritten when they
							// fit. Text beyond int range throws and clears the field.
							double parsedSum = Integer.parseInt(amount);

							if (parsedSum < minAmount)
							{
								awardAttr.getEditText().setText(String.format(PaymentManager.getInstance().getAmountFormat(), minAmount));
							} else if (parsedSum > maxAmount)
							{
								awardAttr.getEditText().setText(String.format(PaymentManager.getInstance().getAmountFormat(), maxAmount));
							}
						} catch (NumberFormatException | NullPointerException e)
						{
							awardAttr.getEditText().setText("");
							AppLogger.getInstance().logCaughtError(e);
						}
					}

					awardAttr.getEditText().addTextChangedListener(amountWatcher);
				} else
				{
					// Empty text becomes "0" while the watcher is still attached, so this method
					// runs again with "0" and takes the whole-number path.
					awardAttr.getEditText().setText("0");
				}

				if ((awardAttr.getEditText().getText() != null) && !awardAttr.getEditText().getText().toString().isEmpty())
				{
					awardAttr.getEditText().setSelection(awardAttr.getEditText().getText().length());
				}

				try
				{
					// A comma is turned into a dot before parsing. Empty text fails to parse; that
					// failure is logged and the stored tip keeps its old value.
					String pointAmount = awardAttr.getEditText().getText().toString().replace(",", ".");

					double tipsValue = Double.parseDouble(pointAmount);
					if (tips != null && tips.getValue() != null)
					{
						tips.getValue().setCurrentValue(tipsValue);
					}
				} catch (NumberFormatException e)
				{
					AppLogger.getInstance().logCaughtError(e);
				}

				// The button state is pushed only while the view is on screen.
				if (listener != null && isShown())
				{
					listener.setActionButtonEnabled(isValid());
				}
			}
		};
	}

	private void initView()
	{
		// Order matters: tips must be loaded before the step buttons capture it, and views must be
		// found before the field is set up.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_award_view, this, true);
		loadRequirement();
		findViews();
		setupAmountField();

		setupStepButton(plusButton, awardAttr.getEditText(), ListDisplayMode.Operation.ADD, tips, decimalSeparator);
		setupStepButton(minusButton, awardAttr.getEditText(), ListDisplayMode.Operation.SUB, tips, decimalSeparator);
	}

	private void setupStepButton(View button, EditText field, ListDisplayMode.Operation operation,
								 Requirement requirement, String decimalSeparator)
	{
		// If any part is missing, including a tips Requirement when there is no current order, the
		// button gets no click handler.
		if ((button != null) && (field != null) && (operation != null) &&
				(requirement != null) && (requirement.getValue() != null))
		{

			button.setOnClickListener(v -> adjustValue(requirement, operation, field, decimalSeparator, v));
		}
	}

	private void setupAmountField()
	{
		awardAttr.setAttrName(getResources().getString(R.string.award_amount_hint));
		// The watcher is stored in a field so it can detach and reattach itself by reference.
		amountWatcher = createAmountWatcher();
		awardAttr.getEditText().addTextChangedListener(amountWatcher);

		confirmedMessage.setText(R.string.award_success_msg);
	}

	private void findViews()
	{
		awardAttr = findViewById(R.id.award_view_award);
		cardsContainer = findViewById(R.id.award_view_cards_container);

		minusButton = awardAttr.findViewById(R.id.value_minus);
		plusButton = awardAttr.findViewById(R.id.value_plus);

		confirmedImage = findViewById(R.id.transfer_confirmed_img);
		confirmedMessage = findViewById(R.id.transfer_confirmed_img_msg);
		optionsScroller = findViewById(R.id.payment_options_list_scroller);
	}


	private void loadRequirement()
	{
		// Without a current order, tips stays null; the step buttons then stay inert and the
		// amount reads as 0.
		Order curOrder = OrderManager.getInstance().getCurrentOrder();
		if (curOrder != null)
		{
			int crewTypeId = curOrder.getCrewTypeId();
			CrewType curCrew = CrewTypeManager.getInstance().getCrewType(crewTypeId);
			tips = RequirementsManager.getInstance().getTipsRequirement(curCrew);
		}
	}

	public void scheduleScroll()
	{
		// Posts the scroll 500 ms later rather than scrolling right away.
		optionsScroller.postDelayed(this::scrollDown, 500);
	}

	public void showConfirmed()
	{
		// Swaps the input and the options for the confirmation image and message; the image
		// animates if its drawable supports it.
		awardAttr.setVisibility(View.GONE);
		optionsScroller.setVisibility(View.GONE);
		cardsContainer.setVisibility(View.GONE);
		confirmedImage.setVisibility(View.VISIBLE);
		confirmedMessage.setVisibility(View.VISIBLE);

		if (confirmedImage.getDrawable() instanceof Animatable)
		{
			((Animatable) confirmedImage.getDrawable()).start();
		}
	}

	/**
	 * Reverses showConfirmed, but does not stop the image animation.
	 */
	public void hideConfirmed()
	{
		awardAttr.setVisibility(View.VISIBLE);
		optionsScroller.setVisibility(View.VISIBLE);
		cardsContainer.setVisibility(View.VISIBLE);
		confirmedImage.setVisibility(View.GONE);
		confirmedMessage.setVisibility(View.GONE);
	}

	public void showUpdatingCards()
	{
		// With "update" as the key, the next bind lets the first option reclaim the selection.
		selectedPayment = new PaymentSelection("update");

		Drawable cardIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);

		updatingView.setPaymentIcon(cardIcon, false, false);
		updatingView.setTitle(R.string.select_payment_options_updating_cards);
		updatingView.setActiveTitle(false);
		updatingView.setCardProgress(true);
		updatingView.setRemoveCardImageVisibility(false);
		updatingView.setVisibility(View.VISIBLE);

		// Adds the placeholder only if it is not already a child, so repeated calls leave one row.
		if (cardsContainer.indexOfChild(updatingView) == -1)
		{
			cardsContainer.addView(updatingView);
		}
	}

	@Override
	public void fillContainer()
	{
		// Rebuilds the options and reports validity before writing the amount. The later
		// showAmount text then runs through the watcher, which reports validity again.
		awardAttr.fillContainer();

		rebuildPaymentOptions();

		if (listener != null && isShown())
		{
			listener.setActionButtonEnabled(isValid());
		}

		showAmount();
	}

	public double getAwardAmount()
	{
		if (tips != null)
		{
			Requirement.Value value = tips.getValue();
			if (value != null)
			{
				// Negative stored values read as 0 here, unlike getTipsValue.
				return Math.max(value.getDecimalValue(), 0);
			}
		}

		return 0;
	}

	public PaymentSelection getSelectedPaymentItem()
	{
		return selectedPayment;
	}

	public Requirement getTips()
	{
		return tips;
	}

	public double getTipsValue()
	{
		if (tips == null || tips.getValue() == null)
		{
			return 0;
		}
		return tips.getValue().getDecimalValue();
	}

	public void setListElementsClickable(boolean status)
	{
		listElementsClickable = status;
	}

	public void setListener(final Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * True makes the add-card row active and clickable; false greys its icons and disables clicks.
	 * Before the row exists this does nothing.
	 */
	public void setAddCardSelected(boolean status)
	{
		if (addCardView != null)
		{
			if (status)
			{
				addCardView.setTitle(R.string.select_payment_options_add_card);
				addCardView.setPaymentIcon(BitmapUtils.getPrimaryTintedDrawable(R.drawable.ic_add_card),
						false, false);
				addCardView.setActiveTitle(true);
				addCardView.setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card));
				addCardView.setClickable(true);
			} else //add card button is visible but not active
			{
				addCardView.setPaymentIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card,
						R.color.icon_disabled_color), false, false);
				addCardView.setActiveTitle(false);
				Drawable img = BitmapUtils.getTintedIcon(R.drawable.ic_add_bank_card,
						R.color.footer_button_view_disabled_color);
				addCardView.setCheckIcon(img);
				addCardView.setClickable(false);

			}
		}
	}

	public void clearAmount()
	{
		if (tips != null && tips.getValue() != null)
		{
			// Only the stored value is reset; the field text is left as it is.
			tips.getValue().setCurrentValue(0.00d);
		}
	}

	/**
	 * Immutable holder for the selection key that is exposed to the host screen.
	 */
	public static class PaymentSelection
	{
		private final String key;

		public PaymentSelection(String key)
		{
			this.key = key;
		}

		public String getKey()
		{
			return key;
		}
	}
}
