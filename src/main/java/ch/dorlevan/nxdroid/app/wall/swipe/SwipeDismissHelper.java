package ch.dorlevan.nxdroid.app.wall.swipe;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.ItemTouchUIUtil;

/**
 * The wall's swipe-to-dismiss helper: an {@link ItemTouchHelper} driven by a {@link Callback} that
 * speaks in view holders only and draws through the {@link TouchUiHelper} implementations.
 *
 */
public final class SwipeDismissHelper extends ItemTouchHelper {

	public SwipeDismissHelper(Callback callback) {
		super(callback);
	}

	/**
	 * Callback of the wall's swipe helper. Subclasses give the movement flags of a holder and hear
	 * of each completed swipe; drawing, selection and clearing go through the shared
	 * {@link ItemTouchUIUtil} chosen for the running API level.
	 */
	public static abstract class Callback extends ItemTouchHelper.Callback {

		/**
		 * Elevation from Lollipop on, translation from Honeycomb on, else drawing on the canvas.
		 */
		private static final ItemTouchUIUtil UI_UTIL;

		static {
			if (Build.VERSION.SDK_INT >= 21) {
				UI_UTIL = new TouchUiHelper.ElevationUi();
			} else if (Build.VERSION.SDK_INT >= 11) {
				UI_UTIL = new TouchUiHelper.TranslationUi();
			} else {
				UI_UTIL = new TouchUiHelper.VisibilityUi();
			}
		}

		/**
		 * Movement flags of the holder, as built by {@link ItemTouchHelper.Callback#makeMovementFlags(int, int)}.
		 */
		public abstract int getMovementFlags(RecyclerView.ViewHolder viewHolder);

		/**
		 * The holder has been swiped out.
		 */
		public abstract void onSwiped(RecyclerView.ViewHolder viewHolder);

		/**
		 * While false the drag flags of {@link #getMovementFlags(RecyclerView.ViewHolder)} are dropped,
		 * so no item can be dragged.
		 */
		public boolean isItemViewDragEnabled() {
			return true;
		}

		@Override
		public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			int flags = getMovementFlags(viewHolder);
			if (!isItemViewDragEnabled()) {
				flags &= ~makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, 0xFF);
			}
			return flags;
		}

		/**
		 * Items are never reordered.
		 */
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			onSwiped(viewHolder);
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			if (viewHolder != null) {
				UI_UTIL.onSelected(viewHolder.itemView);
			}
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			UI_UTIL.clearView(viewHolder.itemView);
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			UI_UTIL.onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
		}

		@Override
		public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			UI_UTIL.onDrawOver(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
		}
	}
}
