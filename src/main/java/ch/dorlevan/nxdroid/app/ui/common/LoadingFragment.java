package ch.dorlevan.nxdroid.app.ui.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

/**
 * Shows a loading view in a container while callback.load runs in the background, then removes
 * itself.
 */
public final class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater layoutInflater,	ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, container, savedInstanceState);

		// view
		rootView = layoutInflater.inflate(R.layout.loading_fragment,
                container, false);

		// This must run after rootView is set, because onPreExecute writes the message into it.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.RUNNING) {
			// A task that finished while the view was gone cannot run again; a fresh one loads
			// into the new view and then removes the fragment.
			if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				loadTask = new LoadTask();
			}
            loadTask.execute();
        }

		// destroyed, reloadPending and loadTask are shared between startLoading and onPostExecute,
		// and all of them are guarded by this.
		synchronized (this) {
			destroyed = false;
		}

        return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		synchronized (this) {
			destroyed = true;
		}
	}
	
	private final class LoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread. getMessage and onResult run on it.
			return callback.load();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			callback.onResult(success);
			
			// If the view was destroyed meanwhile, there is neither a reload nor a removal. The
			// result has still been delivered above.
			synchronized (LoadingFragment.this) {
				if (!destroyed) {
					// startLoading calls made during a run are served by one fresh task while the
					// fragment stays shown. Several calls collapse into one rerun.
					if (reloadPending) {
						reloadPending = false;
						loadTask = new LoadTask().execute();
					} else {
						// remove fragment from content
						fragmentManager.beginTransaction().remove(LoadingFragment.this).commitAllowingStateLoss();
						loadTask = null;
					}
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... args) {
		}
		
		@Override
		protected void onPreExecute() {
			((TextView)rootView.findViewById(R.id.LoadingText)).setText(callback.getMessage());
		}
	};
	
	/**
	 * Start loading the background task.
	 */
	public void startLoading() {
		synchronized (this) {
			// Only the first call adds the fragment. The task itself starts in onCreateView.
			if(loadTask == null) {
				loadTask = new LoadTask();
				reloadPending = false;
				
				// add loading fragment to content
				fragmentManager.beginTransaction().
	            		add(containerId, this).
	            		commitAllowingStateLoss();
			} else {
				// schedule a reexecution of the load task
				reloadPending = true;
			}
		}
	}
	
	/**
	 * Create a new loading fragment instance.
	 */
	public static LoadingFragment newInstance(FragmentManager fragmentManager,
                                              ViewGroup container, TaskCallback callback) {
		LoadingFragment loadingFragment = new LoadingFragment();
		loadingFragment.fragmentManager = fragmentManager;
		loadingFragment.callback = callback;
		// The container must have a view id, because startLoading adds the fragment by this id.
		loadingFragment.containerId = container.getId();

		return loadingFragment;
	}

	public interface TaskCallback {
		/**
		 * Loading.
		 * 
		 * @return true if load was successful, otherwise false.
		 */
		public Boolean load();
		
		/**
		 * Get the message for the loading dialog.
		 * 
		 * @return the message for the loading dialog
		 */
		public String getMessage();

		/**
		 * Handle the load result.
		 */
		public void onResult(Boolean success);
	}
	
	// callback
	private TaskCallback callback;
	
	// fragment manager
	private FragmentManager fragmentManager;
	
	// loading task
	private AsyncTask<Void, Void, Boolean> loadTask = null;
	private boolean reloadPending = false;
	
	// view
	private View rootView;
	private int containerId;
	
	// marks that the view is already destroyed
	private boolean destroyed = false;
}
