/*
 * Wraps an Android Context as a Component; the context is stored but not read here.
 */
package ch.dorlevan.nxdroid.wall.scheduling;

import android.content.Context;

public final class ContextHolder implements Component {
    private Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
