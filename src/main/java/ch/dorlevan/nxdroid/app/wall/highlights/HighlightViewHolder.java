/*
 * Inflates the highlight card layout and places the given highlight view inside its content frame.
 */
package ch.dorlevan.nxdroid.app.wall.highlights;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bo.com.viva.velocimetro.R;

public final class HighlightViewHolder extends RecyclerView.ViewHolder {

    public HighlightBase highlight;

    public HighlightViewHolder(ViewGroup parent, LayoutInflater inflater, HighlightBase highlight) {
        super(inflater.inflate(R.layout.highlight_card, parent, false));
        this.highlight = highlight;

        FrameLayout contentLayout = (FrameLayout) itemView.findViewById(R.id.content);
        // Clearing the frame first leaves the highlight as its only child. Android throws
        // IllegalStateException if the highlight view already has another parent.
        contentLayout.removeAllViews();
        contentLayout.addView(highlight);
    }

}
