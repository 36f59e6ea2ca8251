package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that allows no text selection: a selected range collapses to a cursor at its end, and
 * the copy and paste menu never opens. Its Type sets up the keyboard for an address or an
 * entrance.
 */
public class NonSelectionCustomEditText extends AppCompatEditText {

    private Type type = Type.ADDRESS;

    public NonSelectionCustomEditText(Context context) {
        super(context);
        disableSelection();
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSelection();
    }

    private void disableSelection() {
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

    /**
     * Sets up the keyboard for the type set with setType. Both types end input with Done.
     */
    public void init() {
        if (type == Type.ENTRANCE) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        }
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * A tap passed on from an overlay is only useful to place the cursor, which needs focus and
     * some text.
     */
    public boolean shouldDispatchTouch() {
        return hasFocus() && !TextUtils.isEmpty(getText());
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart != selEnd) {
            setSelection(selEnd);
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    public enum Type {
        ADDRESS,
        ENTRANCE
    }
}
