/*
 * Handles back by calling finish directly and never calls the inherited onBackPressed.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public abstract class FundsFillingBaseActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        finish();
    }
}
