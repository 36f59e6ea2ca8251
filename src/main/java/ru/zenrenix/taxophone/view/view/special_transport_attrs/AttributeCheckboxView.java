/*
 * Inflates the checkbox attribute layout into itself in the constructor and fills nothing later,
 * since fillContainer is empty; the view keeps no references to its children.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class AttributeCheckboxView extends BaseViewContainerLayout {

    public AttributeCheckboxView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_checkbox, this, true);
    }

    @Override
    protected void fillContainer() {}
}
