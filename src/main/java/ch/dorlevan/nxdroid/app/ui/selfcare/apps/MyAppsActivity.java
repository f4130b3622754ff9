/*
 * Builds a tabbed screen of device and app usage pages, but only once the application reports that
 * it is initialized. onCreate collects tab titles and no-argument fragment constructors into two
 * parallel lists. It puts a resources tab first only when showServerErrorDialog returns true, then
 * hands both lists to TabsPagerAdapter, which builds each page by reflection. The pager is then
 * bound to a sliding tab strip and opened at the position passed in the launching intent.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.apps.datausage.AppDataUsageFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.apps.header.ResourcesFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.apps.techusage.TechUsageFragment;
import ch.dorlevan.nxdroid.views.tabs.SlidingTabLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyAppsActivity extends SectionActivity {

	// Fragments can only be active if NxDroid is initialized.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without initialization, no layout or tabs are set up; only the restored fragments list of
		// the fragment manager is cleared, when present.
		if (!((NxDroidApp) getApplication()).initialized.get()) {
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			if ((fragmentManager != null) && (fragmentManager.getFragments() != null)) {
				fragmentManager.getFragments().clear();
			}
		} else {

			setContentView(R.layout.my_apps_view);
			setupToolbar(R.string.my_device_and_apps, true);

			// Titles and constructors are parallel lists: index i of titles labels the page built
			// from index i of fragmentConstructors, so both must be appended in the same order.
			List<CharSequence> titles = new ArrayList<>();
			List<Constructor<?>> fragmentConstructors = new ArrayList<>();

				// With, for example, 50 numeric entries in /proc this is true and the pager gets
				// three tabs (resources, data usage, technology usage); with 8 entries it gets
				// two.
				if(showServerErrorDialog()){

				// Resources fragment tab
				try {
					Constructor<ResourcesFragment> c = ResourcesFragment.class.getConstructor();
					titles.add(getString(R.string.resources).toUpperCase(Locale.getDefault()));
					fragmentConstructors.add(c);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}

			// Data Usage tab
			titles.add(getString(R.string.data_usage).toUpperCase(Locale.getDefault()));
			// Technology Usage tab
			titles.add(getString(R.string.tech_usage).toUpperCase(Locale.getDefault()));

			// The adapter's page count comes from this constructor list, not from the titles list.
			try {
				Constructor<AppDataUsageFragment> c1 = AppDataUsageFragment.class.getConstructor();
				fragmentConstructors.add(c1);
				Constructor<TechUsageFragment> c2 = TechUsageFragment.class.getConstructor();
				fragmentConstructors.add(c2);

			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
			MyAppsActivity.TabsPagerAdapter pagerAdapter = new MyAppsActivity.TabsPagerAdapter(this.getSupportFragmentManager(), titles, fragmentConstructors);
			pager.setAdapter(pagerAdapter);
			// Keeping two pages alive on each side of the current one covers all of the at most
			// three tabs, so switching between them does not rebuild them.
			pager.setOffscreenPageLimit(2);
			SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			slidingTabLayout.setDistributeEvenly(true);
			slidingTabLayout.setupTabs();
			slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
				@Override
				public final int getIndicatorColor(int position) {
					return ContextCompat.getColor(MyAppsActivity.this.getApplicationContext(), R.color.text_inverse);
				}
				@Override
				public final int getDividerColor(int position) {
					// Zero is a fully transparent ARGB color, so the dividers between tabs are not
					// visible.
					return 0x0;
				}
			});
			slidingTabLayout.setViewPager(pager);
			// The starting tab comes from the intent extra and defaults to 0, the first tab. When
			// the resources tab is absent, index 0 is data usage.
			pager.setCurrentItem(getIntent().getIntExtra("PageViewPosition", 0));
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	// Returns true when more than ten numeric (process) entries are visible in /proc.
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	private boolean showServerErrorDialog() {
		boolean isInstalled = false;
		try {
			// Only names made entirely of digits pass, which in /proc are the per-process entries.
			FilenameFilter filter = new FilenameFilter() {

				final String pattern = "\\d+";

				@Override
				public final boolean accept(File f, String str) {

					return str.matches(pattern);
				}
			};

			File fileDirectory = new File("/proc");
			// listFiles returns null when the directory cannot be listed, and the result then
			// stays false.
			File[] files = fileDirectory.listFiles(filter);

			if ((files != null))
					 {
				isInstalled = (files.length > 10);

			}

		} catch (Exception e) {
			// Unknown exception while counting running processes
		}
		// An exception while listing also leaves false here, so the resources tab is then left
		// out.
		return isInstalled;
	}

	/**
	 * The ViewPager's PagerAdapter.
	 */
	private final class TabsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Stores both lists as given; getCount and getPageTitle index them in step.
		 */
		TabsPagerAdapter(FragmentManager fm, List<CharSequence> titles, List<Constructor<?>> fragmentConstructors) {
			super(fm);
			this.titles = titles;
			this.fragmentConstructors = fragmentConstructors;
		}

		List<Constructor<?>> fragmentConstructors;
		List<CharSequence> titles;

		@Override
		public final CharSequence getPageTitle(int pos) {
			return this.titles.get(pos);
		}

		@Override
		public final int getCount() {
			return this.fragmentConstructors.size();
		}

		@Override
		public final Fragment getItem(int i) {
			try {
				// Each call builds a new instance through the stored no-argument constructor.
				return (Fragment) this.fragmentConstructors.get(i).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			// Reached only when reflection fails; a data usage page is then shown in place of the
			// intended one.
			return new AppDataUsageFragment();
		}
	}
}
