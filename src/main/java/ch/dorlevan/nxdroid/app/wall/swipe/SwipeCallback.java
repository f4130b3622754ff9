package ch.dorlevan.nxdroid.app.wall.swipe;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ch.dorlevan.nxdroid.app.wall.WallFragment;
import ch.dorlevan.nxdroid.app.wall.cards.WallCard;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightViewHolder;

/**
 * A {@link SwipeDismissHelper.Callback} class that calls the corresponding {@link SwipeListener} events.
 * 
 *
 */
public final class SwipeCallback extends SwipeDismissHelper.Callback{

	/**
	 * Receives the position of every completed swipe. The constructor does not check for null, so
	 * a null listener fails only when the first swipe completes.
	 */
	private final SwipeListener listener;

	public SwipeCallback(SwipeListener listener) {
		this.listener = listener;
	}

	@Override
	public int getMovementFlags(RecyclerView.ViewHolder viewHolder) {
		// A HighlightViewHolder gets no movement flags at all, so it can neither be swiped nor dragged.
		// Every other holder gets the same combined flag value.
		if (viewHolder instanceof HighlightViewHolder) {
			// do not allow highlight swiping
			return 0;
		} else {
			// drag up/down, swipe start/end
			return 208947;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return Always returns <code>false</code>.
	 */
	@Override
	public boolean isLongPressDragEnabled() { 
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder) {
		// The value from getAdapterPosition() is passed to the listener unchanged.
		listener.onSwiped(viewHolder.getAdapterPosition());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <br><br>
	 * Returns <code>true</code> unless {@link WallFragment#scrolling} is set to <code>true</code>.
	 */
	@Override
	public boolean isItemViewSwipeEnabled() {
		// Swiping is refused while the shared WallFragment.scrolling flag is set, and allowed
		// again once it is cleared.
		return !WallFragment.scrolling.get();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return Always returns <code>false</code>.
	 */
	@Override
	public boolean isItemViewDragEnabled() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <br><br>
	 * <p>Only while swiping and if <code>Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB</code>:
	 * <ul>
	 *     <li>Fades out the view during the swipe.</li>
	 * </ul>
	 * @param c {@inheritDoc}
	 * @param recyclerView {@inheritDoc}
	 * @param viewHolder {@inheritDoc}
	 * @param dX {@inheritDoc}
	 * @param dY {@inheritDoc}
	 * @param actionState {@inheritDoc}
	 * @param isCurrentlyActive {@inheritDoc}
	 */
	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// The base drawing runs first; the alpha change below is applied on top of it.
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

		// action state 1: swiping
		if (actionState == android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_SWIPE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			float width = recyclerView.getWidth();
			// For example, a width of 1000 and dX of -250 give an alpha of 0.75. At |dX| equal to
			// the width the alpha is 0, and beyond that it goes below 0.
			float alpha = 1.0f - Math.abs(dX) / width;

			// Every swipeable holder must be a WallCard, or this cast throws.
			View view = ((WallCard) viewHolder).getView();
			view.setAlpha(alpha);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <br><br>
	 * Only if <code>actionState</code> is not idle:
	 * <ul>
	 *     <li>Calls the {@link SwipeHolder#onSelected()} method of <code>viewHolder</code>.</li>
	 * </ul>
	 * @throws ClassCastException In case <code>viewHolder</code> is not an instance of {@link SwipeHolder}.
	 */
	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		//This only makes sense if actionState != IDLE (0)
		if(actionState != 0){
			// This runs before super, so the holder is marked before the base handling of the new
			// state.
			SwipeHolder callbackHolder = (SwipeHolder) viewHolder;
			callbackHolder.onSelected();
		}

		super.onSelectedChanged(viewHolder, actionState);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <br><br>
	 * Calls the {@link SwipeHolder#onClear()} method of <code>viewHolder</code>.
	 * @throws ClassCastException In case <code>viewHolder</code> is not an instance of {@link SwipeHolder}.
	 */
	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// The base cleanup runs before the holder reverts its own changes.
		super.clearView(recyclerView, viewHolder);

		SwipeHolder callbackHolder = (SwipeHolder) viewHolder;
		callbackHolder.onClear();
	}

	
	/**
	 * For example, a base threshold of 0.5 becomes 0.025, so a very short swipe already counts.
	 */
	@Override
	public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
		//call method from super class to calculate, then apply a factor
		return 0.05f * super.getSwipeThreshold(viewHolder);
	}

	
	/**
	 * For example, a base velocity of 1000 becomes 100.
	 */
	@Override
	public float getSwipeEscapeVelocity(float defaultValue) {
		//call method from super class to calculate, then apply a factor
		return super.getSwipeEscapeVelocity(defaultValue) * 0.1f;
	}

}
