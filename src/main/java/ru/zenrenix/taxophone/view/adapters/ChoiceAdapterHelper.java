/*
 * Sets a ChoiceAdapter's context directly through its package-visible field, bypassing injection.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class ChoiceAdapterHelper {
    public static void setContext(ChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}
