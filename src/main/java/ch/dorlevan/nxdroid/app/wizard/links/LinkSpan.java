/*
 * Clickable text span that passes its stored link string to the given listener on every tap.
 */
package ch.dorlevan.nxdroid.app.wizard.links;

import android.text.style.ClickableSpan;
import android.view.View;

public final class LinkSpan extends ClickableSpan {

	private String url;
	private LinkClickListener listener;

	public LinkSpan(String u, LinkClickListener listener) {
		super();
		url = u;
		this.listener = listener;
	}

	@Override
	public final void onClick(View w) {
		listener.onLinkClick(url);
	}
}
