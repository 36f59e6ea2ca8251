package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that allows no text selection: a selected range collapses to a cursor at its end, and
 * the copy and paste menu never opens.
 */
public class NonSelectionCustomEditText extends AppCompatEditText {

    public NonSelectionCustomEditText(Context context) {
        super(context);
        init();
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ActionMode.Callback noSelectionCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        setCustomSelectionActionModeCallback(noSelectionCallback);
        setCustomInsertionActionModeCallback(noSelectionCallback);
        setLongClickable(false);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart != selEnd) {
            setSelection(selEnd);
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
