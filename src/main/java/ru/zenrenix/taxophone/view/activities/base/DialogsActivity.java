package ru.zenrenix.taxophone.view.activities.base;

public class DialogsActivity extends ReferralLinkActivity {
}
