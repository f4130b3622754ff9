// Stand-in for the Fabric SDK's Fabric entry point (io.fabric.sdk.android, not served): records the kits it is given and starts each once, without any network.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

	private static Fabric singleton;

	private final Context context;
	private final List<Kit> kits;

	private Fabric(Context context, List<Kit> kits) {
		this.context = context;
		this.kits = Collections.unmodifiableList(kits);
	}

	/** The first call starts the given kits; later calls keep the first instance and its kits. */
	public static Fabric with(Context context, Kit... kits) {
		synchronized (Fabric.class) {
			if (singleton != null) {
				return singleton;
			}
			Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			List<Kit> recorded = new ArrayList<>();
			if (kits != null) {
				for (Kit kit : kits) {
					if (kit != null) {
						recorded.add(kit);
					}
				}
			}
			singleton = new Fabric(appContext, recorded);
		}
		for (Kit kit : singleton.kits) {
			kit.onInitialize(singleton.context);
		}
		return singleton;
	}
}
