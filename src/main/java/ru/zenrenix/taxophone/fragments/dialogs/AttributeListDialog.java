/*
 * Single-choice list for one requirement's values. setRequirement and setListener must both be
 * called before use. onViewCreated titles the dialog with the requirement's name and fills a plain
 * ArrayAdapter from getValueTitles. A tap dismisses the dialog and hands the listener the
 * requirement with the tapped row's position. The position works as an index into the
 * requirement's own value list because the titles are built in that list's order.
 */
package ru.zenrenix.taxophone.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.dialogs.base.BaseDialogFragment;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Lists the values of a requirement to choose one: the numbers of a NUM_LIST requirement or the
 * titles of an ENUM requirement. A tap reports the requirement and the index of the value in that
 * list.
 */
public class AttributeListDialog extends BaseDialogFragment {

    public interface Listener {
        void onAttributeSelected(Requirement requirement, int valueIndex);
    }

    private Requirement requirement;
    private Listener listener;

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_attribute_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.dialog_title);
        // requirement is dereferenced here, so it must be set before the view is created or this
        // line throws NullPointerException.
        titleView.setText(requirement.getName());

        ListView listView = view.findViewById(R.id.dialog_list);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getValueTitles()));
        // dismiss() is requested before the listener runs. The requirement field is an ordinary
        // instance field, so the callback still receives it afterwards. The row position is passed
        // unchanged: row 2 means the third number or third enum value.
        listView.setOnItemClickListener((parent, item, position, id) -> {
            dismiss();
            listener.onAttributeSelected(requirement, position);
        });
        setButtonAction(view, R.id.dialog_negative_button, null);
    }

    /**
     * Builds one title per value, in source order, so list positions and value indexes match.
     * NUM_LIST numbers are printed with "0.##", so 2.0 shows as "2", 2.5 as "2.5" and 1.256 as
     * "1.26". ENUM values contribute their second element. Any other value type yields an empty
     * list and so an empty dialog.
     */
    private List<String> getValueTitles() {
        List<String> titles = new ArrayList<>();
        Requirement.Value value = requirement.getValue();
        if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
            DecimalFormat format = new DecimalFormat("0.##");
            for (Double number : value.getTypeNumListValues()) {
                titles.add(format.format(number));
            }
        } else if (value.getValueType() == Requirement.ValueType.ENUM) {
            for (Requirement.EnumValue enumValue : value.getTypeEnumValues()) {
                titles.add(enumValue.second);
            }
        }
        return titles;
    }
}
