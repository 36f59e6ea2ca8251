package ru.zenrenix.taxophone.view.activities;

import ru.zenrenix.taxophone.view.activities.base.LocationActivity;

public class TaxiActivity extends LocationActivity {
}
