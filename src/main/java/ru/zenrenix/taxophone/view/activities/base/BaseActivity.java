package ru.zenrenix.taxophone.view.activities.base;

public class BaseActivity extends DialogsActivity {
}
