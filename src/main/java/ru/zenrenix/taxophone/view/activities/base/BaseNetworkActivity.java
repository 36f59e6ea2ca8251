package ru.zenrenix.taxophone.view.activities.base;

public class BaseNetworkActivity extends BaseActivity {
}
