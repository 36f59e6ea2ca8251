package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroup;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.helpers.ScreenHelper;

/**
 * Chooses the group (the taxi company) among those of the chosen city, at start or from the side
 * menu; the app then starts again with it. Back from a choice begun elsewhere (a new city) returns
 * to the previous city and group.
 */
public class SelectVtmActivity extends BaseActivity {

    private List<VtmGroup> groups;

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);

        ScreenHelper.setupTopBar(this, findViewById(R.id.top_bar_view), getString(R.string.activity_select_vtm_title));

        groups = VtmGroupProvider.getInstance().getGroups();
        List<String> names = new ArrayList<>();
        for (VtmGroup group : groups) {
            names.add(group.getName());
        }

        ListView listView = findViewById(R.id.select_vtm_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> onGroupSelected(groups.get(position)));
    }

    @Override
    public void onBackPressed() {
        if (VtmGroupProvider.getInstance().canGoBack()) {
            VtmGroupProvider.getInstance().goBack();
        }

        super.onBackPressed();
    }

    private void onGroupSelected(VtmGroup group) {
        VtmGroupProvider.getInstance().setCurrentGroupId(group.getId());
        ScreenHelper.restartApp(this);
    }
}
