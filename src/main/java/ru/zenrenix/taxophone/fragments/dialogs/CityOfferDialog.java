/*
 * Single-button message dialog whose text is a string resource chosen by the host through
 * setCityId. The positive button passes no action of its own.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;

/**
 * Shows why the chosen address cannot be taken. setCityId takes the string resource of the message
 * (the address view's error message).
 */
public class CityOfferDialog extends BaseDialogFragment {

    /**
     * Despite its name, this holds a string resource id: it is passed to TextView.setText(int),
     * which looks it up as a resource.
     */
    private int cityId;

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_city_offer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView messageView = view.findViewById(R.id.dialog_message);
        // cityId must be a valid string resource before the view is created. The int default of 0
        // is not a resource id, so setText fails when it looks the text up.
        messageView.setText(cityId);
        setButtonAction(view, R.id.dialog_positive_button, null);
    }
}
