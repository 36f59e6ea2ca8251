/*
 * Static tile settings for the custom and 2GIS sources, fixed once at class initialisation: a 320
 * dpi screen gives tiles of 320×768/480 = 512 pixels, and later zoom-limit preference changes
 * never reach these fields.
 */
package ru.zenrenix.taxophone.map.source;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.map.MapSettings;

public class MapSourceBase {
    // Tile size scaled to the screen density
    protected static final int tileSize = (TaxophoneApplication.instance().getResources()
            .getDisplayMetrics().densityDpi * 768) / 480;

    protected static final int minZoom = MapSettings.getInstance().getMinZoom(),
            maxZoom = MapSettings.getInstance().getMaxZoom();
}
