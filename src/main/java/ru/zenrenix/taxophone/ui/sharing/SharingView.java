/*
 * Builds the sharing screen's content as a container layout and lets callers fill it through
 * SharingViewContract. The constructor inflates the layout, binds the child views and sets every
 * fixed text plus the tinted share icon, so the view is complete before any contract method is
 * called. After that, callers supply the code and its tap handler, up to four label and value
 * lines that each show only when their value is non-empty, an optional link, and the share
 * button's handler. Handlers arrive as no-argument Kotlin functions and are invoked directly from
 * Android listeners.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.ActivityCallback;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public final class SharingView extends BaseViewContainerLayout implements SharingViewContract {

    /**
     * Fields are public so the generated SharingView_ViewBinding can assign them directly.
     */
    @BindView(R.id.code_sharing_hint)
    public TextView codeHintTextView;

    @BindView(R.id.code_sharing_code)
    public TextView codeTextView;

    @BindView(R.id.line_1_value)
    public TextView lineFirstValueTextView;

    @BindView(R.id.line_1_label)
    public TextView lineFirstLabelTextView;

    @BindView(R.id.line_2_value)
    public TextView lineSecondValueTextView;

    @BindView(R.id.line_2_label)
    public TextView lineSecondLabelTextView;

    @BindView(R.id.line_3_value)
    public TextView lineThirdValueTextView;

    @BindView(R.id.line_3_label)
    public TextView lineThirdLabelTextView;

    @BindView(R.id.line_4_value)
    public TextView lineFourValueTextView;

    @BindView(R.id.line_4_label)
    public TextView lineFourLabelTextView;

    @BindView(R.id.code_sharing_title)
    public TextView titleTextView;

    @BindView(R.id.code_sharing_share)
    public Button shareButton;

    @BindView(R.id.code_sharing_link)
    public TextView sharingMoreTextView;

    public SharingView(Context context) {
        super(context);

        // Runs during construction, so the child views and static texts already exist when the
        // activity places this view in its container.
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching, then added explicitly; the layout params are still resolved
        // against this layout as parent.
        addView(inflater.inflate(R.layout.layout_sharing_view, this, false));

        // Binding has to follow addView, because the ids are searched among the children just
        // added.
        ButterKnife.bind(this);

        bindTexts();
    }

    private void bindTexts() {
        this.getTitleTextView().setText(R.string.sharing_screen_title);
        this.getCodeHintTextView().setText(R.string.code_sharing_hint);
        this.getLineFirstLabelTextView().setText(R.string.code_sharing_line_1_label);
        this.getLineSecondLabelTextView().setText(R.string.code_sharing_line_2_label);
        this.getLineThirdLabelTextView().setText(R.string.code_sharing_line_3_label);
        this.getLineFourLabelTextView().setText(R.string.code_sharing_line_4_label);
        this.getSharingMoreTextView().setText(R.string.code_sharing_link_text);
        this.getShareButton().setText(R.string.sharing_screen_btn_text);
        // The tinted icon is set in the right-hand compound slot at its intrinsic size, so it sits
        // after the button text.
        Drawable rightDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_sharing_button_img, R.color.accent_button_text_color);
        this.getShareButton().setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
    }

    @Override
    public void bindCloseButton(ImageView closeImage, ActivityCallback callback) {
        closeImage.setImageResource(R.drawable.ic_sharing_close);
        // A null callback makes the tap a no-op instead of throwing.
        closeImage.setOnClickListener(view -> {
            if (callback != null)
                callback.call();
        });
    }

    @Override
    public void showCode(String code, Function0<Unit> onClickListener) {
        getCodeTextView().setText(code);
        // onClickListener is not null-checked, so a null handler throws only when the code is
        // tapped.
        getCodeTextView().setOnClickListener(view -> onClickListener.invoke());
    }

    @Override
    public void showSharingMore(boolean visibility, Function0<Unit> onClickListener) {
        // When false, the view is hidden but any touch listener set by an earlier call stays
        // attached.
        if (visibility) {
            // Underline the link while it is pressed, fire the click on release
            getSharingMoreTextView().setOnTouchListener((view, motionEvent) -> {
                // Returning true below consumes every event, including DOWN, so the TextView's own
                // click handling never runs and the handler fires on UP even if the finger has
                // moved off the view.
                if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    getSharingMoreTextView().setPaintFlags(getSharingMoreTextView().getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                else if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // AND with the complement clears only the underline bit and leaves the other
                    // paint flags as they were.
                    getSharingMoreTextView().setPaintFlags(getSharingMoreTextView().getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                    onClickListener.invoke();
                } else if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    getSharingMoreTextView().setPaintFlags(getSharingMoreTextView().getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

                return true;
            });

            getSharingMoreTextView().setVisibility(View.VISIBLE);
        } else {
            getSharingMoreTextView().setVisibility(View.GONE);
        }
    }

    @Override
    public void setShareClickHandler(Function0<Unit> onClickListener) {
        // Replaces any earlier listener, so only the latest handler runs.
        getShareButton().setOnClickListener(view -> onClickListener.invoke());
    }

    /**
     * Left empty because initView already inflates and binds the content.
     */
    @Override
    protected void fillContainer() {
    }

    @Override
    public void setFirstLineValue(String value) {
        // A null value throws here; an empty string hides the label and value together, while a
        // value such as "12" shows both.
        if (!value.isEmpty()) {
            getLineFirstValueTextView().setText(value);
            getLineFirstValueTextView().setVisibility(View.VISIBLE);
            getLineFirstLabelTextView().setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well, so a stale value cannot reappear when the line is shown
            // again.
            getLineFirstValueTextView().setText(null);
            getLineFirstValueTextView().setVisibility(View.GONE);
            getLineFirstLabelTextView().setVisibility(View.GONE);
        }
    }

    @Override
    public void setSecondLineValue(String value) {
        // Same show or hide rule as the first line, applied to the second label and value pair.
        if (!value.isEmpty()) {
            getLineSecondValueTextView().setText(value);
            getLineSecondValueTextView().setVisibility(View.VISIBLE);
            getLineSecondLabelTextView().setVisibility(View.VISIBLE);
        } else {
            getLineSecondValueTextView().setText(null);
            getLineSecondValueTextView().setVisibility(View.GONE);
            getLineSecondLabelTextView().setVisibility(View.GONE);
        }
    }

    @Override
    public void setThirdLineValue(String value) {
        // Same show or hide rule as the first line, applied to the third pair.
        if (!value.isEmpty()) {
            getLineThirdValueTextView().setText(value);
            getLineThirdValueTextView().setVisibility(View.VISIBLE);
            getLineThirdLabelTextView().setVisibility(View.VISIBLE);
        } else {
            getLineThirdValueTextView().setText(null);
            getLineThirdValueTextView().setVisibility(View.GONE);
            getLineThirdLabelTextView().setVisibility(View.GONE);
        }
    }

    @Override
    public void setFourLineValue(String value) {
        // Same show or hide rule as the first line, applied to the fourth pair.
        if (!value.isEmpty()) {
            getLineFourValueTextView().setText(value);
            getLineFourValueTextView().setVisibility(View.VISIBLE);
            getLineFourLabelTextView().setVisibility(View.VISIBLE);
        } else {
            getLineFourValueTextView().setText(null);
            getLineFourValueTextView().setVisibility(View.GONE);
            getLineFourLabelTextView().setVisibility(View.GONE);
        }
    }

    //region Getters and setters
    public TextView getCodeHintTextView() {
        return codeHintTextView;
    }

    /**
     * Setters replace the bound references, and every contract method then acts on the replacement
     * views.
     */
    public void setCodeHintTextView(TextView codeHintTextView) {
        this.codeHintTextView = codeHintTextView;
    }

    public TextView getCodeTextView() {
        return codeTextView;
    }

    public void setCodeTextView(TextView codeTextView) {
        this.codeTextView = codeTextView;
    }

    public TextView getLineFirstValueTextView() {
        return lineFirstValueTextView;
    }

    public void setLineFirstValueTextView(TextView lineFirstValueTextView) {
        this.lineFirstValueTextView = lineFirstValueTextView;
    }

    public TextView getLineFirstLabelTextView() {
        return lineFirstLabelTextView;
    }

    public void setLineFirstLabelTextView(TextView lineFirstLabelTextView) {
        this.lineFirstLabelTextView = lineFirstLabelTextView;
    }

    public TextView getLineSecondValueTextView() {
        return lineSecondValueTextView;
    }

    public void setLineSecondValueTextView(TextView lineSecondValueTextView) {
        this.lineSecondValueTextView = lineSecondValueTextView;
    }

    public TextView getLineSecondLabelTextView() {
        return lineSecondLabelTextView;
    }

    public void setLineSecondLabelTextView(TextView lineSecondLabelTextView) {
        this.lineSecondLabelTextView = lineSecondLabelTextView;
    }

    public TextView getLineThirdValueTextView() {
        return lineThirdValueTextView;
    }

    public void setLineThirdValueTextView(TextView lineThirdValueTextView) {
        this.lineThirdValueTextView = lineThirdValueTextView;
    }

    public TextView getLineThirdLabelTextView() {
        return lineThirdLabelTextView;
    }

    public void setLineThirdLabelTextView(TextView lineThirdLabelTextView) {
        this.lineThirdLabelTextView = lineThirdLabelTextView;
    }

    public TextView getLineFourValueTextView() {
        return lineFourValueTextView;
    }

    public void setLineFourValueTextView(TextView lineFourValueTextView) {
        this.lineFourValueTextView = lineFourValueTextView;
    }

    public TextView getLineFourLabelTextView() {
        return lineFourLabelTextView;
    }

    public void setLineFourLabelTextView(TextView lineFourLabelTextView) {
        this.lineFourLabelTextView = lineFourLabelTextView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void setTitleTextView(TextView titleTextView) {
        this.titleTextView = titleTextView;
    }

    public Button getShareButton() {
        return shareButton;
    }

    public void setShareButton(Button shareButton) {
        this.shareButton = shareButton;
    }

    public TextView getSharingMoreTextView() {
        return sharingMoreTextView;
    }

    public void setSharingMoreTextView(TextView sharingMoreTextView) {
        this.sharingMoreTextView = sharingMoreTextView;
    }
    //endregion
}
