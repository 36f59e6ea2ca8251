/*
 * Shows and edits a special transport request: the selected crew's work type and hours, its
 * requirement attributes, the order comment and a departure time. fillContainer redraws every
 * section from AppSettings and the OrderManager draft. It runs on each value from the settings'
 * request stream, except the one echoed back from the view's own duration typing, which
 * durationChangePending swallows. Typed hours pass through a TextWatcher that reformats the text,
 * writes the number into the selected crew and then announces the change. Picked dates go into the
 * draft order as a non-urgent departure time, and all subscriptions are cleared when the view
 * leaves the window.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.fragments.dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportCrew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportRequest;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.OrderDateUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

/**
 * Listens both to the inline date picker and to the dialog picker, and both routes end in
 * setDepartureTime.
 */
public class SpecialTransportRequestView extends BaseViewContainerLayout implements
        SingleDateAndTimePicker.OnDateChangedListener,
        DateTimePickerDialog.DateTimePickerListener
{
    /**
     * Callbacks to the host screen: onItemSelected asks it to open a sub-screen (work type,
     * attributes or comment), and onSwipeCompleted is sent only from handleIncompleteInput.
     */
    public interface  SpecialTransportRequestListener
    {
        void onItemSelected(OrderScreenState item);

        void onSwipeCompleted();
    }

    private TextView viewTitle;
    private TextView workTypeHint;
    private TextView commentHint;
    private TextWatcher durationWatcher;
    private TextView durationLabel;
    private EditText durationInput;
    private TextView departureTimeView;
    private TextView attrsHint;
    private LinearLayout attrsList;
    private ProgressBar loadProgressBar;
    private TextView comment;
    private Group durationGroup;
    private Group attrsGroup;
    private TextView dateTimeLabel;
    private View dateTimeClickableArea;
    private View commentHintClickable;
    private View workAttrsHintClickable;
    private ImageView commentHintIcon;
    private ImageView workTypeHintSelectIcon;
    private ImageView workAttrsHintSelectIcon;
    private ImageView dateTimeHintSelectIcon;

    /**
     * True once default values are known or not needed. It is passed to the date dialog and is set
     * by hideLoading and cleared by showLoading.
     */
    private boolean isLoaded;
    /**
     * Holds every subscription this view makes, requestDisposable included, so clearing it on
     * detach also ends the request stream.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private SpecialTransportRequestListener listener;

    /**
     * Kept apart so subscribeRequestUpdates can tell whether a live request subscription exists;
     * after the composite is cleared it reports disposed, so a later attach subscribes again.
     */
    private Disposable requestDisposable;
    /**
     * Set by the duration watcher just before it announces a change, so the echo reaching
     * onRequestChanged is skipped instead of rebuilding the container and resetting the field
     * being typed in.
     */
    private boolean durationChangePending;

    private boolean notifyOnChange = true; // Флаг, блокирующий сохранение значений в модель при программном изменении полей, но позволяющий сохранять значения при их ручном изменении от пользователя

    public SpecialTransportRequestView(Context context)
    {
        super(context);

        // The constructor is the only place views are looked up and listeners bound.
        initViews();
    }

    private void bindAttrsHint()
    {
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        workAttrsHintClickable.setOnClickListener(this::onAttrsClick);
    }

    private void bindWorkTypeHint()
    {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        findViewById(R.id.work_type_hint_clickable).setOnClickListener(this::onWorkTypeClick);
    }

    private void onCommentHintClick(View view)
    {
        if( listener != null )
        {
            listener.onItemSelected(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    /**
     * Dropping and retaking focus makes onDurationFocusChange fire again, so a tap on an already
     * focused field still selects the whole text for overwriting.
     */
    private void onDurationClick(View view)
    {
        if( durationInput.getText() != null )
        {
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    private void onDurationFocusChange(View view, boolean hasFocus)
    {
        if (hasFocus && durationInput.getText() != null )
        {
            durationInput.selectAll();
        }
    }

    /**
     * A tap on the label starts editing hours at once, with the keyboard shown.
     */
    private void onDurationLabelClick(View view)
    {
        durationInput.requestFocus();

        showKeyboard();
    }

    /**
     * Closes any keyboard opened by the duration field before the date dialog appears.
     */
    private void onDateTimeClick(View view)
    {
        hideKeyboard(durationInput);

        showDatePicker();
    }

    private void onAttrsClick(View view)
    {
        if( listener != null )
        {
            hideKeyboard(workTypeHint);

            SpecialTransportCrew crew = AppSettings.getInstance().getSelectedCrew();
            // Without a selected crew that has at least one requirement there is nothing to pick,
            // so the tap is ignored, although the keyboard has already been hidden.
            if( crew == null || crew.getRequirements() == null || crew.getRequirements().isEmpty() )
            {
                return;
            }

            listener.onItemSelected(OrderScreenState.SELECTING_WORK_ATTRS);
        }
    }

    private void onWorkTypeClick(View view)
    {
        if( listener != null )
        {
            hideKeyboard(workTypeHint);

            listener.onItemSelected(OrderScreenState.SELECTING_WORK_TYPE);
        }
    }

    /**
     * Any change to the request, except one made by typing a duration, rebuilds the whole container.
     */
    private void onRequestChanged(SpecialTransportRequest request) throws Exception
    {
        // Each pending flag absorbs exactly one following emission; for example, typing 3 sets the
        // flag, the resulting emission clears it and returns, and the next emission, say after a
        // date pick, rebuilds as usual.
        if( durationChangePending )
        {
            durationChangePending = false;
            return;
        }

        fillContainer();
    }

    /**
     * Only ends the spinner and sets isLoaded; the emitted values are not stored by this view.
     */
    private void onBundleLoaded(DefaultValues bundle) throws Exception
    {
        hideLoading();
    }

    /**
     * Subscribes only when a crew is selected. Only one subscription is kept at a time, and it
     * lives until onDetachedFromWindow disposes it.
     */
    private void subscribeRequestUpdates()
    {
        // With no crew there is nothing to observe yet; onDateSelected calls this again later, so
        // a subscription can still start after attach.
        if( AppSettings.getInstance().getSelectedCrew() == null || (requestDisposable != null && !requestDisposable.isDisposed()) )
        {
            return;
        }

        // Work is subscribed on the io scheduler and results come back on the main thread, since
        // onRequestChanged touches views; errors are only logged.
        requestDisposable = AppSettings.getInstance().observeRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onRequestChanged,
                        AppLogger.getInstance()::logError);
        disposables.add(requestDisposable);
    }

    private void loadRequestData()
    {
        OrderModel order = OrderManager.getInstance().getDraft();
        // Loading is needed only when a draft exists without default values; with no draft, or
        // values already present, the spinner is hidden and isLoaded set straight away.
        if( order == null || order.getDefaultValues() != null )
        {
            hideLoading();
            return;
        }

        showLoading();

        // firstElement takes a single value, so the stream ends after the first set of defaults;
        // either success or error hides the spinner.
        Disposable disposable = ServerClock.getInstance().observeDefaultValues().firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onBundleLoaded,
                        this::onLoadError);
        disposables.add(disposable);
    }

    private void refreshDurationViews()
    {
        SpecialTransportCrew crew = AppSettings.getInstance().getSelectedCrew();
        SpecialTransportRequest request = AppSettings.getInstance().getRequest();
        // With no crew or no request the section is reset: duration hidden and disabled,
        // attributes tap area off, type hint back to its prompt in the disabled colour.
        if( crew == null || request == null )
        {
            durationGroup.setVisibility(GONE);
            workAttrsHintClickable.setEnabled(false);
            durationInput.setEnabled(false);
            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));

            // The watcher is detached while the field is emptied so clearing it does not run
            // saveDuration and notifyRequestChanged, then it is attached again.
            if( durationWatcher != null )
            {
                durationInput.removeTextChangedListener(durationWatcher);
            }

            durationInput.setText("");

            if( durationWatcher != null )
            {
                durationInput.addTextChangedListener(durationWatcher);
            }

            return;
        }

        workTypeHint.setText(crew.getName());
        workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

        int duration;
        // A zero duration means none chosen yet, so the crew's default is written back into the
        // crew and shown; a default of 4 makes the field show 4 in the hours format.
        if( crew.getDuration() != 0 )
        {
            duration = crew.getDuration();
        }
        else
        {
            crew.setDuration(crew.getDefaultDuration());
            duration = crew.getDefaultDuration();
        }
        // setDurationText mutes saving, so refreshing the field here does not feed back into the
        // request.
        setDurationText(duration);

        boolean hasAttrs = !request.getAttrs().isEmpty();
        boolean hasExtra = request.hasExtraOptions();

        boolean isDurationEnabled = crew.isDurationEditable();
        durationInput.setEnabled(isDurationEnabled);

        // The duration group shows when hours are editable or the request has attributes or extra
        // options; otherwise it and the attributes tap area are turned off together.
        if( isDurationEnabled || hasAttrs || hasExtra )
        {
            durationGroup.setVisibility(VISIBLE);
            workAttrsHintClickable.setEnabled(true);
        }
        else
        {
            durationGroup.setVisibility(GONE);
            workAttrsHintClickable.setEnabled(false);
        }
    }

    /**
     * Places the cursor at the first space of the formatted text; empty text is left as it is.
     */
    private void moveCursorToSpace()
    {
        if( durationInput.getText() == null )
        {
            return;
        }

        String input = durationInput.getText().toString();
        if( TextUtils.isEmpty(input) )
        {
            return;
        }

        int spaces = input.indexOf(" ");
        durationInput.setSelection(spaces);
    }

    private void setArrowIcons()
    {
        // One drawable instance is shared by all four arrow icons.
        Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v);

        workTypeHintSelectIcon.setImageDrawable(drawable);
        workAttrsHintSelectIcon.setImageDrawable(drawable);
        commentHintIcon.setImageDrawable(drawable);
        dateTimeHintSelectIcon.setImageDrawable(drawable);
    }

    /**
     * Parses typed hours into the selected crew by stripping every non-digit, so "12 h" becomes
     * 12; an empty field or text with no digits sets the duration to 0, which getErrorMessageResId
     * reports as not chosen. With no crew nothing is set.
     */
    private void saveDuration()
    {
        SpecialTransportCrew crew = AppSettings.getInstance().getSelectedCrew();
        AppSettings.getInstance().saveSelectedCrew(crew);

        String input = durationInput.getText().toString();
        if( !TextUtils.isEmpty(input) )
        {
            String onlyDigits = input.replaceAll("\\D", "");
            if( !TextUtils.isEmpty(onlyDigits) )
            {
                // A digit run too long for an int throws NumberFormatException, which is
                // swallowed, so the crew keeps its previous duration.
                try
                {
                    if( crew != null )
                    {
                        crew.setDuration(Integer.parseInt(onlyDigits));
                    }
                }
                catch( NumberFormatException ignored )
                {
                }

                return;
            }
            else
            {
                if( crew == null )
                {
                    return;
                }
            }
        }
        else if( crew == null )
        {
            return;
        }

        crew.setDuration(0);
    }

    private void showDatePicker()
    {
        // The dialog needs a fragment manager, so with any other kind of context no picker is
        // shown.
        if( !(getContext() instanceof AppCompatActivity) )
        {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) getContext();

        DateTimePickerDialog dialog = new DateTimePickerDialog();
        // Opens at the draft's departure time for a pre-order, otherwise at the adjusted current
        // server time, with default values applied in both cases.
        dialog.setInitialDate(getPreOrderDate());
        dialog.setDataLoaded(isLoaded);
        dialog.setListener(this);

        dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
    }

    private void hideLoading()
    {
        isLoaded = true;
        loadProgressBar.setVisibility(GONE);
    }

    private void onLoadError(Throwable error)
    {
        hideLoading();
        AppLogger.getInstance().logError(error);
    }

    private void showLoading()
    {
        isLoaded = false;
        loadProgressBar.setVisibility(VISIBLE);
    }

    // Установка значения через setText вызывает TextWatcher, поэтому на это время отключается сохранение значения в модель
    private void setDurationText(int value)
    {
        notifyOnChange = false;
        durationInput.setText(formatDuration(String.valueOf(value)));
        notifyOnChange = true;
    }

    /**
     * Returns null when there is no draft or the order is urgent; refreshBundleTime then falls
     * back to the minimum pre-order time.
     */
    private Date getBundleTime()
    {
        OrderModel order = OrderManager.getInstance().getDraft();
        if (order == null || order.isUrgent())
        {
            return null;
        }

        return ServerClock.getInstance().applyDefaultValues(order.getDepartureTime(), order.getDefaultValues()).getTime();
    }

    /**
     * Starts from the current server calendar adjusted by the clock and replaces it with the
     * draft's departure time only for a non-urgent draft that has one; DefaultValues.DEFAULT is
     * used when no draft exists.
     */
    private Calendar getPreOrderDate()
    {
        OrderModel order = OrderManager.getInstance().getDraft();
        ServerClock clock = ServerClock.getInstance();
        Calendar calendar = ServerClock.getInstance().getCurrentCalendar(false);

        clock.adjustCalendar(calendar);

        if( order != null && !order.isUrgent() )
        {
            Date date = order.getDepartureTime();
            if( date != null )
            {
                calendar.setTime(date);
            }
        }

        DefaultValues bundle = order != null ? order.getDefaultValues() : DefaultValues.DEFAULT;
        return ServerClock.getInstance().applyDefaultValues(calendar.getTime(), bundle);
    }

    private void tintLoadProgress()
    {
        Drawable progressDrawable = loadProgressBar.getIndeterminateDrawable();
        if( progressDrawable != null )
        {
            // SRC_IN recolours the spinner to the accent colour while keeping its shape.
            progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Управление видимостью списка атрибутов
     */
    private void updateAttrsVisibility()
    {
        // With no crew the attributes row stays visible but greyed; with a crew it shows only when
        // the crew has requirements, and is then coloured as active.
        SpecialTransportCrew crew = AppSettings.getInstance().getSelectedCrew();
        if( crew == null )
        {
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.track_item_disable_text_color));
            attrsGroup.setVisibility(VISIBLE);
        }
        else
        {
            List<Requirement> requirements = crew.getRequirements();
            boolean needShow = requirements != null && !requirements.isEmpty();
            attrsGroup.setVisibility(needShow ? VISIBLE : GONE);
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), needShow ? R.color.secondary_accent_color : R.color.track_item_disable_text_color));
        }
    }

    /**
     * Rebuilds attribute rows from the crew's requirements, skipping entries that are null, have
     * no value, are flagged not to show, or are boolean and false; so of bool true, bool false and
     * a text value, two rows appear. When nothing is added the hint is put back as the only child.
     */
    private void updateAttrsList()
    {
        SpecialTransportCrew crew = AppSettings.getInstance().getSelectedCrew();
        List<Requirement> requirements = null;
        if( crew != null )
        {
            requirements = crew.getRequirements();
        }

        boolean hasRequirements = crew != null && requirements != null && !requirements.isEmpty();
        boolean hasAddedViews = false;
        if( hasRequirements )
        {
            // Old rows are removed before adding so repeated fills do not stack duplicates.
            attrsList.removeAllViews();

            for( Requirement requirement : requirements )
            {
                if( requirement == null || requirement.getValue() == null || !requirement.getValue().isNeedToShowAttr() )
                {
                    continue;
                }

                RequirementAttrView requirementView;
                if( requirement.getValue().getValueType() == Requirement.ValueType.BOOL )
                {
                    if( !requirement.getValue().getBooleanValue() )
                    {
                        continue;
                    }

                    requirementView = new RequirementAttrView(getContext());
                }
                else
                {
                    requirementView = new RequirementAttrView(getContext());
                }

                requirementView.setRequirement(requirement);
                attrsList.addView(requirementView);
                hasAddedViews = true;
            }
        }

        if( !hasAddedViews )
        {
            attrsList.removeAllViews();
            attrsList.addView(attrsHint);

            attrsHint.setText(R.string.special_transport_request_attrs_hint);
        }
    }

    private TextView createAttrsHintView(LayoutInflater inflater)
    {
        // Inflated without a parent so updateAttrsList can insert it into attrsList later; if the
        // layout root is not a TextView the hint is null.
        View hintView = inflater.inflate(R.layout.layout_attr_hint, null);

        return (hintView instanceof TextView) ? (TextView) hintView : null;
    }

    /**
     * Strips every non-digit and then leading zeros before filling the hours format: "007 h" gives
     * 7 in the format, while "0" or text without digits gives an empty string, which leaves the
     * field blank.
     */
    private String formatDuration(CharSequence input)
    {
        String formattedText = "";
        if( !TextUtils.isEmpty(input) )
        {
            String onlyDigits = input.toString().replaceAll("\\D", "").replaceFirst("^0*", "");
            if( !TextUtils.isEmpty(onlyDigits) )
            {
                formattedText = String.format(getContext().getString(R.string.special_transport_request_hours_abbr), onlyDigits);
            }
        }

        return formattedText;
    }

    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates into this view with attachToRoot true, so findViews can find the children on
        // this layout.
        inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);

        attrsHint = createAttrsHintView(inflater);

        // Views must be found before the binding steps below, each of which uses the fields set
        // here.
        findViews();

        tintLoadProgress();

        bindWorkTypeHint();
        bindAttrsHint();
        initTitle();
        // Does nothing unless the settings report an active request.
        refreshBundleTime();
        bindDateTimeArea();
        initDuration();
        initCommentHint();
        setArrowIcons();
        initDurationLabel();
    }

    private void updateComment()
    {
        // The comment text comes from the order manager, not from the request, and an empty one
        // hides the row.
        String text = OrderManager.getInstance().getOrderComment();

        comment.setText(text);

        if( !TextUtils.isEmpty(text) )
        {
            comment.setVisibility(VISIBLE);

            // Trimmed to two lines after layout, when the line count is known.
            ellipsizeLines(comment, 2);
        }
        else
        {
            comment.setVisibility(GONE);
        }
    }

    private void initCommentHint()
    {
        // Ellipsis characters are removed from the shared hint string before it is shown here.
        String replacement = getResources().getString(R.string.finish_order_comment_hint);

        if( replacement.contains("…") )
        {
            replacement = replacement.replaceAll("…", "");
        }

        commentHint.setText(replacement);
        commentHintClickable.setOnClickListener(this::onCommentHintClick);

        commentHintIcon.setVisibility(VISIBLE);
        commentHintClickable.setVisibility(VISIBLE);
        commentHint.setVisibility(VISIBLE);
    }

    /**
     * Writes the time into the draft and marks it non-urgent, so any date set here turns the order
     * into a pre-order; a null time or no draft changes nothing, not even the label.
     */
    private void setDepartureTime(Date time)
    {
        OrderModel order = OrderManager.getInstance().getDraft();
        if( order == null || time == null )
        {
            return;
        }

        order.setDepartureTime(time);
        order.setUrgent(false);

        departureTimeView.setText(OrderDateUtils.formatDate(time));
    }

    private void initDuration()
    {
        durationLabel.setText(R.string.special_transport_request_work_duration);

        durationInput.setOnClickListener(this::onDurationClick);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChange);

        // The hint shows the hours format for one hour.
        durationInput.setHint(formatDuration("1"));
        // The watcher must exist before it is added; refreshDurationViews reuses this same
        // instance when it detaches and reattaches it.
        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    private void initDurationLabel()
    {
        durationLabel.setOnClickListener(this::onDurationLabelClick);
    }

    private void createDurationWatcher()
    {
        durationWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every edit is reformatted at once; the watcher detaches itself during its own
                // setText so the reformatting does not call it again.
                durationInput.removeTextChangedListener(durationWatcher);
                durationInput.setText(formatDuration(s));
                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // notifyOnChange is false only inside setDurationText, so programmatic updates
                // skip saving while user edits save and announce the change.
                if( notifyOnChange )
                {
                    saveDuration();
                    // The flag is set only when a live subscription exists to deliver the echo,
                    // otherwise it would stay set and swallow a later, unrelated change.
                    durationChangePending = requestDisposable != null && !requestDisposable.isDisposed();
                    AppSettings.getInstance().notifyRequestChanged();
                }

                // Runs after both user and programmatic edits.
                moveCursorToSpace();
            }
        };
    }

    private void ellipsizeLines(final TextView textView, final int maxLines)
    {
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself on the first layout pass, so trimming happens once
                // per call.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int lineCount = textView.getLineCount();

                if( lineCount > maxLines )
                {
                    // Finds where the last allowed line ends and cuts there, appending three dots;
                    // with maxLines 2 and line two ending at index 80, the first 78 characters are
                    // kept.
                    final int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);

                    String text = textView.getText().subSequence(0, lineEndIndex - maxLines) + "...";
                    textView.setText(text);
                }
            }
        });
    }

    private void bindDateTimeArea()
    {
        dateTimeClickableArea.setOnClickListener(this::onDateTimeClick);
    }

    private void initTitle()
    {
        viewTitle.setText(R.string.special_transport_request_title);
    }

    private void findViews()
    {
        viewTitle = findViewById(R.id.view_title);

        workTypeHint = findViewById(R.id.work_type_hint);
        departureTimeView = findViewById(R.id.date_time);

        durationInput = findViewById(R.id.duration);
        durationLabel = findViewById(R.id.duration_label);

        loadProgressBar = findViewById(R.id.load_progressbar);

        attrsList = findViewById(R.id.attrs_list);
        commentHint = findViewById(R.id.comment_hint);
        comment = findViewById(R.id.comment);

        durationGroup = findViewById(R.id.duration_group);
        workAttrsHintClickable = findViewById(R.id.work_attrs_hint_clickable);
        attrsGroup = findViewById(R.id.attrs_group);
        dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeClickableArea = findViewById(R.id.date_time_clickable_area);
        commentHintClickable = findViewById(R.id.comment_hint_clickable);
        commentHintIcon = findViewById(R.id.comment_hint_icon);
        workTypeHintSelectIcon = findViewById(R.id.work_type_hint_select_icon);
        workAttrsHintSelectIcon = findViewById(R.id.work_attrs_hint_select_icon);
        dateTimeHintSelectIcon = findViewById(R.id.date_time_hint_select_icon);
    }

    /**
     * Returns false when there is no listener or the view is not attached; otherwise closes the
     * keyboard, reports the swipe and returns true.
     */
    public boolean handleIncompleteInput()
    {
        if( listener == null || !isViewAttached() )
        {
            return false;
        }

        hideKeyboard(durationInput);

        listener.onSwipeCompleted();

        return true;
    }

    // ******************* Реализация интерфейса BaseViewContainerLayout ********************

    @Override
    protected void fillContainer()
    {
        // Loading state comes first, then the duration views read the crew and may write its
        // default duration, then attributes and comment, then the date label.
        loadRequestData();
        refreshDurationViews();
        updateAttrsVisibility();
        updateAttrsList();
        updateComment();

        refreshBundleTime();

        // The keyboard is hidden after every rebuild.
        hideKeyboard(this);
    }

    /**
     * Returns a string resource id for the first missing choice, checking the crew before the
     * hours; -1 means the request is complete.
     */
    public int getErrorMessageResId()
    {
        SpecialTransportCrew crew = AppSettings.getInstance().getSelectedCrew();
        if( crew == null )
        {
            return R.string.special_transport_request_type_not_selected;
        }

        if( crew.getDuration() == 0 )
        {
            return R.string.special_transport_request_duration_not_selected;
        }

        return -1;
    }

    // ******************* Реализация интерфейса com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker.OnDateChangedListener ********************

    @Override
    public void onDateChanged(String displayed, Date date)
    {
        // Only dates strictly between the minimum and maximum pre-order times are taken; a date
        // equal to a limit or outside them is ignored.
        Date minDate = MenuSelectPreOrderView.TimeLimits.getMinTime().getTime();
        Date maxDate = MenuSelectPreOrderView.TimeLimits.getMaxTime(false).getTime();

        if( date.compareTo(minDate) > 0 && date.compareTo(maxDate) < 0 )
        {
            setDepartureTime(date);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        subscribeRequestUpdates();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // clear rather than dispose keeps the composite usable, so a later attach can add new
        // subscriptions.
        disposables.clear();

        super.onDetachedFromWindow();
    }

    // ******************* Реализация интерфейса DateTimePickerDialog.DateTimePickerListener ********************

    @Override
    public void onDateSelected(Date time)
    {
        // After the date is saved, a subscription is tried in case none started at attach time,
        // and then the request change is announced so a subscribed view redraws through
        // onRequestChanged.
        setDepartureTime(time);

        subscribeRequestUpdates();
        AppSettings.getInstance().notifyRequestChanged();
    }

    public void refreshBundleTime()
    {
        // Acts only while the settings report an active request.
        if( !AppSettings.getInstance().isRequestActive() )
        {
            return;
        }

        dateTimeLabel.setText(R.string.special_transport_request_time_label);

        Date date = getBundleTime();
        if( date == null )
        {
            // An urgent or missing draft falls back to the minimum pre-order time, which
            // setDepartureTime then saves, making the draft non-urgent.
            date = MenuSelectPreOrderView.TimeLimits.getMinTime().getTime();
        }

        setDepartureTime(date);

        // Sets the label even when no draft exists, the one case in which setDepartureTime leaves
        // it untouched.
        departureTimeView.setText(OrderDateUtils.formatDate(date));
    }

    public void setListener(SpecialTransportRequestListener listener)
    {
        this.listener = listener;
    }

    /**
     * Redraws the request from the current settings.
     */
    public void refreshRequest()
    {
        fillContainer();
    }

    /**
     * Drops the chosen work type and redraws the request without it.
     */
    public void clearSelection()
    {
        // The reset runs first so that the redraw reads the settings after it.
        AppSettings.getInstance().resetWorkTypeSelection();
        fillContainer();
    }
}
