/*
 * Callback that receives the link string of a tapped LinkSpan.
 */
package ch.dorlevan.nxdroid.app.wizard.links;

public interface LinkClickListener {

	public void onLinkClick(String link);
}
