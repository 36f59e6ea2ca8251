package ru.zenrenix.taxophone.map.source;

import k.b.d.n.h_2;
import k.b.e.r;

public class CustomMapSource extends MapSourceBase {
    /**
     * Builds a fresh source from the stored URL template on each call.
     */
    public static CustomTileSource createCustomMapSource() {
        String customMapSource = MapPreferences.getCustomMapSource();
        return new CustomTileSource("CustomMap", minZoom, maxZoom, tileSize,
                ".png", customMapSource);
    }

    public static class CustomTileSource extends h_2 {

        CustomTileSource(String name, int minZoom, int maxZoom, int tileSize, String extension,
                         String... url) {
            super(name, minZoom, maxZoom, tileSize, extension, url);
        }

        @Override
        public String n(long pMapTileIndex) {
            // The arguments go in the order e, c, d, unlike DoubleGisTileSource, so stored
            // templates must place them to match.
            return String.format(l(), r.e(pMapTileIndex),
                    r.c(pMapTileIndex),
                    r.d(pMapTileIndex));
        }
    }
}
