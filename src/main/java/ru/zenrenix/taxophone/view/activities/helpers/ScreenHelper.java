package ru.zenrenix.taxophone.view.activities.helpers;

import android.app.Activity;
import android.content.Intent;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.mapmodel.MarkerColor;

/**
 * What the plain screens (lists, forms, web pages) share: the white top bar with a title and a back
 * button that works like the back key, and the restart of the app after a choice that all screens
 * depend on (city, group, language).
 */
public class ScreenHelper {

    public static void setupTopBar(Activity activity, TopBarView topBarView, String title) {
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(MarkerColor.WHITE);
        topBarView.setBackBackgroundType(MarkerColor.WHITE);
        topBarView.setClickListener(view -> activity.onBackPressed());
        topBarView.setTitle(title);
        topBarView.fillContainer();
    }

    /**
     * Closes every screen of the app and goes through the start screen again, which loads what the
     * new choice needs and opens the next screen.
     */
    public static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
