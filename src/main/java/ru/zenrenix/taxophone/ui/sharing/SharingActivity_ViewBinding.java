/*
 * Fills SharingActivity's close image and content container from a source view by resource id,
 * using ButterKnife's required lookup, which throws if either view is missing or has the wrong
 * type. unbind does nothing, so the activity keeps both references.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class SharingActivity_ViewBinding implements Unbinder {

    public SharingActivity_ViewBinding(SharingActivity target, View source) {
        target.closeImageView = Utils.findRequiredViewAsType(source, R.id.close_screen_img, "field 'closeImageView'", ImageView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
    }
}
