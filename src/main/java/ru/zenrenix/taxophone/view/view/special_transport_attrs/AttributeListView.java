/*
 * Inflates the list attribute layout into itself and replaces the arrow image with a tinted copy
 * of the more-attributes icon from BitmapUtils. Nothing else is set, so fillContainer stays empty
 * and the rest of the row shows what the layout defines.
 */
package ru.zenrenix.taxophone.view.view.special_transport_attrs;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewContainerLayout;

public class AttributeListView extends BaseViewContainerLayout {

    public AttributeListView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_list, this, true);
        ImageView arrow = this.findViewById(R.id.layout_attr_arrow);
        arrow.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more));
    }

    @Override
    protected void fillContainer() {}
}
