/*
 * Hosts the speed-test screen and swaps its TestContainer between a JobListFragment and a
 * JobExecutionFragment. The list is shown on each view creation and whenever the execution screen
 * calls back through onJobListRequested. The execution screen is shown when onStart finds a
 * running job, when a job starts while the fragment is started, or when onActivityCreated restores
 * the job saved in the app's TaskReports helper by onDestroy. A JobExecutionHandler is registered
 * in onStart and removed in onStop, so job-start events are handled only in that window.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.ui.speedtest.util.TaskReports;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.lib.test.RunningJob;
import ch.dorlevan.nxdroid.lib.test.RunningTask;

public final class MainTestFragment extends Fragment implements JobExecutionFragment.JobListListener {
   /**
    * The job on the execution screen; onDestroy stores it in the helper so it can be restored
    * later.
    */
   private Job job;
   private MainTestFragment.JobExecutionHandler executionListener;
   private JobExecutionFragment jobFragment;
   /**
    * onStart registers the listener only while this is false; onCreateView resets it.
    */
   private boolean started = false;

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View rootView = inflater.inflate(R.layout.main_test_fragment, container, false);
      this.started = false;
      // The list goes in first, and onActivityCreated or onStart may then replace it with the
      // execution screen.
      this.onJobListRequested();
      return rootView;
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      TaskReports helper = ((NxDroidApp)this.getActivity().getApplication()).speedTestHelper;
      NxDroid manager = NxDroid.sharedInstance();
      // A saved job is restored only when nothing is running; a running job is shown by onStart
      // instead.
      if(manager.getRunningJob() == null) {
         try {
            // Restore the job whose execution screen was showing before
            if(helper.job != null && helper.job.getJobId() != null && helper.job.getJobId().intValue() > 0) {
               this.startJobExecution(helper.job, false);
            }
         } catch (Exception e) {
            // Any failure during restore is logged and the job list stays on screen.
            Log.d("NxDroid", Log.getStackTraceString(e));
         }
      }

   }

   @Override
   public final void onStart() {
      super.onStart();
      if(!this.started) {
         NxDroid manager = NxDroid.sharedInstance();
         // Created on the main thread, so the posted screen switches run on the UI thread.
         this.executionListener = new MainTestFragment.JobExecutionHandler(new Handler());
         manager.addJobExecutionListener(this.executionListener);
         RunningJob runningJob = manager.getRunningJob();
         if(runningJob != null && runningJob.getJob() != null) {
            this.startJobExecution(runningJob.getJob(), false);
            return;
         }
      }

   }

   @Override
   public final void onStop() {
      super.onStop();
      NxDroid manager = NxDroid.sharedInstance();
      // The null check makes onStop harmless when nothing was registered.
      if(this.executionListener != null) {
         manager.removeJobExecutionListener(this.executionListener);
         this.executionListener = null;
      }

   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      TaskReports helper = ((NxDroidApp)this.getActivity().getApplication()).speedTestHelper;
      // The lookup uses the tag set in startJobExecution, and the job is kept only while the
      // execution screen is present.
      boolean executionFragmentShown = this.getChildFragmentManager().findFragmentByTag("JobExecutionFragment") != null;
      if(executionFragmentShown) {
         helper.job = this.job;
      }

   }

   @Override
   public final void onJobListRequested() {
      FragmentActivity activity = this.getActivity();
      JobListFragment.OnJobSelectedListener jobSelectedListener;
      // The activity becomes the job-selected listener only if it implements the interface;
      // otherwise info taps are ignored.
      if(activity instanceof JobListFragment.OnJobSelectedListener) {
         jobSelectedListener = (JobListFragment.OnJobSelectedListener)activity;
      } else {
         jobSelectedListener = null;
      }

      JobListFragment jobFragment = new JobListFragment();
      jobFragment.listener = jobSelectedListener;
      Bundle extras = this.getArguments();
      // Arguments are forwarded only when they hold the auto-start key, which JobListFragment
      // reads and then clears.
      if(extras != null && extras.containsKey("ch.dorlevan.nxdroid.app.bundle_extras")) {
         jobFragment.setArguments(extras);
      }

      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      transaction.replace(R.id.TestContainer, jobFragment);
      // commitAllowingStateLoss allows the swap even when the activity has already saved its
      // state.
      transaction.commitAllowingStateLoss();
   }

   private void startJobExecution(Job job, boolean show) {
      this.job = job;
      JobExecutionFragment jobFragment = new JobExecutionFragment();
      jobFragment.job = job;
      jobFragment.oneButtonTest = false;
      jobFragment.jobListListener = this;
      this.jobFragment = jobFragment;
      FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
      // This tag is what onDestroy looks up to decide whether to save the job.
      transaction.replace(R.id.TestContainer, this.jobFragment, "JobExecutionFragment");
      // Only live starts fade in; restores pass false and switch without a transition.
      if(show) {
         transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      }

      transaction.commitAllowingStateLoss();
   }

   private final class JobExecutionHandler extends JobExecutionListener {
      Handler handler;

      public JobExecutionHandler(Handler mainHandler) {
         this.handler = mainHandler;
      }

      @Override
      public final void onWebViewNeedRefresh(WebView webView) {
      }

      @Override
      public final void onTaskStarted(RunningTask runningTask, float x, float y) {
      }

      @Override
      public final void onTaskEnded(RunningTask runningTask, float x, float y) {
      }

      @Override
      public final void onTaskTransferredData(RunningTask runningTask, int dataInBytes) {
      }

      @Override
      public final void onTaskRttData(RunningTask runningTask, int rttInMilliseconds) {
      }

      @Override
      public final void onCancel(RunningTask runningTask) {
      }

      @Override
      public final void onTaskResult(TaskReport report) {
      }

      @Override
      public final void onCycleStartedWithJobProgress(float x, float y) {
      }

      @Override
      public final void onCycleEndedWithJobProgress(float x, float y) {
      }

      @Override
      public final void onJobStarted(final RunningJob runningJob, float x, float y) {
         // The manager may call from another thread, so the fragment swap is posted to the main
         // handler.
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Switch to the execution screen unless it is already visible
               boolean showExecution;
               // If the execution screen is already visible it is not replaced, so its progress is
               // kept.
               if(MainTestFragment.this.jobFragment != null && MainTestFragment.this.jobFragment.isVisible()) {
                  showExecution = false;
               } else {
                  showExecution = true;
               }

               if(showExecution && runningJob != null && runningJob.getJob() != null) {
                  TaskReports helper = ((NxDroidApp)MainTestFragment.this.getActivity().getApplication()).speedTestHelper;
                  // Earlier reports are cleared before the new run's screen is shown.
                  helper.reset();
                  MainTestFragment.this.startJobExecution(runningJob.getJob(), true);
               }

            }
         });
      }

      @Override
      public final void onJobEndedWithJobProgress(float x, float y) {
      }

      @Override
      public final void onUpdatedProgress(float x, float y) {
      }

      @Override
      public final void onNewThroughputInfo(long currentBPS) {
      }

      @Override
      public final void onYouTubePlayerRequested() {
      }

      @Override
      public final void onSmsUpdateState(Integer smsState, String message) {
      }
   }
}
