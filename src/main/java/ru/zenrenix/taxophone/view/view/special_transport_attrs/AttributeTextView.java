/*
 * Inflates the text attribute layout into itself when constructed; it holds no child references
 * and fillContainer does nothing, so the row shows whatever the layout defines.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class AttributeTextView extends BaseViewContainerLayout {

    public AttributeTextView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_text, this, true);
    }

    @Override
    protected void fillContainer() {}
}
