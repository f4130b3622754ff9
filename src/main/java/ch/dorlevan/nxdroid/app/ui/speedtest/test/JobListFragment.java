/*
 * Shows the client's job list from the NxDroid manager and starts a job when the user taps a row
 * or the one-button test circle. A ServerEventListener is registered in onActivityCreated and
 * removed in onDestroyView. It copies the manager's jobs into the shared jobs list and posts view
 * updates through a main-thread Handler, while the adapter, the click handlers and startJob read
 * that list under its own lock. While the manager refreshes its configuration, a LoadingDialog is
 * added over the list container and dismissed when the refresh ends. When the arguments carry the
 * bundle_extras flag and the list is a single one-button test, that job starts once automatically.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.ui.common.ResponseMessageMapper;
import ch.dorlevan.nxdroid.app.ui.dialog.LoadingDialog;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.util.JobRequirementChecker;
import ch.dorlevan.nxdroid.app.ui.speedtest.util.TaskReports;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.lib.test.Job;

import java.util.LinkedList;
import java.util.List;

public final class JobListFragment extends ListFragment {
   /**
    * Shared between listener callbacks and the UI, and every read and write in this class takes
    * the lock on this list. It is replaced as a whole by replaceJobs and never edited item by
    * item.
    */
   private final LinkedList<Job> jobs = new LinkedList();
   /**
    * Set by MainTestFragment before the fragment is attached; when null, taps on a row's info area
    * do nothing.
    */
   OnJobSelectedListener listener;
   /**
    * Taken in onCreateView and used for strings and settings, so later callbacks do not need the
    * activity to be attached.
    */
   private Context appContext;
   /**
    * Built once in onCreateView and reused for every refresh; the isAdded checks keep it from
    * being added twice or dismissed when absent.
    */
   private LoadingDialog configProgressFragment;
   private FrameLayout oneButtonPanel;
   private LayoutInflater inflater;
   private TextView emptyText;
   private ViewGroup jobListContainer;
   private JobListFragment.ServerEventListener serverEventListener;
   private BaseAdapter jobAdapter = new BaseAdapter() {
      @Override
      public final long getItemId(int position) {
         Job job = null;
         synchronized(JobListFragment.this.jobs) {
            job = (Job)JobListFragment.this.jobs.get(position);
         }

         return job != null?(long)job.getJobId().intValue():-1L;
      }

      @Override
      public final Object getItem(int position) {
         return Integer.valueOf(position);
      }

      @Override
      public final int getCount() {
         // Reports no rows while the client is not registered, even if jobs still holds entries,
         // so the list falls back to its empty view.
         int count;
         if(!NxDroid.sharedInstance().getServerConfiguration().isClientRegistered()) {
            count = 0;
         } else {
            synchronized(JobListFragment.this.jobs) {
               count = JobListFragment.this.jobs.size();
            }
         }

         return count;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         // Recycled rows carry their ViewHolder in the view tag, so the views are looked up only
         // when a row is first inflated.
         ViewHolder holder;
         if(convertView == null) {
            convertView = JobListFragment.this.inflater.inflate(R.layout.job_list_row_fragment, null);
            holder = new ViewHolder();
            holder.titleText = (TextView)convertView.findViewById(R.id.Title);
            holder.rowContainer = (ViewGroup)convertView.findViewById(R.id.RowContainer);
            holder.infoContainer = (ViewGroup)convertView.findViewById(R.id.Info);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder)convertView.getTag();
         }

         // Tapping the row starts the job
         View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               Job job = null;
               synchronized(JobListFragment.this.jobs) {
                  job = (Job)JobListFragment.this.jobs.get(position);
               }

               if(job != null) {
                  JobListFragment.this.startJob(job);
                  return;
               }
            }
         };
         // Tapping the info area notifies the listener
         View.OnClickListener infoListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               Job job = null;
               synchronized(JobListFragment.this.jobs) {
                  job = (Job)JobListFragment.this.jobs.get(position);
               }

               if(job != null && JobListFragment.this.listener != null) {
                  JobListFragment.this.listener.onJobSelected(job);
                  return;
               }
            }
         };
         // Listeners are set on every bind because a recycled row may have served another
         // position. Each listener looks its job up at click time, so a click after the list was
         // replaced acts on whatever job now sits at that position.
         holder.rowContainer.setOnClickListener(rowListener);
         holder.infoContainer.setOnClickListener(infoListener);
         Job job = null;
         synchronized(JobListFragment.this.jobs) {
            job = (Job)JobListFragment.this.jobs.get(position);
         }

         if(job != null) {
            // The job id is kept in the holder and in both containers' tags.
            holder.jobId = job.getJobId().intValue();
            holder.titleText.setText(job.getName());
            holder.rowContainer.setTag(Integer.valueOf(holder.jobId));
            holder.infoContainer.setTag(Integer.valueOf(holder.jobId));
            // The content description is set only when getDiagnosticLogs returns 0.
            if(NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
               holder.infoContainer.setContentDescription(job.getName());
            }
         }

         return convertView;
      }

      final class ViewHolder {
         TextView titleText;
         int jobId;
         ViewGroup rowContainer;
         ViewGroup infoContainer;
      }
   };

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View rootView = inflater.inflate(R.layout.job_list_fragment, container, false);
      this.inflater = inflater;
      this.emptyText = (TextView)rootView.findViewById(android.R.id.empty);
      this.jobListContainer = (ViewGroup)rootView.findViewById(R.id.JobListContainer);
      this.oneButtonPanel = (FrameLayout)rootView.findViewById(R.id.OneButtonTestPanel);
      // 8 is View.GONE; onJobListChange makes the panel visible only when the list is a single
      // one-button test.
      this.oneButtonPanel.setVisibility(8);
      ImageView oneButtonImg = (ImageView)rootView.findViewById(R.id.OneButtonTestRotatingImage);
      Animation rotateAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.rotate_circle);
      // The rotation starts with the view and keeps running even while the panel is hidden.
      oneButtonImg.startAnimation(rotateAnim);
      FrameLayout oneButtonButton = (FrameLayout)rootView.findViewById(R.id.OneButtonTestButton);
      oneButtonButton.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View view, MotionEvent event) {
            boolean result;
            // Action 0 is ACTION_DOWN: the button switches to its pressed drawable and the first
            // job starts at touch-down, not on release. Returning true consumes the touch.
            if(event.getAction() == 0) {
               // setBackground exists only from API 16, so older versions use
               // setBackgroundDrawable.
               if(Build.VERSION.SDK_INT < 16) {
                  ((FrameLayout)view).setBackgroundDrawable(JobListFragment.this.getResources().getDrawable(R.drawable.circle_button_selected));
               } else {
                  ((FrameLayout)view).setBackground(JobListFragment.this.getResources().getDrawable(R.drawable.circle_button_selected));
               }

               // The one-button test always runs the first job
               Job firstJob = null;
               synchronized(JobListFragment.this.jobs) {
                  if(JobListFragment.this.jobs != null && JobListFragment.this.jobs.size() > 0) {
                     firstJob = (Job)JobListFragment.this.jobs.get(0);
                  }
               }

               if(firstJob != null) {
                  JobListFragment.this.startJob(firstJob);
                  return true;
               }

               result = false;
            } else {
               // Action 1 is ACTION_UP, which restores the normal circle drawable.
               if(event.getAction() == 1) {
                  if(Build.VERSION.SDK_INT < 16) {
                     ((FrameLayout)view).setBackgroundDrawable(JobListFragment.this.getResources().getDrawable(R.drawable.circle_button));
                  } else {
                     ((FrameLayout)view).setBackground(JobListFragment.this.getResources().getDrawable(R.drawable.circle_button));
                  }

                  return true;
               }

               result = false;
            }

            return result;
         }
      });
      // The adapter is attached here, before onActivityCreated registers the listener, so the
      // first notifyDataSetChanged has an adapter to refresh.
      this.setListAdapter(this.jobAdapter);
      String message = this.getString(R.string.downloading_config);
      String buttonText = this.getString(R.string.cancel);
      LoadingDialog fragment = new LoadingDialog();
      fragment.title = message;
      fragment.buttonText = buttonText;
      this.configProgressFragment = fragment;
      // The overlay's cancel button asks the manager to cancel the configuration refresh.
      this.configProgressFragment.buttonListener = new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            NxDroid.sharedInstance().cancelRefreshConfig();
         }
      };
      this.appContext = this.getActivity().getApplicationContext();
      return rootView;
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      NxDroid manager = NxDroid.sharedInstance();
      // Handler() binds to the calling thread's looper; this lifecycle callback runs on the main
      // thread, so posted work can touch views.
      Handler mainHandler = new Handler();
      this.serverEventListener = new JobListFragment.ServerEventListener(mainHandler);
      manager.addServerCommListener(this.serverEventListener);
      // Called directly to load the jobs the manager already holds. Because this thread owns the
      // handler's looper, replaceJobs runs at once, and the auto-start check below sees the
      // current list instead of an empty one.
      this.serverEventListener.onJobListChange();
      // A refresh already under way would not trigger a start event for this new listener, so the
      // overlay is shown here.
      if(manager.isRefreshingConfig()) {
         this.showConfigProgress();
      }

      synchronized(this.jobs) {
         Bundle args = this.getArguments();
         if(args != null && args.getBoolean("ch.dorlevan.nxdroid.app.bundle_extras")) {
            // Clearing the flag in the arguments bundle keeps a recreated view from starting the
            // job again.
            args.putBoolean("ch.dorlevan.nxdroid.app.bundle_extras", false);
            if(SpeedTestActivity.isSingleOneButtonTest(this.jobs)) {
               // The shared result helper is reset so the automatic run starts with no earlier
               // reports.
               TaskReports helper = ((NxDroidApp)this.getActivity().getApplication()).speedTestHelper;
               helper.reset();
               this.startJob(this.jobs.get(0));
            }
         }
      }
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // Pairs with the registration in onActivityCreated, so no events reach a fragment without a
      // view.
      NxDroid.sharedInstance().removeServerCommListener(this.serverEventListener);
      this.serverEventListener = null;
   }

   // Adds the loading overlay on top of the job list
   private void showConfigProgress() {
      FragmentActivity activity = this.getActivity();
      // The overlay is added only if it is not already shown and the activity is present and not
      // finishing.
      if(!this.configProgressFragment.isAdded() && activity != null && !activity.isFinishing()) {
         LoadingDialog dialog = this.configProgressFragment;
         FragmentManager childFragmentManager = this.getChildFragmentManager();
         ViewGroup container = this.jobListContainer;
         dialog.fragmentManager = childFragmentManager;
         // commitAllowingStateLoss lets the overlay be added even after the activity has saved its
         // state, which ordinary commit would reject.
         dialog.fragmentManager.beginTransaction().add(container.getId(), dialog).commitAllowingStateLoss();
      }

   }

   /**
    * Shared by row taps, the one-button circle and the automatic start.
    */
   private void startJob(Job job) {
      // A job is blocked only when a call is in progress and the setting to cancel scheduled jobs
      // during calls is on; in that case a precondition dialog is shown instead.
      if(!NxDroid.sharedInstance().isCallInCourse() || !Settings.getCancelScheduledJobsDuringCallEnabled(this.appContext)) {
         if(JobRequirementChecker.checkJob(job, this.getActivity())) {
            AppCompatActivity activity = (AppCompatActivity)this.getActivity();
            // run is called only when both checks return false. The tracking event below is sent
            // whenever the requirement check passes, even if the run was skipped.
            if(!SpeedTestActivity.checkEmptyJob(activity, job) && !SpeedTestActivity.checkConnectivity(activity)) {
               NxDroid.sharedInstance().run(job);
            }

            EventTracker.sendSimpleEvent("Speed test", "Test started");
            return;
         }
      } else {
         PreconditionDialogs.showDialog(this.getActivity());
         return;
      }

   }

   /**
    * Forwards the manager's server events to the fragment, posting each view change to the
    * main-thread handler given at construction.
    */
   private final class ServerEventListener extends ServerCommListener {
      Handler handler;

      public ServerEventListener(Handler mainHandler) {
         this.handler = mainHandler;
      }

      @Override
      public final void onRefreshingConfigurationStart() {
         // Posted because the manager may call back from another thread, and showConfigProgress
         // touches fragments and views.
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               JobListFragment.this.showConfigProgress();
            }
         });
      }

      @Override
      public final void onRefreshingConfigurationEnd() {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               FragmentActivity activity = JobListFragment.this.getActivity();
               // The overlay is dismissed only if it is currently added and the activity is still
               // usable.
               if(JobListFragment.this.configProgressFragment.isAdded() && activity != null && !activity.isFinishing()) {
                  JobListFragment.this.configProgressFragment.dismiss();
               }

            }
         });
      }

      @Override
      public final void onPacketUploadStart() {
      }

      @Override
      public final void onPacketUploadEnd() {
      }

      @Override
      public final void onJobListChange() {
         final NxDroid manager = NxDroid.sharedInstance();
         // The copy fixes the job list as it was at this event, and both replacements below use
         // that same copy.
         final List<Job> jobs = new LinkedList<Job>(manager.getClientJobs());
         // Clearing and refilling happen under one lock on the main thread, right before the
         // adapter is notified, so readers that take the lock see the whole old list or the whole
         // new one.
         if(Looper.myLooper() == this.handler.getLooper()) {
            // On the handler's own thread the list is replaced at once, so a caller such as
            // onActivityCreated can read it as soon as this returns. The posted runnable replaces
            // it again and refreshes the views.
            this.replaceJobs(jobs);
         }

         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               replaceJobs(jobs);
               int count = 0;
               boolean singleOneButton = false;
               synchronized(JobListFragment.this.jobs) {
                  count = JobListFragment.this.jobs.size();
                  // For example, two jobs, or one job that is not a one-button test, keep the
                  // panel hidden.
                  singleOneButton = count == 1 && ((Job)JobListFragment.this.jobs.get(0)).isOneButtonTest();
               }

               if(count == 0) {
                  Types.HttpResponse response;
                  // Pick the empty-list message from the last server response
                  showMessage: {
                     // Ok gives the no-jobs text and ResponseUnknown gives the not-registered
                     // text. Any other code falls through to the error message below.
                     response = manager.getServerConfiguration().getLastServerResponseCode();
                     if(response != Types.HttpResponse.ResponseOk) {
                        if(response == Types.HttpResponse.ResponseUnknown) {
                           JobListFragment.this.emptyText.setText(JobListFragment.this.appContext.getString(R.string.client_not_registered));
                           break showMessage;
                        }
                     } else {
                        JobListFragment.this.emptyText.setText(JobListFragment.this.appContext.getString(R.string.no_jobs_found));
                        break showMessage;
                     }

                     // With server error descriptions off, the numeric code from getValue is
                     // formatted into the message. With them on, the not-registered text is
                     // followed by the mapped description, which is skipped if the fragment has no
                     // activity.
                     if(!Settings.getShowServerErrorDescription()) {
                        JobListFragment.this.emptyText.setText(String.format(JobListFragment.this.appContext.getString(R.string.client_not_registered_error), new Object[]{Integer.valueOf(response.getValue())}));
                     } else {
                        FragmentActivity activity = JobListFragment.this.getActivity();
                        if(activity != null) {
                           Context context = activity.getApplicationContext();
                           String message = context.getString(R.string.client_not_registered) + context.getString(ResponseMessageMapper.toMessageRes(response).intValue());
                           JobListFragment.this.emptyText.setText(message);
                        }
                     }
                  }

                  JobListFragment.this.oneButtonPanel.setVisibility(8);
               } else if(singleOneButton) {
                  JobListFragment.this.oneButtonPanel.setVisibility(0);
               } else {
                  JobListFragment.this.oneButtonPanel.setVisibility(8);
               }

               // Notified last, after the list and the panel are both updated.
               JobListFragment.this.jobAdapter.notifyDataSetChanged();
            }
         });
      }

      private void replaceJobs(List<Job> jobs) {
         // Clearing and refilling under one lock keeps readers from seeing a half-filled list.
         synchronized(JobListFragment.this.jobs) {
            JobListFragment.this.jobs.clear();

            for(Job job : jobs) {
               JobListFragment.this.jobs.add(job);
            }
         }
      }
   }

   /**
    * Implemented by the hosting activity, which receives the job whose info area was tapped.
    */
   public interface OnJobSelectedListener {
      void onJobSelected(Job job);
   }
}
