/*
 * Bound service that answers Messenger requests through RilRequester: message code 1 sends request
 * 1, code 2 sends request 0, and the returned int becomes the what of a reply sent to the caller's
 * replyTo.
 */
package ch.dorlevan.nxdroid.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import ch.dorlevan.nxdroid.core.util.ril.RilRequester;

public class NxRilService extends Service {

	private RilRequester rilRequester = null;

	/**
	 * Relies on rilRequester created in onCreate, which Android runs before onBind hands out the
	 * binder.
	 */
	final class IncomingHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			Message reply;
			int replyWhat;

			switch (msg.what) {

			case 1:
				replyWhat = rilRequester.sendRequest(1);
				break;

			case 2:
				replyWhat = rilRequester.sendRequest(0);
				break;

			default:
				super.handleMessage(msg);
				return;
			}

			// If the reply cannot be delivered, the request has already been sent anyway.
			try {
				reply = Message.obtain(null, replyWhat);
				msg.replyTo.send(reply);
			} catch (RemoteException e) {
				/* reply failures are ignored */
			}

		}
	}

	final Messenger messenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		Log.d("NxDroid", "NxService onCreate");

		rilRequester = new RilRequester();

	}

	@Override
	public void onDestroy() {

		Log.d("NxDroid", "NxService onDestroy");

	}
}
