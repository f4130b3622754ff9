/*
 * Runs the live screen of a speed test job: three result boxes for latency, download and upload,
 * two progress bars, a drawing area that follows the running task type, and stop, restart and
 * job-list buttons. An ExecutionListener is registered with the NxDroid singleton between onStart
 * and onStop. It receives job and task events and posts the view updates to a Handler, whose
 * runnables take a shared lock and mostly skip work once the view is gone. Each job start rebuilds
 * the result boxes and replays stored TaskReports into them. Each job end hands over to a
 * LoadingTask, which condenses the reports into a ComparisonFragment and swaps the stop button for
 * the restart and job-list buttons.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.comparison.ComparisonFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.job.PingFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.job.SpeedometerFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.job.WebFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.job.YouTubeFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.util.JobRequirementChecker;
import ch.dorlevan.nxdroid.app.ui.speedtest.util.TaskReports;
import ch.dorlevan.nxdroid.app.ui.widget.CircleButton;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.TaskType;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.lib.test.RunningJob;
import ch.dorlevan.nxdroid.lib.test.RunningTask;
import ch.dorlevan.nxdroid.lib.test.spec.HttpStreamsTask;
import ch.dorlevan.nxdroid.lib.test.spec.HttpTask;
import ch.dorlevan.nxdroid.lib.test.spec.Task;

import java.util.List;

public final class JobExecutionFragment extends Fragment
{
    /**
     * Result boxes placed in AverageContainer by setupResultViews, which replaces all three each
     * time it runs; startTaskAnimation and the listener set their images and footers.
     */
    private ResultBoxFragment latencyFragment;
    private ResultBoxFragment downloadFragment;
    private ResultBoxFragment uploadFragment;
    private ProgressBar jobProgressBar;
    private ProgressBar taskProgressBar;
    private CircleButton stopButton;
    private View restartButton;
    private View showJobListButton;

    /**
     * Loaded in onCreateView and shared by every result box that startTaskAnimation marks as
     * active.
     */
    private Animation rotateAnimation;
    /**
     * Application context taken in onCreateView; the formatters and LoadingTask read their strings
     * through it.
     */
    private Context context;
    /**
     * Fragment currently in DrawingContainer, set by showTestDrawing or onYouTubePlayerRequested;
     * LoadingTask removes it when a job ends and onDestroyView clears the reference.
     */
    private Fragment testFragment;
    /** @see onSaveInstanceState */
    Job job;
    /** @see onSaveInstanceState */
    boolean oneButtonTest;
    /**
     * Width handed to each result box: a third of the screen width in pixels, e.g. 1080 px gives
     * 360 px per box.
     */
    private int columnWidth;
    /**
     * Comparison shown in TestContainer after a job ends; setupResultViews removes it when the
     * boxes are rebuilt.
     */
    private ComparisonFragment resultFragment;
    private View rootView;
    /**
     * Set by the host; the job-list button does nothing while it is null.
     */
    JobListListener jobListListener;
    /**
     * Monitor held by the listener runnables while they change views and fields.
     */
    private Object lock = new Object();
    /**
     * Created in onCreateView, registered in onStart, unregistered in onStop and cleared in
     * onDestroyView; setupResultViews also calls it directly to replay reports.
     */
    private ExecutionListener listener;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.job_execution, container, false);

        jobProgressBar = (ProgressBar) rootView.findViewById(R.id.ProgressJob);
        taskProgressBar = (ProgressBar) rootView.findViewById(R.id.ProgressTask);

        stopButton = (CircleButton) rootView.findViewById(R.id.Stop);
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Cancels the running job through the singleton and resets the button's own state;
                // nothing else on screen changes in this handler.
                NxDroid.sharedInstance().cancelRunningJob();
                stopButton.reset();
                EventTracker.sendSimpleEvent("Speed test", "Test stopped");
            }
        });

        if(NxDroid.sharedInstance().getDiagnosticLogs() == 0)
        {// Add content description to the button
            stopButton.setContentDescription("Stop");
        }

        restartButton = rootView.findViewById(R.id.Restart);
        restartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Ignored while any job is running, so this tap cannot start a second job on top
                // of one in progress.
                if(NxDroid.sharedInstance().getRunningJob() != null)
                {
                    return;
                }

                // During a call, with the setting to cancel scheduled jobs during calls enabled,
                // the precondition dialog is shown instead of running.
                if(NxDroid.sharedInstance().isCallInCourse() && Settings.getCancelScheduledJobsDuringCallEnabled(context))
                {
                    PreconditionDialogs.showDialog(getActivity());
                    return;
                }

                // When checkJob returns false nothing runs and no event is sent.
                if(JobRequirementChecker.checkJob(job, getActivity()))
                {
                    NxDroid nx = NxDroid.sharedInstance();
                    // The job is started only when checkConnectivity returns false; the restart
                    // event below is sent either way once checkJob has passed.
                    if(!SpeedTestActivity.checkConnectivity((AppCompatActivity) getActivity()))
                    {
                        nx.run(job);
                        stopButton.reset();
                        CircleButton crclBtn = stopButton;
                        // A separate rotation is loaded here and started on the button's
                        // RotateCircle image, independent of the field used by the result boxes.
                        Animation rotateAnimation = AnimationUtils.loadAnimation(crclBtn.getContext(), R.anim.rotate_circle);

                        ImageView iv = (ImageView) crclBtn.findViewById(R.id.RotateCircle);
                        iv.startAnimation(rotateAnimation);
                    }

                    EventTracker.sendSimpleEvent("Speed test", "Test restarted");
                }
            }
        });

        showJobListButton = rootView.findViewById(R.id.ShowJobList);
        showJobListButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if(jobListListener != null)
                {
                    jobListListener.onJobListRequested();
                }
            }
        });

        // A Handler made with no arguments binds to the looper of the thread running onCreateView,
        // so every runnable the listener posts runs on that thread.
        listener = new ExecutionListener(new Handler());

        columnWidth = getResources().getDisplayMetrics().widthPixels / 3;

        // Only when no job was given to this instance: the id and flag saved by
        // onSaveInstanceState are read back, so savedInstanceState must be non-null here, and the
        // id is matched against the client jobs, leaving job null when none matches. A missing key
        // reads as 0.
        if(job == null)
        {
            Integer jobId = savedInstanceState.getInt("job_id");
            oneButtonTest = savedInstanceState.getBoolean("is_one_button_test");

            if(jobId != null)
            {
                for(Job j : NxDroid.sharedInstance().getClientJobs())
                {
                    if(j.getJobId().intValue() == jobId.intValue())
                    {
                        job = j;
                        break;
                    }
                }
            }
        }

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_circle);

        return rootView;
    }


    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Only the id is saved, and the Job itself is looked up again in getClientJobs on restore.
        // When job is null, no id is saved.
        if(job != null)
        {
            outState.putInt("job_id", job.getJobId());
        }
        outState.putBoolean("is_one_button_test", oneButtonTest);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Boxes are rebuilt and stored reports replayed before registering, so earlier results are
        // already queued for display when live events start arriving.
        setupResultViews();
        NxDroid.sharedInstance().addJobExecutionListener(listener);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // No new events arrive while stopped; the next onStart catches up by replaying the stored
        // reports.
        NxDroid.sharedInstance().removeJobExecutionListener(listener);
    }


    /**
     * The host must be a SpeedTestActivity, whose server error dialog is requested on every
     * resume. A running job then gets the active box's animation and the matching drawing; with no
     * running job the loading task prepares the result screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ((SpeedTestActivity) getActivity()).showServerErrorDialog();
        NxDroid nx = NxDroid.sharedInstance();

        if(nx.getRunningJob() != null)
        {
            RunningTask task = nx.getRunningTask();
            if(task != null)
            {
                startTaskAnimation(task.getTask());
            }
            showTestDrawing();
        }
        else
        {
            showLoadingTask();
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dropped with the view; the listener was already unregistered in onStop, which runs
        // before this, and a new one is made in the next onCreateView.
        testFragment = null;
        listener = null;
    }


    /**
     * Replaces the three result boxes with empty ones and fills them again from the stored
     * reports, restores both progress bars from the singleton and shows the running-state buttons.
     * Called from onStart and from onJobStarted.
     */
    private void setupResultViews()
    {
        // Remove existing result containers
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // resultFragment is removed as well, so a comparison from an earlier job disappears once
        // the boxes are rebuilt.
        if(resultFragment != null)
        {
            fragmentTransaction.remove(resultFragment);
        }

        if(uploadFragment != null)
        {
            fragmentTransaction.remove(uploadFragment);
        }

        if(downloadFragment != null)
        {
            fragmentTransaction.remove(downloadFragment);
        }

        if(latencyFragment != null)
        {
            fragmentTransaction.remove(latencyFragment);
        }
        // commitAllowingStateLoss lets these transactions go through even after the activity has
        // saved its state, at the cost of their not being part of that saved state.
        fragmentTransaction.commitAllowingStateLoss();

        // Add latency result container
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Boxes are added one per transaction in the order latency, download, upload, which is the
        // order they are added to AverageContainer.
        latencyFragment = ResultBoxFragment.newInstance(context.getString(R.string.latency), columnWidth);
        fragmentTransaction.add(R.id.AverageContainer, latencyFragment);
        fragmentTransaction.commitAllowingStateLoss();

        // Add download result container
        downloadFragment = ResultBoxFragment.newInstance(context.getString(R.string.download), columnWidth);
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.AverageContainer, downloadFragment);
        fragmentTransaction.commitAllowingStateLoss();

        // Add upload result container
        uploadFragment = ResultBoxFragment.newInstance(context.getString(R.string.upload), columnWidth);
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.AverageContainer, uploadFragment);
        fragmentTransaction.commitAllowingStateLoss();

        NxDroid nx = NxDroid.sharedInstance();
        boolean isRunning = (nx.getRunningJob() != null);

        // Both bars restart at 0; when a job is running they are put on a 0..1000 scale and the
        // singleton's fractional progress is scaled to it, e.g. 0.42 becomes 420.
        this.jobProgressBar.setProgress(0);
        this.taskProgressBar.setProgress(0);
        if(isRunning)
        {
            // Set the progress of tasks and jobs when the view is being displayed
            this.jobProgressBar.setMax(1000);
            this.taskProgressBar.setMax(1000);
            this.jobProgressBar.setProgress((int) (nx.getJobProgress() * 1000));
            this.taskProgressBar.setProgress((int) (nx.getTaskProgress() * 1000));
        }

        // Each stored report goes through the listener's onTaskResult, which posts it to the
        // handler, so the footers are filled after this method returns rather than during it.
        TaskReports speedTestHelper = ((NxDroidApp) getActivity().getApplication()).speedTestHelper;
        List<TaskReport> taskReports = speedTestHelper.getReports();
        for(TaskReport report : taskReports)
        {
            this.listener.onTaskResult(report);
        }

        // Always leaves the running-state buttons shown; LoadingTask.onResult switches them when a
        // job ends.
        stopButton.setVisibility(View.VISIBLE);
        restartButton.setVisibility(View.GONE);
        showJobListButton.setVisibility(View.GONE);
        this.jobProgressBar.setVisibility(View.VISIBLE);
        this.taskProgressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Marks the box for the given task as active with the outer circle image and the shared
     * rotation. Ping and Udp use the latency box; Http and HttpStreams use the upload box for
     * Upload and the download box for any other direction. A null task or any other type changes
     * nothing.
     */
    private void startTaskAnimation(Task task)
    {
        if(task == null)
        {
            return;
        }

        if(task.getType() == TaskType.Ping || task.getType() == TaskType.Udp)
        {
            this.latencyFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
        }
        else if(task.getType() == TaskType.Http)
        {
            HttpTask ht = (HttpTask) task;
            if(ht.getNetDirection() == NetDirection.Upload)
            {
                this.uploadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            }
            else
            {
                this.downloadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            }
        }
        else if(task.getType() == TaskType.HttpStreams)
        {
            HttpStreamsTask ht = (HttpStreamsTask) task;
            if(ht.getNetDirection() == NetDirection.Upload)
            {
                this.uploadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            }
            else
            {
                this.downloadFragment.setImage(R.drawable.button_circle_outside, rotateAnimation);
            }
        }
    }


    /**
     * Builds the end-of-job comparison from the stored reports; showLoadingTask hands a new
     * instance to a LoadingFragment. doInBackground and onPostExecute only forward to load and
     * onResult, so the same logic runs whether it is driven as an AsyncTask or through
     * TaskCallback.
     */
    private final class LoadingTask extends AsyncTask<Void, Integer, Boolean>
            implements LoadingFragment.TaskCallback
    {
        /**
         * Values for ComparisonFragment; each stays null when no usable report of its kind exists.
         */
        private Integer uploadThroughput;
        private Integer downloadThroughput;
        private Integer pingAverage;

        @SuppressWarnings("boxing")
        @Override
        protected Boolean doInBackground(Void... args)
        {
            return this.load();
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            this.onResult(result);
        }


        @Override
        public String getMessage()
        {
            return context.getString(R.string.loading);
        }


        /**
         * Returns true only when at least one of the three values was found.
         */
        @Override
        public Boolean load()
        {
            if(job == null)
            {
                return false;
            }

            NxDroidApp app = (NxDroidApp) context.getApplicationContext();
            boolean hasReports = false;
            // Quick check over the helper's dedicated fields: a download or upload report counts
            // only if its type is Http or HttpStreams, while any ping or udp report counts.
            hasReports |= (app.speedTestHelper.httpDownloadReport != null
                    && app.speedTestHelper.httpDownloadReport.getType() == TaskType.Http);
            hasReports |= (app.speedTestHelper.httpDownloadReport != null
                    && app.speedTestHelper.httpDownloadReport.getType() == TaskType.HttpStreams);
            hasReports |= (app.speedTestHelper.httpUploadReport != null
                    && app.speedTestHelper.httpUploadReport.getType() == TaskType.Http);
            hasReports |= (app.speedTestHelper.httpUploadReport != null
                    && app.speedTestHelper.httpUploadReport.getType() == TaskType.HttpStreams);
            hasReports |= (app.speedTestHelper.pingReport != null);
            hasReports |= (app.speedTestHelper.udpReport != null);

            if(!hasReports)
            {
                return false;
            }

            // Reports with zero successful repetitions are skipped; among the others, a later
            // report of the same kind overwrites an earlier one.
            List<TaskReport> reports = app.speedTestHelper.getReports();
            for(TaskReport report : reports)
            {
                if(report.getSuccessfulRepetitions() == 0)
                {// Skip reports without a successful repetition
                    continue;
                }

                if(report.getType() == TaskType.Http || report.getType() == TaskType.HttpStreams)
                {
                    if(report.getNetDirection() == NetDirection.Download)
                    {
                        // Throughput takes the sustained value when present and the average
                        // otherwise; any direction other than Download is stored as upload.
                        downloadThroughput = report.getSustainedThroughput() != null ? report.getSustainedThroughput() : report.getAverage();
                    }
                    else
                    {
                        uploadThroughput = report.getSustainedThroughput() != null ? report.getSustainedThroughput() : report.getAverage();
                    }
                }
                else if(report.getType() == TaskType.Ping
                        || report.getType() == TaskType.Udp)
                {
                    this.pingAverage = report.getAverage();
                }
            }

            // Recomputed from the collected values, e.g. a lone ping report with 0 successful
            // repetitions passes the first check but ends here as false.
            hasReports = downloadThroughput != null || uploadThroughput != null || pingAverage != null;

            return hasReports;
        }


        @SuppressWarnings("boxing")
        @Override
        public void onResult(final Boolean jobDone)
        {
            super.onPostExecute(jobDone);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            // Only a successful load puts the comparison into TestContainer; the drawing fragment
            // is removed and the buttons switch to the finished state in both cases.
            if(jobDone)
            {
                resultFragment = ComparisonFragment.newInstance(pingAverage, downloadThroughput, uploadThroughput);
                fragmentTransaction.replace(R.id.TestContainer, resultFragment);
            }

            if(testFragment != null)
            {
                fragmentTransaction.remove(testFragment);
            }

            fragmentTransaction.commitAllowingStateLoss();

            stopButton.setVisibility(View.GONE);
            restartButton.setVisibility(View.VISIBLE);
            showJobListButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives events from the NxDroid singleton. Every callback with a body, except
     * onYouTubePlayerRequested, posts a runnable to the handler and takes lock there; most of
     * these skip view changes when getView is null. Callbacks with empty bodies ignore their
     * events.
     */
    private final class ExecutionListener extends JobExecutionListener
    {
        Handler handler;


        public ExecutionListener(Handler handler)
        {
            super();
            this.handler = handler;
        }


        @SuppressWarnings("boxing")
        @Override
        public void onJobStarted(final RunningJob job, final float jobProgress, final float taskProgress)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        if(getView() != null)
                        {
                            NxDroidApp app = (NxDroidApp) getActivity().getApplication();
                            TaskReports speedtestHelper = app.speedTestHelper;
                            speedtestHelper.reset();

                            // Here job is the RunningJob parameter, not the field. The fragment
                            // adopts its Job and rebuilds the boxes only when it carries one;
                            // progress and drawing are updated either way, after the helper was
                            // reset.
                            if(job != null && job.getJob() != null)
                            {
                                JobExecutionFragment.this.job = job.getJob();
                                JobExecutionFragment.this.setupResultViews();
                            }

                            jobProgressBar.setProgress((int) (jobProgress * 1000));
                            taskProgressBar.setProgress((int) (taskProgress * 1000));
                            JobExecutionFragment.this.showTestDrawing();
                        }
                    }
                }
            });
        }


        @Override
        public void onCancel(final RunningTask r)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        // The server error dialog is requested even when the view is gone, as long
                        // as the fragment is still attached to an activity.
                        SpeedTestActivity activity = (SpeedTestActivity) JobExecutionFragment.this.getActivity();
                        if(activity != null)
                        {
                            activity.showServerErrorDialog();
                        }

                        if(getView() == null)
                        {
                            return;
                        }

                        // Without a cancelled task, all three boxes lose their image and animation
                        // through setImage(-1, null). With one, only the box for its type shows
                        // "---", chosen by the same type and direction rules as
                        // startTaskAnimation.
                        if(r == null || r.getTask() == null)
                        {
                            uploadFragment.setImage(-1, null);
                            downloadFragment.setImage(-1, null);
                            latencyFragment.setImage(-1, null);
                        }
                        else
                        {
                            Task t = r.getTask();
                            switch(t.getType())
                            {
                                case Http:
                                    HttpTask ht = (HttpTask) t;

                                    if(ht.getNetDirection() == NetDirection.Upload)
                                    {
                                        uploadFragment.setFooter("---");
                                    }
                                    else
                                    {
                                        downloadFragment.setFooter("---");
                                    }
                                    break;
                                case HttpStreams:
                                    HttpStreamsTask hst = (HttpStreamsTask) t;

                                    if(hst.getNetDirection() == NetDirection.Upload)
                                    {
                                        uploadFragment.setFooter("---");
                                    }
                                    else
                                    {
                                        downloadFragment.setFooter("---");
                                    }
                                    break;
                                case Ping:
                                case Udp:
                                    latencyFragment.setFooter("---");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        }


        @Override
        public void onJobEndedWithJobProgress(final float jobProgress, final float taskProgress)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        if(getView() != null)
                        {
                            try
                            {
                                // Sets the final progress and then starts the loading task that
                                // builds the comparison; any exception is caught and logged at
                                // debug level.
                                jobProgressBar.setProgress((int) (jobProgress * 1000));
                                taskProgressBar.setProgress((int) (taskProgress * 1000));
                                JobExecutionFragment.this.showLoadingTask();
                            }
                            catch(Exception e)
                            {
                                Log.d("NxDroid", Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            });
        }


        /**
         * Cycle events are ignored; only task, progress and job events move the bars.
         */
        @Override
        public void onCycleStartedWithJobProgress(final float jobProgress, final float taskProgress)
        {
        }


        @Override
        public void onCycleEndedWithJobProgress(final float jobProgress, final float taskProgress)
        {
        }


        @Override
        public void onTaskStarted(final RunningTask t, final float jobProgress, final float taskProgress)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        if(getView() != null)
                        {
                            try
                            {
                                // Progress first, then the new task's box animation, then the
                                // drawing for the task type the singleton reports as running.
                                jobProgressBar.setProgress((int) (jobProgress * 1000));
                                taskProgressBar.setProgress((int) (taskProgress * 1000));

                                if(t != null)
                                {
                                    startTaskAnimation(t.getTask());
                                }
                                JobExecutionFragment.this.showTestDrawing();
                            }
                            catch(Exception e)
                            {
                                Log.d("NxDroid", Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            });
        }


        @Override
        public void onTaskRttData(final RunningTask task, final int rtt)
        {
        }


        @Override
        public void onTaskResult(final TaskReport report)
        {
            // Shows one finished task's result in its box; setupResultViews also uses it to replay
            // stored reports.
            this.handler.post(new Runnable()
            {
                @SuppressWarnings("boxing")
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        if(getView() == null)
                        {
                            return;
                        }

                        String checkoutResultText;
                        Integer throughput;
                        if(report.getType() == TaskType.Http || report.getType() == TaskType.HttpStreams)
                        {
                            if(report.getNetDirection() == NetDirection.Download)
                            {
                                // A report with no successful repetition shows "---" whatever its
                                // values.
                                if(report.getSuccessfulRepetitions() > 0)
                                {
                                    // Sustained throughput is preferred, but a null or
                                    // non-positive value falls back to the average, e.g. sustained
                                    // 0 and average 25000000 show as 25 in the mbps format.
                                    throughput = report.getSustainedThroughput();
                                    if(throughput == null || throughput <= 0)
                                    {
                                        throughput = report.getAverage();
                                    }
                                    checkoutResultText = throughput != null ? formatThroughput(throughput) : "---";
                                    downloadFragment.setFooter(checkoutResultText);
                                }
                                else
                                {
                                    downloadFragment.setFooter("---");
                                }
                            }
                            else
                            {
                                // Any direction other than Download fills the upload box, with the
                                // same fallback.
                                if(report.getSuccessfulRepetitions() > 0)
                                {
                                    throughput = report.getSustainedThroughput();
                                    if(throughput == null || throughput <= 0)
                                    {
                                        throughput = report.getAverage();
                                    }
                                    checkoutResultText = throughput != null ? formatThroughput(throughput) : "---";
                                    uploadFragment.setFooter(checkoutResultText);
                                }
                                else
                                {
                                    uploadFragment.setFooter("---");
                                }
                            }
                        }
                        else if(report.getType() == TaskType.Ping
                                || report.getType() == TaskType.Udp)
                        {
                            // The average is shown, e.g. 1500 becomes 1.5 in the seconds format
                            // while 800 stays 800 in the milliseconds format.
                            if(report.getSuccessfulRepetitions() > 0)
                            {
                                Integer latency = report.getAverage();
                                checkoutResultText = latency != null ? formatLatency(latency) : "---";
                                latencyFragment.setFooter(checkoutResultText);
                            }
                            else
                            {
                                latencyFragment.setFooter("---");
                            }
                        }
                    }
                }
            });
        }


        @Override
        public void onTaskTransferredData(final RunningTask task, final int bytes)
        {
        }


        @Override
        public void onUpdatedProgress(final float jobProgress, final float taskProgress)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        if(getView() != null)
                        {
                            try
                            {
                                // Only the bars move; boxes and drawing stay as they are.
                                jobProgressBar.setProgress((int) (jobProgress * 1000));
                                taskProgressBar.setProgress((int) (taskProgress * 1000));
                            }
                            catch(Exception e)
                            {
                                Log.d("NxDroid", Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            });
        }


        @Override
        public void onNewThroughputInfo(final long throughput)
        {
        }


        @Override
        public void onTaskEnded(final RunningTask t, final float jobProgress, final float taskProgress)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        if(getView() != null)
                        {
                            try
                            {
                                jobProgressBar.setProgress((int) (jobProgress * 1000));
                                taskProgressBar.setProgress((int) (taskProgress * 1000));
                            }
                            catch(Exception e)
                            {
                                Log.d("NxDroid", Log.getStackTraceString(e));
                            }
                        }

                        // Unlike the bar updates above, the server error dialog is requested
                        // whenever the fragment is attached, even with no view.
                        SpeedTestActivity activity = (SpeedTestActivity) JobExecutionFragment.this.getActivity();
                        if(activity != null)
                        {
                            activity.showServerErrorDialog();
                        }
                    }
                }
            });
        }


        @Override
        public void onWebViewNeedRefresh(final WebView view)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(lock)
                    {
                        // The WebView is passed on only when the current drawing is a WebFragment;
                        // testFragment is cleared in onDestroyView, so after that this does
                        // nothing.
                        Fragment f = JobExecutionFragment.this.testFragment;
                        if(f != null && f instanceof WebFragment)
                        {
                            WebFragment wf = (WebFragment) f;
                            wf.setWebView2(view);
                        }
                    }
                }
            });
        }


        @Override
        public void onYouTubePlayerRequested()
        {
            // Unlike the other callbacks, this one does not post to the handler, so its fragment
            // transaction runs on whatever thread delivers the event.
            NxDroid nx = NxDroid.sharedInstance();
            TaskType taskType = TaskType.Unknown;
            if(nx.getRunningJob() != null)
            {
                RunningTask rt = nx.getRunningTask();
                if(rt != null)
                {
                    taskType = rt.getTask().getType();
                }
            }

            // A YouTubeFragment is created only when the running task is VideoStreaming; otherwise
            // the current testFragment, if any, is placed in DrawingContainer again.
            if(taskType == TaskType.VideoStreaming)
            {
                testFragment = new YouTubeFragment();
            }

            if(testFragment != null)
            {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.DrawingContainer, testFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }


        @Override
        public void onSmsUpdateState(final Integer increase, final String cellId)
        {
        }
    }

    /**
     * Lets the host react to the job-list button; assigned through the package-visible
     * jobListListener field.
     */
    public interface JobListListener
    {
        void onJobListRequested();
    }


    /**
     * Starts a fresh LoadingTask in a LoadingFragment over TestContainer; called on resume with no
     * running job and when a job ends. It is synchronized on the fragment itself, not on lock.
     */
    private synchronized void showLoadingTask()
    {
        LoadingTask loadingTask = new LoadingTask();
        LoadingFragment loadingFrag = LoadingFragment.newInstance(getChildFragmentManager(),
                (ViewGroup) rootView.findViewById(R.id.TestContainer), loadingTask);
        loadingFrag.startLoading();
    }


    /**
     * Chooses the drawing for the current task type and places it in DrawingContainer with a fade:
     * PingFragment for Ping and Udp, SpeedometerFragment for Http, HttpStreams and Ftp,
     * WebFragment for Browsing.
     */
    @SuppressWarnings("synthetic")
    private void showTestDrawing()
    {
        NxDroid nx = NxDroid.sharedInstance();
        if(nx == null)
        {
            return;
        }

        TaskType type = TaskType.Unknown;
        if(nx.getRunningJob() != null)
        {
            RunningTask rt = nx.getRunningTask();
            if(rt != null)
            {
                type = rt.getTask().getType();
            }
        }

        // With no running task, the job's first task decides, so job must be set before this runs;
        // a null or empty task list leaves the type Unknown.
        if(type == TaskType.Unknown)
        {
            List<Task> al = this.job.getTaskList();
            if(al != null && al.size() > 0)
            {
                type = al.get(0).getType();
            }
        }

        if(type == TaskType.Ping || type == TaskType.Udp)
        {
            testFragment = new PingFragment();

        }
        else if((type == TaskType.Http) || (type == TaskType.HttpStreams) || (type == TaskType.Ftp))
        {
            testFragment = new SpeedometerFragment();
        }
        else if(type == TaskType.Browsing)
        {
            testFragment = new WebFragment();
        }
        else if(type == TaskType.VideoStreaming)
        {
            // The video fragment is set in onYouTubePlayerRequested
        }

        // When no branch creates a fragment (VideoStreaming, Unknown or any other type),
        // testFragment keeps its previous value and that fragment, if any, is placed again.
        if(testFragment != null)
        {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.DrawingContainer, testFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    /**
     * Values above 1000 are shown as seconds in sec_format, others unchanged in msec_format;
     * exactly 1000 gives 1.0, which is not above 1, so it shows as 1000 in msec_format. Null gives
     * "-".
     */
    private String formatLatency(Integer latency)
    {
        if(latency == null)
        {
            return "-";
        }

        float seconds = latency.floatValue() / 1000.0F;
        return seconds > 1.0F ? String.format(context.getString(R.string.sec_format), Float.valueOf(seconds))
                : String.format(context.getString(R.string.msec_format), latency);
    }


    /**
     * Divides by 1000 for the kbps value and again for mbps; mbps_format is used only above 1,
     * e.g. 2500000 gives 2.5 mbps, while 1000000 gives 1.0, not above 1, and shows as 1000.0 kbps.
     */
    private String formatThroughput(Integer throughput)
    {
        if(throughput == null)
        {
            return "-";
        }

        float kbps = throughput.floatValue() / 1000.0F;
        float mbps = kbps / 1000.0F;
        return mbps > 1.0F ? String.format(context.getString(R.string.mbps_format), Float.valueOf(mbps))
                : String.format(context.getString(R.string.kbps_format), Float.valueOf(kbps));
    }
}
