package ch.dorlevan.nxdroid.app.wall.swipe;

/**
 * Listener interface to notify about swipe events.
 *
 */
public interface SwipeListener {
	
	/**
	 * Notifies the implementer that the {@link RecyclerView.ViewHolder} at the given <code>position</code> has just been swiped out.
	 * 
	 * @param position The position of the item in its <code>RecyclerView</code>.
	 */
	public void onSwiped(int position);
	
}
