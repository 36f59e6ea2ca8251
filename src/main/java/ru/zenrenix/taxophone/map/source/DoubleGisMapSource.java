/*
 * Builds an osmdroid tile source for 2GIS tiles spread over four tile hosts, taking its zoom range
 * and tile size from MapSourceBase. Each tile URL is filled with x, y, zoom and a map version read
 * from a string resource.
 */
package ru.zenrenix.taxophone.map.source;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class DoubleGisMapSource extends MapSourceBase {

    public static DoubleGisTileSource createDoubleGisMapSource() {
        return new DoubleGisTileSource("2GisMap", minZoom, maxZoom, tileSize,
                ".png",
                "https://tile1.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile2.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile3.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile4.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s");
    }

    public static class DoubleGisTileSource extends OnlineTileSourceBase {

        DoubleGisTileSource(String name, int minZoom, int maxZoom, int tileSize, String extension,
                            String... baseUrl) {
            super(name, minZoom, maxZoom, tileSize, extension, baseUrl);
        }

        @Override
        public String getTileURLString(long pMapTileIndex) {
            // Arguments go x, y, zoom, version to match %1$s to %4$s in the templates, e.g. tile x
            // 5, y 3 at zoom 10 gives x=5&y=3&z=10 plus the version; osmdroid's getBaseUrl picks
            // one of the four hosts.
            return String.format(getBaseUrl(), MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex),
                    MapTileIndex.getZoom(pMapTileIndex), getMapsVersion());
        }

        private String getMapsVersion() {
            // Read from resources for every tile URL, so the application instance must already
            // exist.
            return TaxophoneApplication.instance().getString(R.string.double_gis_maps_version);
        }
    }
}
