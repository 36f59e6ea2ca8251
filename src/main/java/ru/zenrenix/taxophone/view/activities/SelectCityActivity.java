package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.City;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * Chooses the city among those the service has groups in. A city with one group takes it at once
 * and the app starts again with it; a city with several goes on to the group choice.
 */
public class SelectCityActivity extends BaseActivity {

    private List<City> cities;

    /**
     * The settings start it with the application context, hence a new task then.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SelectCityActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_select_city_title));

        cities = VtmGroupProvider.getInstance().getCities(true);
        List<String> names = new ArrayList<>();
        for (City city : cities) {
            names.add(city.getName());
        }

        ListView listView = findViewById(R.id.select_city_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> onCitySelected(cities.get(position)));
    }

    private void onCitySelected(City city) {
        VtmGroupProvider provider = VtmGroupProvider.getInstance();
        provider.selectCity(city);

        if (provider.isVtmSelectionRequired()) {
            SelectVtmActivity.start(this);
            finish();
        } else {
            ScreenHelper.restartApp(this);
        }
    }
}
