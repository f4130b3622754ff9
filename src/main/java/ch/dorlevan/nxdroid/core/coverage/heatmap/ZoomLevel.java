/*
 * Database levels 1 to 4; fetchTiles reads level for queries and intensity.
 */
package ch.dorlevan.nxdroid.core.coverage.heatmap;

public enum ZoomLevel {
    LEVEL_1(1), LEVEL_2(2), LEVEL_3(3), LEVEL_4(4);

    int level;

    private ZoomLevel(int level) {
        this.level = level;
    }
}
