/*
 * Shows one map marker for each speed-test cycle that has a recorded location, with a popup
 * summing up that cycle's task results. The constructor sets the map options, and onCreateView
 * asks for the map asynchronously, which later arrives in onMapReady. Each onResume starts a
 * LoadingFragment with a MapDataLoader. Its load() turns the reports passed to newInstance into
 * one Metrics object per located cycle and stores them in markers. onResult then turns averages
 * out of those sums and draws the markers, but only if googleMap is already set; onMapReady itself
 * draws no markers.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ResultsMapFragment extends SupportMapFragment implements OnMapReadyCallback{
	private ViewGroup container;
	private SurfaceView surfaceView;
	private GoogleMap googleMap;
	private DateFormat dateFormat;
	
	/**
	 * Built fresh by MapDataLoader.load and read by onResult. It stays null when reports is null,
	 * and then onResult draws nothing.
	 */
	List<SpeedtestResults.Metrics> markers;
    /**
     * Set only through newInstance, which keeps the caller's list by reference rather than copying
     * it.
     */
    List<CycleReport> reports = null;
    
    /**
     * Turns off the compass, tilt and rotation gestures, and stores the options in the arguments
     * under "MapOptions". The short date-time format in the default locale is used later for
     * marker titles.
     */
    public ResultsMapFragment() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.compassEnabled(false);
        options.tiltGesturesEnabled(false);
        options.rotateGesturesEnabled(false);

        Bundle arguments = new Bundle();
        arguments.putParcelable("MapOptions", options);

        super.setArguments(arguments);
        
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    	// The map arrives later through onMapReady. The container is kept so onResume can show the
    	// loading fragment inside it.
    	getMapAsync(this);
    	View view = super.onCreateView(inflater, container, bundle);
    	this.container = container;
    	return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    	if(surfaceView != null){
    		surfaceView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    	}	
    }

    public static ResultsMapFragment newInstance(List<CycleReport> speedtestReports) {
        ResultsMapFragment fragment = new ResultsMapFragment();
        fragment.reports = speedtestReports;
        return fragment;
    }    
    
    @Override
    public void onResume() {
        super.onResume();

    	// A new loading fragment, and so a full reload of markers, is started on every resume.
    	LoadingFragment.newInstance(getActivity().getSupportFragmentManager(), container, new MapDataLoader()).startLoading();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
    	this.googleMap = googleMap;
        
        if (this.googleMap != null) {
        	this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Removes any markers left from earlier loads before the info window adapter is
            // installed.
            this.googleMap.clear();
                     
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				
				@Override
				public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
					return null;
				}
				
				@Override
				public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
					// Builds the popup from the map_info_window layout, using the marker title
					// (the cycle time) and the snippet (the per-task summary).
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View v = inflater.inflate(R.layout.map_info_window, null);
					
					TextView title = (TextView) v.findViewById(R.id.Title);
					title.setText(marker.getTitle());
					TextView subtitle = (TextView) v.findViewById(R.id.Snippet);
					subtitle.setText(marker.getSnippet());
					
					return v;
				}
			});
            this.googleMap.setMyLocationEnabled(true);
        }
    }

    public final class MapDataLoader implements LoadingFragment.TaskCallback {

    	@Override
    	public String getMessage(){
    		return getString(R.string.retrieving_data);
    	}

    	@Override
    	public Boolean load() {
    		// A null report list still counts as a successful load; markers stays null, so
    		// onResult adds nothing.
    		if (ResultsMapFragment.this.reports == null)
    			return true;
    		
    		markers = new ArrayList<SpeedtestResults.Metrics>();
    		
    		for(CycleReport report : reports){
    			Double dLatitude = report.getLocation().getLatitude();
    			Double dLongitude = report.getLocation().getLongitude();
    			// A cycle missing either coordinate gets no Metrics entry and so no marker.
    			if (dLatitude == null || dLongitude == null)
    				continue;

    			SpeedtestResults.Metrics m = new SpeedtestResults.Metrics();
    			// Stores degrees as integer millionths, for example 46.519712 becomes 46519712.
    			// The cast truncates toward zero, and onResult divides by 1E6 to get degrees back.
    			m.latitudeE6 = (int)(1E6 * dLatitude);
    			m.longitudeE6 = (int)(1E6 * dLongitude);
    			// The cycle timestamp is kept in totalBytes; onResult passes it to new Date, so it
    			// is read as epoch milliseconds.
    			m.totalBytes = report.getTimestamp();

    			List<TaskReport> tasks = report.getTaskReportList();
    			int taskCount = tasks.size();

    			// taskType is set only for a single-task cycle. Otherwise it stays null, and
    			// onResult falls back to the all_tasks_failed text unless a summary snippet
    			// replaces it.
    			if(taskCount == 1)      //Si solo hay una tarea en el ciclo
    				m.taskType = tasks.get(0).getType();


    			// Walks the tasks from last to first. Every update is a sum or a count, so the
    			// order does not change the result.
    			for(int taskIndex = taskCount - 1; taskIndex >= 0; taskIndex--){
    				TaskReport task = tasks.get(taskIndex);
    				// A NullPointerException, for example from switching on a null type, is
    				// logged. That task's totalExecuted and totalFailed updates are then skipped,
    				// while any increments already made for it remain.
    				try{
    					switch(task.getType()){
    					case Http:
    					case HttpStreams:
    						Integer httpAvg = task.getAverage();
    						// Only positive averages feed the sums and counts, but httpTaskCount
    						// still counts a task with a null or zero average. Any direction other
    						// than Upload is counted as download.
    						if(httpAvg != null && httpAvg.intValue() > 0){
    							if(task.getNetDirection() == Types.NetDirection.Upload){
    								m.httpUploadSum += httpAvg.intValue();
    								m.httpUploadCount++;
    							}else{
    								m.httpDownloadSum += httpAvg.intValue();
    								m.httpDownloadCount++;
    							}               
    						}

    						m.httpTaskCount++; //http tasks executed

    						break;
    					case Ftp:
    						Integer ftpAvg = task.getAverage();
    						if(ftpAvg != null && ftpAvg.intValue() > 0){
    							if(task.getNetDirection() == Types.NetDirection.Upload){
    								m.ftpUploadSum += ftpAvg.intValue();
    								m.ftpUploadCount++;
    							}else{
    								m.ftpDownloadSum += ftpAvg.intValue();
    								m.ftpDownloadCount++;
    							}
    						}
    						m.ftpTaskCount++; //ftp tasks executed
    						break;

    					case Udp:
    						Integer udpAvg = task.getAverage();
    						if(udpAvg != null && udpAvg.intValue() > 0){
    							m.udpAverageSum += udpAvg.intValue();
    							m.udpAverageCount++;
    						}
    						// UDP repetitions are added whether or not an average was available.
    						m.udpExecuted += task.getExecutedRepetitions();
    						m.udpFailed += task.getFailedRepetitions();
    						break;

    					case Ping:
    						Integer pingAvg = task.getAverage();
    						if(pingAvg != null && pingAvg.intValue() > 0){
    							m.pingAverageSum += pingAvg.intValue();
    							m.pingAverageCount++;
    						}
    						m.pingExecuted += task.getExecutedRepetitions();
    						m.pingFailed += task.getFailedRepetitions();
    						break;

    					case Browsing:
    						Integer webTime = task.getTransferDuration();
    						if(webTime != null && webTime.intValue() > 0){
    							m.browsingDurationSum += webTime.intValue();
    							m.browsingDurationCount++;
    						}

    						m.browsingTaskCount++; //web tasks executed
    						break;

    					case VideoStreaming:
    						Integer videoTime = task.getAverage();
    						// Unlike the throughput tasks, a zero average is accepted here. The
    						// sum takes every non-negative average, while the later divisor counts
    						// only tasks with at least one successful repetition.
    						if(videoTime != null && videoTime.intValue() >= 0){
    							m.videoAverageSum += videoTime.intValue();
    							if(task.getSuccessfulRepetitions() > 0)
    								m.videoSuccessCount++;
    						}    
    						m.videoTaskCount++; //video streaming tasks executed
    						break;

    					case SmsA:
    						Integer smsTime = task.getAverage();
    						if(smsTime != null && smsTime.intValue() >= 0){
    							m.smsAverageSum += smsTime.intValue();
    							if(task.getSuccessfulRepetitions() > 0)
    								m.smsSuccessCount++;
    						}
    						m.smsTaskCount++; //sms tasks executed
    						break;
    					case MtcCall:
    					case MocCall:
    						// Null failure counts are skipped; executed repetitions are always
    						// added.
    						if(task.getFailedAccessibility()!= null){
    							m.callsFailedAccess += task.getFailedAccessibility().intValue();
    						}
    						if(task.getFailedRetainability() != null){
    							m.callsFailedRetain += task.getFailedRetainability().intValue();
    						}
    						m.callsExecuted += task.getExecutedRepetitions();
    						break;
    					default:
    						break;
    					}

    					// Runs for every task that got through the switch, including types handled
    					// by default.
    					m.totalExecuted += task.getExecutedRepetitions();
    					m.totalFailed += task.getFailedRepetitions();
    				} catch (NullPointerException e) {
    					Log.e("NxDroid", e.toString());
    				}
    			}

    			// Added even when no task produced an average, so every located cycle gets a
    			// marker.
    			markers.add(m);
    		}
    		
    		return true;
    	}

    	@Override
		public void onResult(Boolean result) {
			// If load finishes before onMapReady has set googleMap, this returns without drawing.
			if(googleMap!= null && markers != null){
				googleMap.clear();
				if (markers.size() > 0){
					// Centres the camera at zoom 15 on the first located cycle in report order.
					SpeedtestResults.Metrics firstMarker = markers.get(0);
					LatLng location = new LatLng(firstMarker.latitudeE6 / 1E6, firstMarker.longitudeE6 / 1E6);
					googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 15f));
				}
				
				for(SpeedtestResults.Metrics metrics : markers){
					MarkerOptions marker = new MarkerOptions();
					
					marker.position(new LatLng(metrics.latitudeE6 / 1E6, metrics.longitudeE6 / 1E6));

					marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.map_event));

					marker.title(dateFormat.format(new Date(metrics.totalBytes)));
					
					String taskTitle = null;
	        		// Ping and Udp both use ping_subtitle followed by their failed-repetition
	        		// count.
	        		if(metrics.taskType != null){
	        			switch(metrics.taskType) {
						case Http:
						case HttpStreams:
							taskTitle = getString(R.string.http_subtitle);
							break;
						case Ftp:
							taskTitle = getString(R.string.ftp_subtitle);
							break;
						case Ping:
							taskTitle = getString(R.string.ping_subtitle) + metrics.pingFailed;
							break;
						case Browsing:
							taskTitle = getString(R.string.webbrowsing_subtitle);
							break;
						case VideoStreaming:
							taskTitle = getString(R.string.video_streaming_subtitle);
							break;
						case SmsA:
							taskTitle = getString(R.string.sms_subtitle);
							break;
						case Udp:
							taskTitle = getString(R.string.ping_subtitle) + metrics.udpFailed;
							break;
						case MtcCall:
	        			case MocCall:
	        				taskTitle = getString(R.string.call_subtitle);
	        				break;	
						}
	        		} else	        		
	        			taskTitle = getString(R.string.all_tasks_failed);
	        		

	        		// Turns each sum into an average in place, for example FTP downloads of 8000
	        		// and 4000 give 12000 / 2 = 6000. A second pass over the same Metrics objects
	        		// would divide again.
	        		if(metrics.ftpUploadCount > 0){
	        			metrics.ftpUploadSum /= metrics.ftpUploadCount;
	        		}

	        		if(metrics.ftpDownloadCount > 0){
	        			metrics.ftpDownloadSum /= metrics.ftpDownloadCount;
	        		}

	        		if(metrics.httpUploadCount > 0){
	        			metrics.httpUploadSum /= metrics.httpUploadCount;
	        		}

	        		if(metrics.httpDownloadCount > 0){
	        			metrics.httpDownloadSum /= metrics.httpDownloadCount;
	        		}

	        		if(metrics.pingAverageCount > 0){
	        			metrics.pingAverageSum /= metrics.pingAverageCount;
	        		}

	        		if(metrics.browsingDurationCount > 0){
	        			metrics.browsingDurationSum /= metrics.browsingDurationCount;
	        		}

	        		if(metrics.videoSuccessCount > 0){
	        			metrics.videoAverageSum /= metrics.videoSuccessCount;
	        		}

	        		if(metrics.smsSuccessCount > 0){
	        			metrics.smsAverageSum /= metrics.smsSuccessCount;
	        		}

	        		if(metrics.udpAverageCount > 0){
	        			metrics.udpAverageSum /= metrics.udpAverageCount;
	        		}

	        		// Sections are separated by newlines only when something has already been
	        		// written. If anything is written, the snippet replaces the task subtitle.
	        		StringBuilder snippet = new StringBuilder();
	        		// An FTP line appears only if some FTP average was positive, and its values
	        		// are divided by 1000 for display.
	        		if(metrics.ftpTaskCount > 0){ //ha realizado tareas ftp
	        			if(metrics.ftpDownloadCount > 0 || metrics.ftpUploadCount > 0){
	        				snippet.append(String.format(getString(R.string.ftp_avg), metrics.ftpDownloadSum/1000, metrics.ftpUploadSum/1000));
	        			}
	        		}

	        		if(metrics.httpTaskCount > 0){ //ha realizado tareas http
	        			// The separator is added before checking whether an HTTP average line
	        			// follows.
	        			if(snippet.length() > 0)
	        				snippet.append("\n");

	        			if(metrics.httpDownloadCount > 0||metrics.httpUploadCount > 0){
	        				snippet.append(String.format(getString(R.string.http_avg), metrics.httpDownloadSum/1000, metrics.httpUploadSum/1000));
	        			}
	        		}

	        		// This section depends on executed ping repetitions, not on a task count, and
	        		// always prints the failed count.
	        		if(metrics.pingExecuted > 0){//ha realizado tareas ping
	        			if(snippet.length() > 0)
	        				snippet.append("\n");

	        			snippet.append(String.format(getString(R.string.ping_avg), metrics.pingAverageSum, metrics.pingFailed));
	        		}

	        		if(metrics.browsingTaskCount > 0){ //ha realizado tareas web
	        			if(snippet.length() > 0)
	        				snippet.append("\n");
	        			// Browsing time is divided by 1000 as a float, so 2500 gives 2.5.
	        			if(metrics.browsingDurationCount > 0)
	        				snippet.append(String.format(getString(R.string.webbrowsing_avg), ((float)metrics.browsingDurationSum/1000)));
	        		}

	        		if(metrics.callsExecuted > 0){//ha realizado llamadas
	        			if(snippet.length() > 0)
	        				snippet.append("\n");

	        			// Writes two lines, failed-access calls over executed calls and
	        			// failed-retain calls over executed calls, for example 1/4 and 0/4.
	        			snippet.append(getString(R.string.failed_calls_access)).append(metrics.callsFailedAccess).append("/").append(metrics.callsExecuted).append("\n")
	        			.append(getString(R.string.failed_calls_retainable)).append(metrics.callsFailedRetain).append("/").append(metrics.callsExecuted);
	        		}
	        		if(metrics.videoTaskCount > 0){ //ha realizado tareas de video streaming
	        			if(snippet.length() > 0)
	        				snippet.append("\n");
	        			// Prints only when some video task succeeded, using the per-success
	        			// average divided by 1000.
	        			if(metrics.videoSuccessCount > 0)
	        				snippet.append(String.format(getString(R.string.video_streaming_avg), ((double)metrics.videoAverageSum/1000)));
	        		}

	        		if(metrics.smsTaskCount > 0){ //ha realizado tareas sms
	        			if(snippet.length() > 0)
	        				snippet.append("\n");
	        			if(metrics.smsSuccessCount > 0)
	        				snippet.append(String.format(getString(R.string.sms_avg), metrics.smsAverageSum));
	        		}

	        		// UDP results reuse the ping_avg format with the UDP average and failed count.
	        		if(metrics.udpExecuted > 0){ //ha realizado tareas udp
	        			if(snippet.length() > 0)
	        				snippet.append("\n");

	        			snippet.append(String.format(getString(R.string.ping_avg), metrics.udpAverageSum, metrics.udpFailed));
	        		}

	        		// With no summary lines, the type-based subtitle or the all_tasks_failed text
	        		// is used instead.
	        		if(snippet.length() > 0)
	        			taskTitle = snippet.toString();
	        		marker.snippet(taskTitle);
					
					googleMap.addMarker(marker);	
				}
			}
			
		}
    }

}
