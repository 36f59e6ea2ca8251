package ru.zenrenix.taxophone.view.activities.base;

/**
 * BaseActivity under the name some screens use for its network part (monitoring, the "no
 * connection" message, retry when the connection is back).
 */
public class BaseNetworkActivity extends BaseActivity {
}
