/*
 * Shows live signal strength in dBm as a line chart hosted in a child LineChartFragment, with the
 * x axis running from 30 seconds ago up to now. onCreateView configures and adds the chart, and
 * when the chart calls onReady, cached samples are replayed into it. CacheObserver is registered
 * in onActivityCreated and removed in onDestroyView. It posts each published cache value to its
 * handler and feeds it, plus gap entries for skipped seconds, through addSample. addSample shares
 * the radioTech and plotStyle fields with the observer and starts a new line style whenever the
 * radio technology changes.
 */
package ch.dorlevan.nxdroid.app.ui.network.coverage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SignalHistory.Sample;
import ch.dorlevan.nxdroid.fragments.plots.axis.PlotDefaults;
import ch.dorlevan.nxdroid.fragments.plots.line.Configuration;
import ch.dorlevan.nxdroid.fragments.plots.line.LineChartFragment;
import ch.dorlevan.nxdroid.fragments.plots.line.LineChartFragment.ChartReadyListener;
import ch.dorlevan.nxdroid.fragments.plots.line.LineChartManager;
import ch.dorlevan.nxdroid.fragments.plots.line.LineSeriesConfig;
import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.CacheListener;

import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.List;

public final class CoverageFragment extends Fragment implements ChartReadyListener {
	
	private Context context;
	
	
	private LineChartFragment plotFragment;
	private LineChartManager plot;
	private View rootView;
	private CacheObserver cacheObserver;
	
	private Types.RadioAccessTechnology radioTech;
	private LineSeriesConfig plotStyle;
	
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();
		
		// The application context is kept for color and string lookups in onCreateView and
		// createStyle, which run after onCreate.
		context = activity.getApplicationContext();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.coverage_fragment, container, false);
		
		Configuration chartConfig = new Configuration();
		
		// Background
		chartConfig.animateXYEnabled = true;
		chartConfig.animateXDuration = 2000;
		chartConfig.backgroundColor = ContextCompat.getColor(context, R.color.page);
		
	    // text
		chartConfig.xTextColor = ContextCompat.getColor(context, R.color.text);
		chartConfig.leftTextColor = ContextCompat.getColor(context, R.color.text);
		chartConfig.legendTextColor = ContextCompat.getColor(context, R.color.text);
		chartConfig.highlightEnabled = false;
		
	    // scale + positioning
		chartConfig.scaleEnabled = true;
		chartConfig.dragEnabled = true;
		chartConfig.pinchZoom = true;
		chartConfig.touchEnabled = true;
		chartConfig.drawMarker = true;
		// The y range comes from settings rather than from the plotted data.
		chartConfig.maxValue = Settings.getMaxSignalStrengthValue();
		chartConfig.minValue = Settings.getMinSignalStrengthValue();
		
	    
	    // Background, Grids, Borders
		chartConfig.drawBorders = false;
		chartConfig.drawGridBackground = false;
		chartConfig.drawLeftGridLines = true;
				
	    
	    // x Achse
		chartConfig.drawXGridLines = false;
	    
	    // y Achse
		chartConfig.unitBeforeValue = true;
		chartConfig.unit = " dBm";
		chartConfig.formatterType = PlotDefaults.DEFAULT_FORMATTER;
		
	    // Labels
		chartConfig.drawXLabels = true;
		chartConfig.drawLeftLabels = true;
	    // turn off labels on values in the chart
		chartConfig.drawValues = false;
	    
	    // legend
		chartConfig.legendEnabled = false;
		
		chartConfig.legendPosition = Legend.LegendPosition.BELOW_CHART_LEFT;
	    
		chartConfig.description = "";
		
		chartConfig.noDataText = context.getString(R.string.no_data);
		
		chartConfig.title = null;
		
		chartConfig.xLabelSpacing = 1;
		
		chartConfig.xLabels = new ArrayList<String>();
		
    	// Produces 31 labels, "-30" through "-1" followed by the localized now string, so the
    	// rightmost position stands for the newest sample.
    	for(int i = 30; i > 0; i--) {
    		chartConfig.xLabels.add("-"+i);
    	}
    	chartConfig.xLabels.add(context.getString(R.string.now));
    	
    	// Passing this registers the fragment as the ChartReadyListener whose onReady later
    	// supplies the LineChartManager.
    	plotFragment = LineChartFragment.newInstance(chartConfig, this);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.container, plotFragment);
		ft.commit();
		
	
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // add cache listener
		NxDroid sharedInstance = NxDroid.sharedInstance();
		// The Handler is created here on the thread running lifecycle callbacks, so posted cache
		// updates run on that thread rather than on the publisher's.
		cacheObserver = new CacheObserver(new Handler());
		sharedInstance.addCacheListener(cacheObserver);
	}
	
	@Override
	public final void onDestroyView() {
	    super.onDestroyView();

		// remove cache listener
		NxDroid sharedInstance = NxDroid.sharedInstance();
		// Unregistering here pairs with the registration in onActivityCreated, so a destroyed view
		// no longer receives chart updates.
		sharedInstance.removeCacheListener(cacheObserver);
	}
	
	@Override
	public final synchronized void onReady(LineChartManager manager, LineChartFragment fm) {
		this.plot = manager;
		
		// plot from cache
		List<Sample> samples = ((NxDroidApp)getActivity().getApplicationContext()).cacheHelper.getSamples();
		
		Types.RadioAccessTechnology initialTech = Types.RadioAccessTechnology.None;
		createStyle(Types.RadioAccessTechnology.None);
		
		// add samples from database
		for (Sample s : samples) {
			// A null signal strength stays null here and is turned into a chart refresh by
			// addSample rather than a plotted value.
			addSample(s.radioTech, s.signalStrength != null?s.signalStrength.intValue():null);
		}
		
	}
		
		
    private void addSample(Types.RadioAccessTechnology currentRadioTech, Integer signalStrength) {
		// The style switch happens even while plot is null, so the tech and style are already
		// current for the first value once the chart is ready.
		if (radioTech != currentRadioTech) {
			// tech has changed. update style
			plotStyle = createStyle(currentRadioTech);
			radioTech = currentRadioTech;
		}
		synchronized (this) {
			// Until onReady assigns plot, incoming samples are dropped.
			if (plot != null) {
				// The placeholder technologies All and None, and missing strengths, never add a
				// point; they only refresh the chart.
				if (currentRadioTech == Types.RadioAccessTechnology.All || currentRadioTech == Types.RadioAccessTechnology.None || signalStrength == null) {
					plot.refresh();
				} else {
					plot.addValue(Float.valueOf(signalStrength.floatValue()), plotStyle);
				}
			}
		}
    }
    
    private LineSeriesConfig createStyle(Types.RadioAccessTechnology currentRadioTech) {
    	LineSeriesConfig styleSample = new LineSeriesConfig();
		styleSample.label = null;
		styleSample.drawCircles = false;
		styleSample.lineWidth = 3f;
		styleSample.drawFilled = false;
		styleSample.drawCubic = false;
		styleSample.cubicIntensity = 0.2f;
		
		// Technologies other than 3G, 2G and 4G leave color and fillColor at the LineSeriesConfig
		// defaults.
		if (currentRadioTech == Types.RadioAccessTechnology._3g) {
			styleSample.color = ContextCompat.getColor(context, R.color.color_3g);
			styleSample.fillColor = ContextCompat.getColor(context, R.color.accent_green);
		} else if (currentRadioTech == Types.RadioAccessTechnology._2g) {
			styleSample.color = ContextCompat.getColor(context, R.color.color_2g);
			styleSample.fillColor = ContextCompat.getColor(context, R.color.accent_red);
		} else if (currentRadioTech == Types.RadioAccessTechnology._4g) {
			styleSample.color = ContextCompat.getColor(context, R.color.color_4g);
			styleSample.fillColor = ContextCompat.getColor(context, R.color.accent_blue);
		}
    	return styleSample;
    }
    
    public final class CacheObserver extends CacheListener {
    	int count = 0;
    	private Handler h;
    	public CacheObserver(Handler h) {
    		this.h = h;
    		
    		// Constructing an observer resets the fragment's shared tech and style, so the first
    		// real sample after registration is compared against None.
    		radioTech = Types.RadioAccessTechnology.None;
    		plotStyle = createStyle(radioTech);
    	}
    	@Override
        public final void onCachePublished(final Cache mcache) {
            h.post(new Runnable() {
            	@Override
                public final void run() {
                	int maxMissed = 30;
                	long missed = mcache.getSecsDelta();
                	// Example: a delta of 5 seconds adds 4 All entries and then the real sample,
                	// five entries for five seconds. A delta of 100 is clamped to 30, giving 29
                	// plus 1. A delta of 0 or 1 adds only the real sample.
                	missed = missed > maxMissed ? maxMissed : missed;
                	// fill the seconds without a published value with gaps
                	for(long i=0; i<missed-1; i++) {
                		addSample(Types.RadioAccessTechnology.All, null);
                	}
                	addSample(mcache.getRat(), mcache.getSignalStrength());
                }
            });
        }
    }
    
}
