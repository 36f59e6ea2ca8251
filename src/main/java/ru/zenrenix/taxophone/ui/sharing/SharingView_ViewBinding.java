/*
 * Assigns all thirteen of SharingView's bound fields from a source view by resource id, using
 * ButterKnife's required lookup, which throws if a view is missing or is not of the requested
 * type. The share button is looked up as a Button and every other view as a TextView.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class SharingView_ViewBinding implements Unbinder {

    public SharingView_ViewBinding(SharingView target, View source) {
        // The quoted field name only appears in the exception message when the lookup fails.
        target.shareButton = Utils.findRequiredViewAsType(source, R.id.code_sharing_share, "field 'shareButton'", Button.class);
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_title, "field 'titleTextView'", TextView.class);
        target.codeTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_code, "field 'codeTextView'", TextView.class);
        target.codeHintTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_hint, "field 'codeHintTextView'", TextView.class);

        // Lines come in value and label pairs; SharingView shows or hides each pair together
        // according to its value.
        target.lineFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.line_1_value, "field 'lineFirstValueTextView'", TextView.class);
        target.lineFirstLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_1_label, "field 'lineFirstLabelTextView'", TextView.class);
        target.lineSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.line_2_value, "field 'lineSecondValueTextView'", TextView.class);
        target.lineSecondLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_2_label, "field 'lineSecondLabelTextView'", TextView.class);
        target.lineThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.line_3_value, "field 'lineThirdValueTextView'", TextView.class);
        target.lineThirdLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_3_label, "field 'lineThirdLabelTextView'", TextView.class);
        target.lineFourValueTextView = Utils.findRequiredViewAsType(source, R.id.line_4_value, "field 'lineFourValueTextView'", TextView.class);
        target.lineFourLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_4_label, "field 'lineFourLabelTextView'", TextView.class);
        target.sharingMoreTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_link, "field 'sharingMoreTextView'", TextView.class);
    }

    /**
     * Does nothing, so the view keeps its references after unbind.
     */
    @Override
    public void unbind() {
    }
}
