/*
 * Maintains a rolling window of the last 30 per-second samples of radio technology with signal
 * strength, CPU load and downlink throughput, fed by cache publications through
 * CacheSampleListener. Each publication pads the three lists with empty entries for seconds
 * skipped since the previous one, appends the current values, then drops the oldest entries so the
 * lists stay the same length, at most 30. Readers get copies made under the same lock the listener
 * takes.
 */
package ch.dorlevan.nxdroid.app;

import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.CacheListener;

import java.util.LinkedList;
import java.util.List;

public final class SignalHistory
{
	public static final class Sample
	{
		public final Types.RadioAccessTechnology radioTech;
		public final Float                       signalStrength;
		public Sample(Types.RadioAccessTechnology radioTech, Float signalStrength)
		{
			this.radioTech = radioTech;
			this.signalStrength = signalStrength;
		}
	}

	List<Sample> samples   = new LinkedList<Sample>();
	List<Integer> cpuLoads = new LinkedList<Integer>();
	List<Long> throughputs = new LinkedList<Long>();
	CacheSampleListener cacheListener;

	final class CacheSampleListener extends CacheListener
	{
		CacheSampleListener()
		{
		}

		@Override
		public final void onCachePublished(Cache cache)
		{
			// Locking the outer instance uses the same monitor as the synchronized getters, so a
			// copy never sees the lists halfway through an update.
			synchronized (SignalHistory.this)
			{
				int size = 30;            // the number of samples to keep
				long secsDelta = cache.getSecsDelta();
				// Example: secsDelta 4 adds three padding entries plus the current one, four
				// entries in all, one per second; the cap at 30 stops a long gap from adding more
				// than the window holds.
				if (secsDelta > size)
					secsDelta = size;
				for (long i = 0L; i < secsDelta - 1; i++)
				{
					// A padding sample uses All with a null strength to mark a second with no
					// measurement; CPU load and throughput get null for the same second.
					samples.add(new Sample(Types.RadioAccessTechnology.All, null));
					cpuLoads.add(null);
					throughputs.add(null);
				}
				Integer signalStrength = cache.getSignalStrength();
				samples.add(new Sample(cache.getRat(), (signalStrength == null) ? null : signalStrength.floatValue()));
				// A missing current value is stored as 0, unlike the null used for padded seconds.
				if (cache.getCpuLoad() != null)
				    cpuLoads.add(cache.getCpuLoad());
			    else
			        cpuLoads.add(0);
				if (cache.getTotalThroughputDown() != null)
				    throughputs.add(cache.getTotalThroughputDown());
			    else
			        throughputs.add(Long.valueOf(0));
				// Every call grows all three lists by the same count, so checking one list's size
				// is enough to trim all three; index 0 is the oldest entry.
				while(throughputs.size() > size)
				{
					samples.remove(0);
					cpuLoads.remove(0);
					throughputs.remove(0);
				}
			}
		}
	}

	public final synchronized List<Sample> getSamples()
	{
		// Returns a copy so callers can iterate without holding the lock.
		return new LinkedList<Sample>(samples);
	}

	public final synchronized List<Integer> getCpuLoads()
	{
		return new LinkedList<Integer>(cpuLoads);
	}
}
