package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;

/**
 * The main screen: the side menu and the order panel (MainMenuView), where a new order is put
 * together.
 */
public class MainActivity extends TaxiActivity {

    private MainMenuView mainMenuView;

    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static void start4(Context context) {
        start(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMode(MenuActivity.MenuMode.MAIN_ACTIVITY);
        setupMenu(R.layout.activity_main);

        mainMenuView = new MainMenuView(this);
        attachView(R.id.main_menu_container, mainMenuView);
    }

    @Override
    public void onBackPressed() {
        // The order panel steps back first (for example from address selection); the screen
        // closes only when the panel has nothing to go back from.
        if (mainMenuView != null && mainMenuView.handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mainMenuView != null) {
            mainMenuView.release();
            mainMenuView = null;
        }

        super.onDestroy();
    }
}
