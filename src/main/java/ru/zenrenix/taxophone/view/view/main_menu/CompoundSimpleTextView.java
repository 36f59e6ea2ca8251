/*
 * Renders one address row (icon, type label, main title and subtitle) from the address fields
 * inherited from AddressPresentationView, and falls back to placeholders when no address is set.
 * fillContainer runs its steps in order: icon, the label in titleView, the texts, then the title
 * colour. After layout, the label and subtitle sizes shrink to match how many lines the title
 * wrapped to. displayMode has no default, so setDisplayMode must run before fillContainer; a
 * switch on a null enum throws NullPointerException.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CompoundSimpleTextView extends AddressPresentationView {

    /**
     * Defaults to UNCREATED_ORDER. Only CREATED_ORDER changes how an empty, invalid initial
     * address is shown.
     */
    private WorkMode workMode2 = WorkMode.UNCREATED_ORDER;
    private DisplayMode displayMode;
    /**
     * Holds the main address text. The inherited titleView holds the type label set in
     * updateSubtitle.
     */
    private TextView titleView2;
    private ImageView dragView;

    public CompoundSimpleTextView(Context context) {
        super(context);
        initViews();
    }

    public CompoundSimpleTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        findViews();
    }

    private void findViews() {
        titleView2 = findViewById(R.id.address_name);
        // Posted, so it runs later on the UI thread, after the current pass.
        titleView2.post(() -> invalidateTitle());

        titleView = findViewById(R.id.address_name_sup);
        subtitleView = findViewById(R.id.address_name_sub);
        dragView = findViewById(R.id.icon_drag_address);
        iconView = findViewById(R.id.address_icon);
        contentView = findViewById(R.id.root_view);
    }

    private void invalidateTitle() {
        titleView2.invalidate();
    }

    private void adjustTextSize() {
        // getLineCount is 0 before layout, so this method is reached only through post. One line
        // gives the label and subtitle small_text_size, two lines give micro_text_size, and any
        // other count leaves the sizes unchanged.
        int lineCount = titleView2.getLineCount();
        final Resources resources = getResources();
        int textSize;
        switch (lineCount) {
            case 1:
                textSize = (int) resources.getDimension(R.dimen.small_text_size);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                break;
            case 2:
                textSize = (int) resources.getDimension(R.dimen.micro_text_size);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                break;
            default:
                break;
        }
    }

    private void updateTexts() {
        // The order of preference is the set address, then initialAddress, then a placeholder by
        // type. In CREATED_ORDER mode, an initialAddress with an empty title that is not valid
        // shows the arrival placeholder and leaves the subtitle untouched.
        if (address != null) {
            titleView2.setText(address.getTitle());
            subtitleView.setText(address.getSubtitle());
        } else if (initialAddress != null) {
            if (workMode2 == WorkMode.CREATED_ORDER && TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.isValid()) {
                titleView2.setText(R.string.arrival_address_lable);
            } else {
                titleView2.setText(initialAddress.getTitle());
                subtitleView.setText(initialAddress.getDistrict());
            }
        } else {
            // A STOP type with no address leaves the title unchanged and only clears the subtitle.
            if (addressType == AddressType.DEPARTURE) {
                titleView2.setText(R.string.departure_address_lable);
            } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.NONE) {
                titleView2.setText(R.string.arrival_address_lable);
            }
            subtitleView.setText(null);
        }

        // Posted so the line count reflects the new text once it is laid out.
        titleView2.post(() -> adjustTextSize());
    }

    private void updateSubtitle() {
        // Any of the three addresses enables the label, and with none it is cleared. The same
        // CREATED_ORDER case as in updateTexts clears the arrival label while the placeholder
        // title is shown.
        if (address != null || selectedAddress != null || initialAddress != null) {
            if (addressType == AddressType.DEPARTURE) {
                titleView.setText(R.string.departure_address_label);
            } else if (addressType == AddressType.ARRIVAL) {
                if (workMode2 == WorkMode.CREATED_ORDER && initialAddress != null && TextUtils.isEmpty(initialAddress.getTitle()) && !initialAddress.isValid()) {
                    titleView.setText(null);
                } else {
                    titleView.setText(R.string.arrival_address_label);
                }
            } else if (addressType == AddressType.STOP) {
                titleView.setText(getStopTypeString());
            } else {
                titleView.setText(null);
            }
        } else {
            titleView.setText(null);
        }
    }

    private void updateTextColor() {
        final Context context = getContext();
        // PRE_SCREEN and COMBO_ADDR share one colour; TRACK_LIST uses the toolbar title colour.
        switch (displayMode) {
            case TRACK_LIST:
                titleView2.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                break;
            case PRE_SCREEN:
            case COMBO_ADDR: {
                titleView2.setTextColor(ContextCompat.getColor(context, R.color.un_focused_address_text_color));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void fillContainer() {
        updateIcon();
        updateSubtitle();
        updateTexts();
        updateTextColor();
    }

    @Override
    public String getAddressTitle() {
        // Returns whatever the title shows, which may be a placeholder label rather than an
        // address.
        return titleView2.getText().toString().trim();
    }

    public ImageView getDraggableView() {
        return dragView;
    }

    @Override
    protected void updateInteractableState() {
        int bgResource;
        if (interactable) {
            bgResource = R.drawable.pre_screen_open_departure_background;
        } else {
            bgResource = R.drawable.pre_screen_open_departure_background_disabled;
        }
        contentView.setBackgroundResource(bgResource);
        // Resetting alpha to 1 undoes the 0.45 set by showDisabled.
        setAlpha(1f);
    }

    @Override
    public void refreshAddress() {

    }

    public void showDisabled() {
        // This state lasts until updateInteractableState sets the background and alpha again.
        contentView.setBackgroundResource(R.drawable.track_item_disabled);
        setAlpha(0.45f);
    }

    protected void updateIcon() {
        // NONE leaves the icon unchanged. STOP uses a tinted stop icon with no padding. Departure,
        // arrival and any other type get micro_margin padding, with the arrival icon as the
        // fallback. A null drawable keeps the current image.
        if (addressType != AddressType.NONE) {
            int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            final Drawable drawable;
            if (addressType == AddressType.DEPARTURE) {
                drawable = BitmapUtils.getDrawable(R.drawable.ic_departure);
                iconView.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.ARRIVAL) {
                drawable = BitmapUtils.getDrawable(R.drawable.ic_arrival);
                iconView.setPadding(padding, padding, padding, padding);
            } else if (addressType == AddressType.STOP) {
                drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_stop, R.color.no_msg_text_color);
                iconView.setPadding(0, 0, 0, 0);
            } else {
                drawable = BitmapUtils.getDrawable(R.drawable.ic_arrival);
                iconView.setPadding(padding, padding, padding, padding);
            }
            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            }
        }
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode2 = workMode;
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
    }

    public enum DisplayMode {
        PRE_SCREEN,
        COMBO_ADDR,
        TRACK_LIST,
    }

}
