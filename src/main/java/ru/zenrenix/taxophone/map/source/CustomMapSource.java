/*
 * Builds an osmdroid tile source whose URL template comes from the custom_map_source preference,
 * using the shared zoom range and density-scaled tile size from MapSourceBase. The template is
 * read on each createCustomMapSource call, so a changed preference applies to sources created
 * afterwards.
 */
package ru.zenrenix.taxophone.map.source;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class CustomMapSource extends MapSourceBase {
    public static CustomTileSource createCustomMapSource() {
        String customMapSource = MapPreferences.getCustomMapSource();
        return new CustomTileSource("CustomMap", minZoom, maxZoom, tileSize,
                ".png", customMapSource);
    }

    public static class CustomTileSource extends OnlineTileSourceBase {

        /**
         * The single template becomes the source's only base URL.
         */
        CustomTileSource(String name, int minZoom, int maxZoom, int tileSize, String extension,
                         String... url) {
            super(name, minZoom, maxZoom, tileSize, extension, url);
        }

        @Override
        public String getTileURLString(long pMapTileIndex) {
            // The arguments go in the order zoom, x, y, unlike DoubleGisTileSource, so stored
            // templates must place them to match.
            return String.format(getBaseUrl(), MapTileIndex.getZoom(pMapTileIndex),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex));
        }
    }
}
