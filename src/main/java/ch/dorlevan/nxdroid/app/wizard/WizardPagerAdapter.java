package ch.dorlevan.nxdroid.app.wizard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

/**
 * Pages come straight from WizardStep, so adding or reordering constants changes the pages with no
 * edit here.
 */
public final class WizardPagerAdapter extends PagerAdapter {

	private Context context;

	public WizardPagerAdapter(Context context) {
		super();
		this.context = context;
	}

	// Inflates the page for the given wizard step and attaches it to the container
	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// The position indexes the enum directly and must be 0 to 3. Any other value throws
		// ArrayIndexOutOfBoundsException.
		WizardStep step = WizardStep.values()[position];
		// Inflated with attachToRoot false and added by hand below, so the returned object is the
		// page view itself.
		ViewGroup accResourceSet = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.wizard_step, container, false);
		ImageView img = (ImageView) accResourceSet.findViewById(R.id.wizard_img);
		TextView textView = (TextView) accResourceSet.findViewById(R.id.wizard_text);
		textView.setText(step.textRes);
		img.setImageResource(step.iconRes);
		container.addView(accResourceSet);
		return accResourceSet;
	}

	// Detaches a page view from the container
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	// Number of wizard pages
	@Override
	public final int getCount() {
		return WizardStep.values().length;
	}

	/**
	 * The object returned for a page is its own view, so an identity check is enough.
	 */
	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// Page title of the given wizard step
	@Override
	public final CharSequence getPageTitle(int position) {
		WizardStep step = WizardStep.values()[position];
		return context.getString(step.stringRes);
	}
}
