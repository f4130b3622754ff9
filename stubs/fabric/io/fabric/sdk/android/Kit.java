// Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android, not served): a component that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

	/** Called once by Fabric.with with the application context. */
	protected abstract void onInitialize(Context context);
}
