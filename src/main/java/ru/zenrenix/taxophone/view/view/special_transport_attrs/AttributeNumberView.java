/*
 * Inflates the number attribute layout and styles its minus and plus buttons with accent-colored
 * icon backgrounds from BitmapUtils. Unlike AccelerationAttrNumber, it keeps no references to its
 * label or field and has no name setter, and its fillContainer does nothing.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class AttributeNumberView extends BaseViewContainerLayout {

    public AttributeNumberView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_number, this, true);

        findViewById(R.id.value_minus).setBackground(BitmapUtils.createButtonBackground(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
        findViewById(R.id.value_plus).setBackground(BitmapUtils.createButtonBackground(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));
    }

    @Override
    public void fillContainer() {
    }
}
