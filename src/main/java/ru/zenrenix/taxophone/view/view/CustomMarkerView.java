/*
 * Marker layout that inflates a root layout chosen by the caller and fills its container with a
 * list of image views. Callers set the layout resource, call inflateMarkerLayout and supply the
 * images. fillContainer runs when the view is attached and swaps the container's children for
 * those images.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class CustomMarkerView extends BaseViewContainerLayout {

    private List<ImageView> imageViews = new ArrayList<>();
    private int rootViewLayoutRes;
    private ViewGroup containerView;

    public CustomMarkerView(Context context) {
        super(context);
    }

    @Override
    public void fillContainer() {
        // Skips the swap when the layout has not been inflated or the list is null or empty,
        // leaving the current children in place.
        if (containerView != null && imageViews != null && !imageViews.isEmpty()) {
            containerView.removeAllViews();
            for(ImageView view : imageViews) {
                containerView.addView(view);
            }
        }
    }

    public void inflateMarkerLayout() {
        LayoutInflater.from(getContext()).inflate(rootViewLayoutRes, this, true);
        containerView = findViewById(R.id.marker_with_custom_view_container);
    }

    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    public void setRootViewLayoutResource(int layoutRes) {
        this.rootViewLayoutRes = layoutRes;
    }
}
