/*
 * Opens FavoriteAddressActivity from the side menu, opens the add form and gives the entry a name.
 * It then switches to the map tab and moves the map so the pin rests on a new spot. Once the pin
 * shows the address, it saves with the same add button and checks both the single row in the list
 * and the stored favourite.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandInServerRule;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.SavedAddress;
import ru.zenrenix.taxophone.view.activities.base.SideMenu;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/** A favourite is added from the map: the address under the pin is saved with the name given. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoriteFromMapTest {
    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    @Test
    public void theAddressUnderThePinIsSaved() throws Exception {
        Intent started = SideMenu.tap(stand.server, R.id.nav_item_favorites_addresses);
        FavoriteAddressActivity screen = Robolectric.buildActivity(FavoriteAddressActivity.class, started).setup().get();
        OrderCreationTest.settle();
        View button = screen.findViewById(R.id.add_new_favor_addr);
        button.performClick();
        OrderCreationTest.settle();
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Park");

        // the map tab: the user drags the map so that the pin rests on Park Avenue, 10
        ((TabLayout) screen.findViewById(R.id.new_favor_addr_tab_layout)).getTabAt(1).select();
        // Settles so the map tab's views exist before the map is searched for under the decor
        // view.
        OrderCreationTest.settle();
        YandexMapView map = OrderCreationTest.find(screen.getWindow().getDecorView(), YandexMapView.class);
        View layer = screen.findViewById(R.id.map_touchable_layer);
        // Down at (100,100), a camera move, then up at (300,300): the move lies between the
        // touches, so the screen treats it as the user's drag ending at 55.7501, 37.6101.
        MainScreenMapTest.touch(layer, MotionEvent.ACTION_DOWN, 100, 100);
        OrderCreationTest.find(map, MapView.class).getMap().move(new CameraPosition(new Point(55.7501, 37.6101), 17, 0, 0));
        MainScreenMapTest.touch(layer, MotionEvent.ACTION_UP, 300, 300);
        View pin = screen.findViewById(R.id.position_pin);
        // Waits until the pin itself shows the address, so the save below uses that address and
        // not the one before the move.
        OrderCreationTest.waitFor("the address on the pin", () -> MainScreenMapTest.texts(pin).contains("Park Avenue, 10"));
        // The button that opened the form now saves it.
        button.performClick();

        RecyclerView list = screen.findViewById(R.id.favor_addr_recycler);
        OrderCreationTest.waitFor("the new favourite listed", () -> list.isShown() && list.getChildCount() == 1);
        // Reads the store directly, blocking until the provider answers, to check what was
        // persisted and not only what is listed.
        List<SavedAddress> stored = SavedAddressesProvider.getInstance().getFavorites().blockingGet();
        assertEquals(1, stored.size());
        assertEquals("Park", stored.get(0).getName());
        // The title is the failure message, so a mismatch prints the saved address.
        assertTrue(stored.get(0).getTitle(), stored.get(0).getTitle().startsWith("Park Avenue"));
    }
}
