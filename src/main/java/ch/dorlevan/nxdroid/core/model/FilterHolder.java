package ch.dorlevan.nxdroid.core.model;

public final class FilterHolder implements Filter {
	private static FilterHolder instance = null;
	
	/**
	 * Lazy creation is not synchronized; concurrent first calls may create separate instances.
	 */
	public static FilterHolder getInstance() {
		if (instance == null) {
			instance = new FilterHolder();
		}
		return instance;
	}
	
	@Override
	public boolean isAllowed(final int hashCode) {
		// Every check is forwarded to delegate. With no delegate set, nothing can be forced, so the
		// check fails instead of throwing.
		return delegate != null && delegate.isAllowed(hashCode);
	}
	
	private Filter delegate;
}
