package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Label of the small order buttons, which have room for two lines under their icon.
 */
public class ConstrainedTextView extends AppCompatTextView {

    private static final int MAX_LINES = 2;

    public ConstrainedTextView(Context context) {
        super(context);
    }

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text on at most two lines; a longer text ends with an ellipsis.
     */
    public void setLimitedText(String text) {
        setMaxLines(MAX_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        setText(text);
    }
}
