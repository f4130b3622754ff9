/*
 * Hosts the "my network" section as a swipeable pager. onCreate inflates the layout, attaches a
 * NetworkPagerAdapter to the ViewPager and binds the SlidingTabLayout to that pager. The adapter
 * supplies a coverage page at position 0 and a technology usage page at position 1, and the second
 * page appears only when the settings do not hide it. If the application reports itself
 * uninitialized, no layout is set and the pager fields stay null.
 */
package ch.dorlevan.nxdroid.app.ui.network;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.network.coverage.CoverageFragment;
import ch.dorlevan.nxdroid.app.ui.network.usage.TechUsageFragment;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.views.tabs.SlidingTabLayout;

import java.util.Locale;

public class NetworkActivity extends SectionActivity {
	
	private NetworkPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// App not initialized: drop any restored fragments instead of building the view
		if (!((NxDroidApp)getApplication()).initialized.get()) {
			FragmentManager fragManager = getSupportFragmentManager();
			if(fragManager != null && fragManager.getFragments() != null)
				fragManager.getFragments().clear();
		}
		else {
	        setContentView(R.layout.network_view);
	        setupToolbar(R.string.my_network, true);
	        
	        viewPager = (ViewPager) findViewById(R.id.viewpager);
	        pagerAdapter = new NetworkPagerAdapter(getSupportFragmentManager());
	        viewPager.setAdapter(pagerAdapter);
	        // With at most two pages, a limit of two keeps every created page alive off screen
	        // instead of tearing its view down when the user swipes away.
	        viewPager.setOffscreenPageLimit(2);
	        
	        
	        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
	        tabLayout.setDistributeEvenly(true);
			tabLayout.setupTabs();
	        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
				@Override
				public final int getIndicatorColor(int position) {
					return ContextCompat.getColor(NetworkActivity.this.getApplicationContext(), R.color.text_inverse);
				}
				@Override
				public final int getDividerColor(int position) {
					// Zero is the fully transparent ARGB color, so no dividers are visible between
					// tabs.
					return 0;
				}
			});
	        tabLayout.setViewPager(viewPager);
	        
		}
	}
	
	private final class NetworkPagerAdapter extends FragmentPagerAdapter {

		public NetworkPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// page count
		@Override
		public final int getCount() {
			// Returning 1 means getItem and getPageTitle are only asked for position 0, which
			// drops the technology usage tab.
			return Settings.getHideTechnologyTabOnMyNetwork() ? 1 : 2;
		}

		// page title
		@Override
		public final CharSequence getPageTitle(int position) {
			if (position == 0) return getString(R.string.coverage).toUpperCase(Locale.getDefault());
			else if (position == 1) return getString(R.string.techusage).toUpperCase(Locale.getDefault());
			return null;
		}

		// page fragment
		@Override
		public final Fragment getItem(int position) {
			if ( position == 0 )
				return new CoverageFragment();
				
			// Any position other than 0 yields the technology usage page, and getCount keeps
			// positions to 0 or 1.
			return new TechUsageFragment();
				
		}

	};

}
