package ch.dorlevan.nxdroid.app.wall.swipe;

/**
 * Notifies the implementer when a {@link RecyclerView.ViewHolder} is selected/cleared due to a swipe action.
 *
 */
public interface SwipeHolder {
	
	/**
	 * Called by {@link SwipeCallback#onSelectedChanged(RecyclerView.ViewHolder, int)}.
	 * 
	 * <br><br>
	 * The implementation should notify the {@link RecyclerView.ViewHolder} by some mean (eg. highlighting swipe actions) that it will be swiped and actions related with it
	 * will be performed.
	 */
	public void onSelected();
	
	/**
	 * Called by {@link SwipeCallback#clearView(RecyclerView, RecyclerView.ViewHolder)}.
	 * 
	 * <br><br>
	 * The implementation should try to revert the changes introduced with {@link SwipeHolder#onSelected()}.
	 */
	public void onClear();

}
