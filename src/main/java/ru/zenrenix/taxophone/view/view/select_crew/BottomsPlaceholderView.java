/*
 * Shows a loading skeleton for three bottom order buttons: the layout is inflated into this view,
 * the three button containers are looked up, and the image and text of each get a pulsing
 * placeholder colour. All of this runs once, from the constructor, and fillContainer is empty
 * because there is no data to show.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class BottomsPlaceholderView extends BaseViewContainerLayout {
    private ConstraintLayout firstButtonPlaceholder;
    private ConstraintLayout secondButtonPlaceholder;
    private ConstraintLayout thirdButtonPlaceholder;


    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void fillContainer() {
    }

    /**
     * Returns null instead of searching when the container was not found in the layout, so a
     * missing button placeholder gives a null view here rather than an exception.
     */
    private ImageView findOrderButtonImage(ViewGroup viewGroup){
        if(viewGroup != null) {
            return viewGroup.findViewById(R.id.order_button_image);
        }else {
            return null;
        }
    }
    private TextView findButtonText(ViewGroup viewGroup){
        if(viewGroup != null) {
            return viewGroup.findViewById(R.id.button_text);
        }else {
            return null;
        }
    }

    /**
     * The order matters: the layout must be inflated before bindViews can find its containers, and
     * the containers must be bound before the pulse is applied to their children.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_bottom_view_placeholder, this, true);
        bindViews();
        applyPlaceholderColors();
    }

    private void bindViews() {
        firstButtonPlaceholder = findViewById(R.id.btn0_placeholder);
        secondButtonPlaceholder = findViewById(R.id.btn1_placeholder);
        thirdButtonPlaceholder = findViewById(R.id.btn2_placeholder);
    }

    /**
     * Each button gets two pulses with the same colour, one on the image's drawable and one on the
     * text view's background, which makes six calls for three buttons.
     */
    private void applyPlaceholderColors() {
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderButtonImage(firstButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(firstButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderButtonImage(secondButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(secondButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientDrawable(findOrderButtonImage(thirdButtonPlaceholder)), R.color.placeholder_color);
        ViewAnimUtils.startGradientPulse(getContext(), ViewAnimUtils.getGradientBackground(findButtonText(thirdButtonPlaceholder)), R.color.placeholder_color);
    }
}
