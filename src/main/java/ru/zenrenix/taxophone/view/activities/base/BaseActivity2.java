package ru.zenrenix.taxophone.view.activities.base;

public class BaseActivity2 extends SoftInputActivity {
}
