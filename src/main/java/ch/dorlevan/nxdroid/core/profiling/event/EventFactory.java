/*
 * Builds profiling events from a type code, then attaches an optional tag and key/value arguments.
 * Each public method calls createEvent with a fixed type code and casts the result. Counter and
 * instant events get no tag, and complete events get no arguments.
 */
package ch.dorlevan.nxdroid.core.profiling.event;

/**
 * Factory for profiling event creation
 */
public final class EventFactory{
	protected static final class EventType{
		/**
		 * Type codes run from 1 to 8 and only need to be distinct for the switch in createEvent.
		 */
		public static final int ASYNC_END = 1;
		public static final int END = ASYNC_END + 1;
		public static final int COMPLETE = END + 1;
		public static final int COUNTER = COMPLETE + 1;
		public static final int INSTANT = COUNTER + 1;
		public static final int ASYNC_BEGIN = INSTANT + 1;
		public static final int BEGIN = ASYNC_BEGIN + 1;
		public static final int SAMPLE = BEGIN + 1;

		protected EventType() { }
	}

	public static ValueEvent asyncEvent(final boolean begin, final String name, final int value, final String tag, final Object[] args) {
		return begin ?(ValueEvent)createEvent(EventType.ASYNC_BEGIN, name, tag, args, value) :(ValueEvent)createEvent(EventType.ASYNC_END, name, tag, args, value);
	}

	public static CompleteEvent completeEvent(final String name, final String tag) {
		return (CompleteEvent)createEvent(EventType.COMPLETE, name, tag, null, 0);
	}

	public static CounterEvent counterEvent(final String name, final Object[] args) {
		return (CounterEvent)createEvent(EventType.COUNTER, name, null, args, 0);
	}

	private static ProfilingEvent createEvent(final int eventType, final String name, final String tag, final Object[] args, final int value) {
		ProfilingEvent event = null;
		switch(eventType) {
			case EventType.ASYNC_BEGIN:
				event = new AsyncBeginEvent(name, value);
				break;
			case EventType.ASYNC_END:
				event = new AsyncEndEvent(name, value);
				break;
			case EventType.BEGIN:
				event = new BeginEvent(name);
				break;
			case EventType.COMPLETE:
				event = new CompleteEvent(name);
				break;
			case EventType.COUNTER:
				event = new CounterEvent(name);
				break;
			case EventType.END:
				event = new EndEvent(name);
				break;
			case EventType.INSTANT:
				event = new InstantEvent(name);
				break;
			case EventType.SAMPLE:
				event = new SampleEvent(name);
				break;
			// An unknown type code leaves event null, and null is returned.
			default:
		}

		if (event != null){
			// A null or empty tag is skipped, so the event then has no tags.
			if((tag != null) && !tag.isEmpty())
				event.addTag(tag);

			// Arguments are given as alternating key/value pairs
			if((args != null) && (args.length > 0)){
				// An odd-length array is ignored entirely: {"level", 0} gives args level=0, while
				// {"level"} adds nothing. Keys are taken with toString.
				if(args.length % 2 == 0) {
					for (int index = 0; index < args.length; index += 2) {
						final String key = args[index].toString();
						final Object obj = args[index + 1];
						event.args.put(key, obj);
					}
				}
			}
		}

		return event;
	}

	public static InstantEvent instantEvent(final String name, final Object[] args) {
		return (InstantEvent)createEvent(EventType.INSTANT, name, null, args, 0);
	}
}
