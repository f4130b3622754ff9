package ch.dorlevan.nxdroid.app.wall.swipe;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import bo.com.viva.velocimetro.R;

/**
 * A helper class to provide different implementations of {@link android.support.v7.widget.helper.ItemTouchUIUtil}.
 *
 */
final class TouchUiHelper {
    
    /**
     * The base {@link android.support.v7.widget.helper.ItemTouchUIUtil} implementation that translates the view.
     * 
     *
     */
    static class TranslationUi implements android.support.v7.widget.helper.ItemTouchUIUtil {
        
        /**
         * {@inheritDoc}
         * 
         * @param view {@inheritDoc}
         */
        @Override
        public void clearView(View view) {
            // These are the same two calls the draw method makes, here with zero. A cleared view
            // therefore matches a draw at dX = dY = 0.
            ViewCompat.setTranslationX(view, 0f);
            ViewCompat.setTranslationY(view, 0f);
        }

        /**
         * {@inheritDoc}
         * 
         * @param view {@inheritDoc}
         */
        @Override
        public final void onSelected(View view) {
        }

        /**
         * {@inheritDoc}
         * 
         * <br><br><b>This is the base implementation of this method and only translates the view by <code>dX</code> and <code>dY</code>.</b>
         * 
         * @param c {@inheritDoc}
         * @param recyclerView {@inheritDoc}
         * @param view {@inheritDoc}
         * @param dX {@inheritDoc}
         * @param dY {@inheritDoc}
         * @param actionState {@inheritDoc}
         * @param isCurrentlyActive {@inheritDoc}
         */
        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The raw offsets are used as given. The canvas is not touched here.
            ViewCompat.setTranslationX(view, dX);
            ViewCompat.setTranslationY(view, dY);
        }

        /**
         * {@inheritDoc}
         * 
         * <br><br><b>This is the base implementation of this method and does not modify the view in any way.</b>
         * 
         * @param c {@inheritDoc}
         * @param recyclerView {@inheritDoc}
         * @param view {@inheritDoc}
         * @param dX {@inheritDoc}
         * @param dY {@inheritDoc}
         * @param actionState {@inheritDoc}
         */
        @Override
        public final void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }

    }

    /**
     * Increases the {@link ViewCompat#getElevation(View) elevation} of the view during a user interaction.
     * <p>
     * This is a pass-through class if API version does not support Elevation.
     *
     */
    static final class ElevationUi extends TranslationUi {
        
        /**
         * {@inheritDoc}
         * 
         * <br><br>
         * If <code>isCurrentlyActive && (view.getTag(R.id.item_touch_helper_previous_elevation) == null)</code>:
         * <ul>
         *     <li>Saves the elevation of the view in the {@link R.id#item_touch_helper_previous_elevation} tag.</li> 
         *     <li>Increases the elevation of the view to one unit above of the highest elevated view in the <code>recyclerView</code>.</li>
         * </ul>
         * 
         * @param c {@inheritDoc}
         * @param recyclerView {@inheritDoc}
         * @param view {@inheritDoc}
         * @param dX {@inheritDoc}
         * @param dY {@inheritDoc}
         * @param actionState {@inheritDoc}
         * @param isCurrentlyActive {@inheritDoc}
         */
        @Override
        public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Elevation changes only while the user is actively touching. Settling frames just
            // pass the offsets on to super.
            if (isCurrentlyActive) {
                Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
                // A non-null tag means the elevation was already raised in this interaction.
                // Reading it again would save the raised value and lose the original one.
                if (originalElevation == null) {
                    originalElevation = ViewCompat.getElevation(view);

                    // For example, other children at 2 and 4 give 5. With no other children, or
                    // all of them at 0, the result is 1.
                    float newElevation = 1f + findMaxElevation(recyclerView, view);
                    ViewCompat.setElevation(view, newElevation);
                    // The original value is kept under this tag until clearView(View) restores it and
                    // clears the tag.
                    view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }

            // The offsets are applied on every call, whether or not the elevation changed.
            super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        }

        /**
         * Finds the highest z-index view.
         *
         * @param recyclerView The <code>RecyclerView</code> to search through.
         * @param viewToExclude The <code>view</code> to exclude from consideration (eg. usually the one that is being dragged).
         * @return The highest elevation (excluding the <code>viewToExclude</code>).
         */
        private float findMaxElevation(RecyclerView recyclerView, View viewToExclude) {
            int childCount = recyclerView.getChildCount();

            // Starting at 0 means negative elevations are never returned. An empty RecyclerView
            // yields 0.
            float max = 0;
            for (int i = 0; i < childCount; i++) {
                View child = recyclerView.getChildAt(i);
                // The view itself is skipped, so its own raised elevation never feeds into the
                // next raise.
                if (child == viewToExclude) {
                    continue;
                }
                final float elevation = ViewCompat.getElevation(child);
                if (elevation > max) {
                    max = elevation;
                }
            }
            return max;
        }

        /**
         * {@inheritDoc}
         * 
         * <br><br>
         * If the view has a saved <code>elevation </code>(stored in the {@link R.id#item_touch_helper_previous_elevation} tag), it restores it.
         * 
         * @param view {@inheritDoc}
         */
        @Override
        public void clearView(View view) {
            Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            // Only a Float tag is restored. Any other tag value is discarded without changing the
            // elevation.
            if (tag != null && tag instanceof Float) {
                ViewCompat.setElevation(view, (Float) tag);
            }
            // The tag is cleared in every case, so the next interaction saves a fresh original.
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
            // Offsets are reset only after the elevation has been handled.
            super.clearView(view);
        }
    }

    /**
     * A {@link android.support.v7.widget.helper.ItemTouchUIUtil} implementation that draws the view translated on the canvas, without any alpha/elevation effect.
     *
     */
    static final class VisibilityUi implements android.support.v7.widget.helper.ItemTouchUIUtil {

        /**
         * Draws the given <code>view</code> onto <code>canvas</code> handling the provided <code>dX</code> and <code>dY</code> offsets.
         *
         * @param canvas The canvas to draw on.
         * @param recyclerView The <code>RecyclerView</code> containing and instantiating the given <code>view</code>.
         * @param view The item view to draw.
         * @param dX Translation of the <code>view</code> in X axis.
         * @param dY Translation of the <code>view</code> in Y axis.
         */
        private static void drawTranslated(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY) {
            // The save/restore pair keeps this translation from shifting anything drawn later on
            // the same canvas.
            canvas.save();
            canvas.translate(dX, dY);
            recyclerView.drawChild(canvas, view, 0L);
            canvas.restore();
        }

        /**
         * Sets the view's visibility to {@link View#VISIBLE}.
         *
         * @param view {@inheritDoc}
         */
        @Override
        public void clearView(View view) {
            // This is the counterpart of onSelected(View), which hides the view. The translation variant
            // leaves onSelected empty.
            view.setVisibility(View.VISIBLE);
        }

        /**
         * Sets the view's visibility to {@link View#INVISIBLE}.
         *
         * @param view {@inheritDoc}
         */
        @Override
        public void onSelected(View view) {
            view.setVisibility(View.INVISIBLE);
        }

        /**
         * Draws the view translated unless the action state is dragging (2).
         *
         * @param canvas {@inheritDoc}
         * @param recyclerView {@inheritDoc}
         * @param view {@inheritDoc}
         * @param dX {@inheritDoc}
         * @param dY {@inheritDoc}
         * @param actionState {@inheritDoc}
         * @param isCurrentlyActive {@inheritDoc}
         */
        @Override
        public void onDraw(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Action state 2 is skipped here and drawn in the other method instead. Each state is
            // drawn by exactly one of the two.
            if (actionState != android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG) {
                drawTranslated(canvas, recyclerView, view, dX, dY);
            }
        }

        /**
         * Draws the view translated only if the action state is dragging (2).
         *
         * @param canvas {@inheritDoc}
         * @param recyclerView {@inheritDoc}
         * @param view {@inheritDoc}
         * @param dX {@inheritDoc}
         * @param dY {@inheritDoc}
         * @param actionState {@inheritDoc}
         */
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // This draws only state 2. All other states were already drawn in the method above.
            if (actionState == android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG) {
                drawTranslated(canvas, recyclerView, view, dX, dY);
            }
        }
    }
}
