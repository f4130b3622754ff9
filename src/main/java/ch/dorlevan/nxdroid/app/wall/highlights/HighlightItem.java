/*
 * Wraps a HighlightBase as a CardItem so it can sit among the wall's cards. getType reports no
 * CardType, while getHighlightType asks the wrapped highlight for its kind.
 */
package ch.dorlevan.nxdroid.app.wall.highlights;

import ch.dorlevan.nxdroid.wall.logic.CardType;
import ch.dorlevan.nxdroid.wall.report.CardItem;

public class HighlightItem extends CardItem {

    public final static int HEADER_TYPE_OFFSET = 10000;

    private HighlightBase highlight;

    public HighlightItem(HighlightBase highlight) {
        super(Integer.MAX_VALUE, 0L);
        this.highlight = highlight;
    }

    @Override
    public CardType getType() {
        return null;
    }

    public HighlightBase getHighlight() {
        return highlight;
    }

    public HighlightType getHighlightType() {
        return highlight.getType();
    }

}
