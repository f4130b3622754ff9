/*
 * Shows the first-run wizard: a swipeable pager with a circle indicator, a terms text with
 * clickable links, and a button that records acceptance and moves on. Pressing the button stores
 * "eula_accepted" through the AppSettings preferences, turns on background monitoring, sets the
 * persistent notification to data plan usage, then starts SplashActivity and closes the wizard.
 * Each page change is reported to EventTracker with a readable page name. Links in the terms text
 * are rewritten as LinkSpan objects that call back onLinkClick, which opens the legal text for
 * "#legal" and only logs an event for "#policy".
 */
package ch.dorlevan.nxdroid.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wizard.CirclePageIndicator;
import ch.dorlevan.nxdroid.app.wizard.LegalActivity;
import ch.dorlevan.nxdroid.app.wizard.WizardPagerAdapter;
import ch.dorlevan.nxdroid.app.wizard.links.LinkClickListener;
import ch.dorlevan.nxdroid.app.wizard.links.LinkSpan;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;

public class Wizard extends Activity implements LinkClickListener
{
	/**
	 * Holds this activity as a Context; assigned in onCreate.
	 */
	private Context activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		
		activity = this;

		Button wizardButton = (Button)findViewById(R.id.wizard_button);
		wizardButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public final void onClick(View v)
			{
				AppSettings appSettings = AppSettings.getInstance(Wizard.this);
				if (appSettings.prefs != null)
				{
					SharedPreferences.Editor editor = appSettings.prefs.edit();
					editor.putBoolean("eula_accepted", true);
					editor.commit();
				}
				Settings.setBackgroundMonitoring(true, getApplicationContext());
				// Default newly installed devices to show the data plan notification.
				Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, getApplicationContext());

                Wizard.this.finish();
				Intent mainActivity = new Intent(Wizard.this, SplashActivity.class);
				// SINGLE_TOP reuses an existing SplashActivity instance when it is already at the
				// top of the task instead of creating another.
				mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Wizard.this.startActivity(mainActivity);
				Wizard.this.finish();
			}});
		
		ViewPager pager = (ViewPager)findViewById(R.id.wizard_pager);
		pager.setAdapter(new WizardPagerAdapter(this));
		pager.addOnPageChangeListener(new PageChangeListener());

		CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		// The indicator follows the pager's current page, so it must be bound after the adapter is
		// set.
		titleIndicator.setViewPager(pager);
		
		TextView terms = (TextView)findViewById(R.id.terms_and_conditions);
		final String text = terms.getText().toString();
		// Resource references in the text are resolved first, so the URL spans are collected from
		// the resolved text.
		CharSequence parsed = ResourceUtils.resolveResourceRefs(terms.getContext(), text);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(parsed);
		// Each URLSpan is replaced by a LinkSpan over the same range, so clicks go to onLinkClick
		// on this activity instead of opening the URL directly.
		for (URLSpan span : strBuilder.getSpans(0, strBuilder.length(), URLSpan.class)) {
			final int start = strBuilder.getSpanStart(span);
			final int end = strBuilder.getSpanEnd(span);
			final LinkSpan newSpan = new LinkSpan(span.getURL(), this);
			strBuilder.removeSpan(span);
			// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link out of the span.
			strBuilder.setSpan(newSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);			
		}
		terms.setText(strBuilder);
		terms.setLinksClickable(true);
		// Without LinkMovementMethod the spans receive no touch clicks.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		terms.setFocusable(false);
	}

	private final class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public final void onPageScrollStateChanged(int state)
		{   
		}

		@Override
		public final void onPageSelected(int position)
		{			
			// Positions above 3 keep the empty name, so the event is still sent with an empty
			// label.
			String page = "";
			switch (position)
			{
			case 0:
				page = "Data plan";
				break;
			case 1:
				page = "Speed test";
				break;
			case 2:
				page = "Coverage and Feedback";
				break;
			case 3:
				page = "Helpful card notifications";
				break;
			}
			EventTracker.sendEvent("Wizard", "Page selected", page);
		}
	}

	@Override
	public final void onLinkClick(String link) {
		// Only anchors beginning with "#" are handled; any other link, including http ones, does
		// nothing here.
		if (!link.startsWith("http") && link.startsWith("#")) {
			if (link.equals("#legal")) {
				Intent browserIntent = new Intent(this, LegalActivity.class);
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Passes the raw resource id of the EULA under the bundle_extras key for
				// LegalActivity to display.
				browserIntent.putExtra("ch.dorlevan.nxdroid.app.bundle_extras", R.raw.eula);
				startActivity(browserIntent);
				
				EventTracker.sendEvent("License Agreement", "Open", "License Agreement");			
			}
			else if (link.equals("#policy")) {
				EventTracker.sendEvent("Policy", "Open", "Policy");
			}
		}
		
	}
}
