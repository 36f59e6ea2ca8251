/*
 * Shows one CrewType in a sheet: its name, its details text or else its description, its minimal
 * cost when above zero, and a picture loaded from a URL or else decoded from embedded image data.
 * The host supplies a SpecialTransportOptionsView.Listener and a crew type; the Continue button
 * and handleBack both report a new OrderScreenState through that listener. setCrewType fills the
 * views only while isViewAttached() is true, so a type set earlier is shown by a later refresh()
 * or fillContainer() call. The view itself never changes screen state without a listener.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;
import ru.zenrenix.taxophone.view.view.mapmodel.OrderScreenState;

/**
 * The sheet of a special crew type (special transport or a partner service): its picture, name,
 * description and lowest cost. "Continue" goes on to the special transport request; back leaves
 * the sheet.
 */
public class BottomSheetView extends BaseViewContainerLayout {

    private TextView titleView;
    private TextView descriptionView;
    private TextView minCostView;
    private ImageView imageView;

    /**
     * Kept so that refresh() can redraw it later; while it is null, fillContainer leaves the views
     * as they are.
     */
    private CrewType crewType;
    private SpecialTransportOptionsView.Listener listener;

    public BottomSheetView(Context context) {
        super(context);
        initView();
    }

    public BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // The layout is attached to this view, so the findViewById calls below search its
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_bottom_sheet, this, true);
        titleView = findViewById(R.id.view_title);
        descriptionView = findViewById(R.id.crew_type_description);
        minCostView = findViewById(R.id.crew_type_min_cost);
        imageView = findViewById(R.id.crew_type_image);

        // With no listener set the tap does nothing.
        findViewById(R.id.bottom_sheet_continue).setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemSelected(OrderScreenState.SELECTING_SPECIAL_TRANSPORT);
            }
        });
    }

    /**
     * The special transport sheets report to the host through its options listener.
     */
    public void setListener(SpecialTransportOptionsView.Listener listener) {
        this.listener = listener;
    }

    /**
     * Filling waits until isViewAttached() is true; until then the type is only stored.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
        if (isViewAttached()) {
            fillContainer();
        }
    }

    /**
     * Fills without checking isViewAttached(), unlike setCrewType.
     */
    public void refresh() {
        fillContainer();
    }

    /**
     * Back closes the sheet while it is shown; true when it was taken.
     */
    public boolean handleBack() {
        // Both a listener and isViewAttached() are required; otherwise false is returned and back
        // goes to the host's own handling.
        if (listener != null && isViewAttached()) {
            listener.onItemSelected(OrderScreenState.NOTHING_SELECTED);
            return true;
        }
        return false;
    }

    @Override
    protected void fillContainer() {
        if (crewType == null) {
            return;
        }
        titleView.setText(crewType.getName());

        // A non-empty details text wins. For example, details "" and description "Crane truck"
        // gives "Crane truck"; if both are empty the text view is hidden.
        String description = !TextUtils.isEmpty(crewType.getDetailsText()) ? crewType.getDetailsText() : crewType.getDescription();
        descriptionView.setText(description);
        descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // A cost of zero or less hides the line instead of showing a zero amount; the amount is
        // formatted by PaymentManager inside the sheet's min-cost string.
        if (crewType.getMinimalCost() > 0) {
            minCostView.setText(getContext().getString(R.string.special_transport_sheet_min_cost,
                    PaymentManager.getInstance().formatAmount(crewType.getMinimalCost())));
            minCostView.setVisibility(View.VISIBLE);
        } else {
            minCostView.setVisibility(View.GONE);
        }

        // A URL takes priority and the view is shown before Glide finishes loading; embedded data
        // is used only when the URL is empty.
        if (!TextUtils.isEmpty(crewType.getImageUrl())) {
            imageView.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(crewType.getImageUrl()).into(imageView);
        } else {
            // If the data cannot be turned into a bitmap, the image view is hidden rather than
            // left blank.
            Bitmap bitmap = CrewType.loadBitmap(crewType.getImageData());
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        }
    }
}
