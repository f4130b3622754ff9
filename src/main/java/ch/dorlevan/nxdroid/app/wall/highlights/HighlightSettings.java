/*
 * Maps highlight types to the card categories used in settings and gives each type a title string.
 * typesForCategory scans a static map that is filled once, when the class loads. getTitleRes
 * returns -1 for every type except DataConsumed.
 */
package ch.dorlevan.nxdroid.app.wall.highlights;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.wall.logic.CardCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HighlightSettings {

    private static final HashMap<HighlightType, CardCategory> typeCategories = new HashMap<>();

    static {
        typeCategories.put(HighlightType.None, CardCategory.NotShowSettings);
        typeCategories.put(HighlightType.AppUsageAccessWarning, CardCategory.NotShowSettings);
        typeCategories.put(HighlightType.DataConsumed, CardCategory.Data);
    }

    /**
     * The result follows HashMap iteration order, so its order is not fixed. A category that no
     * type maps to yields an empty list, and Default is in no category.
     */
    public static List<HighlightType> typesForCategory(CardCategory category) {
        List<HighlightType> highlightTypes = new ArrayList<>();
        for (Map.Entry<HighlightType, CardCategory> e : typeCategories.entrySet()) {
            if (e.getValue() == category) {
                highlightTypes.add(e.getKey());
            }
        }
        return highlightTypes;
    }

    public static int getTitleRes(HighlightType type) {
        switch (type) {
            case DataConsumed:
                return R.string.data_consumed;
        }
        return -1;
    }

}
