/*
 * Tracks whether the activity sits between onResume and onPause, setting the flag after the super
 * calls, and exposes it through isActivityResumed.
 */
package ru.zenrenix.taxophone.view.activities.base;

public class ResumedPermissionsActivity extends PermissionsActivity
{
    private boolean resumed;

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    public boolean isActivityResumed() {
        return resumed;
    }
}
