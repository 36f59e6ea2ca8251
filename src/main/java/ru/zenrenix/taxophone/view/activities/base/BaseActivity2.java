package ru.zenrenix.taxophone.view.activities.base;

/**
 * The base with menu, permissions and keyboard (SoftInputActivity) under the name some screens
 * use. The connection and container helpers they call come from BaseActivity.
 */
public class BaseActivity2 extends SoftInputActivity {
}
