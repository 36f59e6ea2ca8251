/*
 * Base for launch screens: onCreate shows the splash layout, lets the subclass read push extras,
 * then starts the subclass's initial data load. Subscriptions go into the shared disposables so
 * onDestroy can cancel them.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.os.Bundle;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

public abstract class SplashActivity extends BaseActivity {

    protected CompositeDisposable disposables = new CompositeDisposable();

    public abstract void readPushExtra();

    public abstract void loadInitialData();

	public void navigateToNextScreen() {

		// Opens city selection or VTM selection when either is needed, then finishes in every
		// case.
		if (VtmGroupProvider.getInstance().needsCitySelection())
			SelectCityActivity.start(this);
		else if (VtmGroupProvider.getInstance().needsVtmSelection())
			SelectVtmActivity.start(this);

		finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_splash);

        // Extras are read before loading so the load can use the push data.
        readPushExtra();

        loadInitialData();
    }

    @Override
    protected void onDestroy() {

        if (disposables != null) {
            // Cancels pending subscriptions so their callbacks don't reach a destroyed activity.
            disposables.clear();
            disposables = null;
        }

        super.onDestroy();
    }
}
