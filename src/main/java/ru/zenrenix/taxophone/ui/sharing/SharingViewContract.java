/*
 * Operations the activity and presenter use on the sharing view: wiring the close control, showing
 * the code, toggling the link, setting the share handler and filling four lines; SharingView hides
 * a line when its value is empty.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.mvp.base.ActivityCallback;

public interface SharingViewContract {

    void bindCloseButton(ImageView closeImage, ActivityCallback callback);

    void showCode(String code, Function0<Unit> onClickListener);

    void showSharingMore(boolean visibility, Function0<Unit> onClickListener);

    void setShareClickHandler(Function0<Unit> onClickListener);

    void setFirstLineValue(String value);

    void setSecondLineValue(String value);

    void setThirdLineValue(String value);

    void setFourLineValue(String value);
}
