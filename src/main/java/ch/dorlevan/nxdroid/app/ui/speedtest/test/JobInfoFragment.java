/*
 * Shows the settings of one test job as nested fragments. A host is made with newInstance and a
 * job id; on activity creation the id is matched against the library's client jobs, the job name
 * goes into the header, summary rows (timeout, cycles, pause between cycles, trigger) are added
 * when the extra-info setting is on, and one TaskInfoFragment is added per task. Each
 * TaskInfoFragment builds a collapsible card whose title and detail rows depend on the task type,
 * with two helpers for HTTP and incoming-call tasks. Every row is an InfoRowFragment holding a
 * title/text pair that is put into its views when the row's view is created. The job id survives
 * recreation through the saved-state bundle.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.TaskType;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.lib.test.spec.BrowsingTask;
import ch.dorlevan.nxdroid.lib.test.spec.FtpTask;
import ch.dorlevan.nxdroid.lib.test.spec.HttpStreamsTask;
import ch.dorlevan.nxdroid.lib.test.spec.HttpTask;
import ch.dorlevan.nxdroid.lib.test.spec.MOCallTask;
import ch.dorlevan.nxdroid.lib.test.spec.MTCallTask;
import ch.dorlevan.nxdroid.lib.test.spec.PingTask;
import ch.dorlevan.nxdroid.lib.test.spec.SmsTask;
import ch.dorlevan.nxdroid.lib.test.spec.Task;
import ch.dorlevan.nxdroid.lib.test.spec.UdpTask;
import ch.dorlevan.nxdroid.lib.test.spec.VideoStreamingTask;

import java.util.Iterator;
import java.util.List;

public final class JobInfoFragment
  extends Fragment
{
  /**
   * Set to the job's task list once its task cards have been queued; being non-null afterwards
   * keeps onActivityCreated from adding them again on the same instance.
   */
  private List<Task> taskList;
  /**
   * Header row fragments; each is created and added once, and a non-null field marks that its row
   * is already in the header panel.
   */
  private InfoRowFragment timeBetweenCyclesRow;
  private InfoRowFragment cyclesRow;
  private InfoRowFragment timeoutRow;
  private InfoRowFragment triggerRow;
  /**
   * Id of the job to show; set by newInstance or restored from the saved bundle, and it must be
   * non-null by onActivityCreated, which unboxes it.
   */
  private Integer jobId;
  /**
   * The matching client job, or null when no job has this id, in which case nothing beyond the
   * inflated layout is filled in.
   */
  private Job job;
  
  /**
   * Stores the id in a field rather than in fragment arguments, so after the system recreates the
   * fragment it comes back only through the bundle saved in onSaveInstanceState.
   */
  public static JobInfoFragment newInstance(Integer jobId) {
    JobInfoFragment fragment = new JobInfoFragment();
    fragment.jobId = jobId;
    return fragment;
  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the id is saved, and a recreated fragment looks the Job up again by it in
    // onActivityCreated. This reads jobId, so it does not need a matching job to have been found.
    outState.putInt("JOB_ID", jobId.intValue());
  }
  
  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // A non-null bundle means recreation, and the saved id replaces whatever the field held;
    // getInt returns 0 if the key is absent.
    if (savedInstanceState != null) {
      jobId = Integer.valueOf(savedInstanceState.getInt("JOB_ID"));
    }
    // Inflated with attachToRoot false, since the fragment framework adds the returned view to the
    // container itself.
    return inflater.inflate(R.layout.job_info_fragment, container, false);
  }
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Linear search by unboxed id; the first match wins and later jobs with the same id are
    // ignored.
    for (Job candidate : NxDroid.sharedInstance().getClientJobs()) {
      if (candidate.getJobId().intValue() == jobId.intValue()) {
        this.job = candidate;
        break;
      }
    }
    
    // Without a match the header title and all rows stay unset and no transaction is started.
    if(job != null) {
      String jobName = job.getName();
      TextView tv = (TextView)getView().findViewById(R.id.JobHeaderTitle);
      tv.setText(jobName);
      FragmentManager fm = getChildFragmentManager();
      // One transaction collects every header row and task card, so they are applied together by
      // the single commit at the end.
      FragmentTransaction ft = fm.beginTransaction();
      // Summary rows appear only when the extra-info setting is on; the task cards below are added
      // either way.
      if(Settings.getShowExtraJobInfo()) {
        if(timeoutRow == null) {
          // Added in this order, so the panel lists timeout, cycles, pause between cycles, then
          // trigger.
          timeoutRow = InfoRowFragment.newInstance(getString(R.string.job_timeout),
            job.getJobTimeout() + " " + getString(R.string.seconds_short));
          ft.add(R.id.JobHeaderPanel, timeoutRow);
        }
        
        if(cyclesRow == null) {
          // A null cycle count shows "-"; 3 cycles shows "3".
          cyclesRow = InfoRowFragment.newInstance(getString(R.string.test_cycles),
            job.getNumberOfCycles() != null ? String.valueOf(job.getNumberOfCycles()) : "-");
          ft.add(R.id.JobHeaderPanel, cyclesRow);
        }
        
        if(timeBetweenCyclesRow == null) {
          // A null pause shows "-"; 60 shows "60" followed by a space and the short seconds label.
          timeBetweenCyclesRow = InfoRowFragment.newInstance(getString(R.string.time_between_cycles),
            job.getTimeBetweenCycles() != null ? job.getTimeBetweenCycles() + " " + getString(R.string.seconds_short) : "-");
          ft.add(R.id.JobHeaderPanel, timeBetweenCyclesRow);
        }
        
        if(triggerRow == null) {
          // The trigger text is shown as returned, with no unit or fallback.
          triggerRow = InfoRowFragment.newInstance(getString(R.string.trigger), job.getTrigger());
          ft.add(R.id.JobHeaderPanel, triggerRow);
        }
      }
      
      // The task list is read only on the first pass; each task gets its own card in list order,
      // so the container keeps the job's task sequence.
      if(taskList == null) {
        taskList = job.getTaskList();
        Iterator taskIterator = taskList.iterator();
        
        while(taskIterator.hasNext()) {
          Task task = (Task)taskIterator.next();
          TaskInfoFragment f = new TaskInfoFragment();
          // The task goes straight into the package-visible field that TaskInfoFragment reads when
          // building its view; that class does not save it in a bundle.
          f.task = task;
          ft.add(R.id.InfoContainer, f);
        }
      }
      
      // Commit runs even when nothing was queued, for example when the extra-info setting is off
      // and the cards already exist.
      ft.commit();
    }
    
  }
  
  /**
   * One labelled row: title and text are held in fields set by newInstance and copied into the two
   * TextViews when the view is created; a null text leaves the text view empty.
   */
  public static final class InfoRowFragment extends Fragment {
    private String title;
    private String text;
    
    public static InfoRowFragment newInstance(String title, String text) {
      InfoRowFragment fragment = new InfoRowFragment();
      fragment.title = title;
      fragment.text = text;
      return fragment;
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View panelView = inflater.inflate(R.layout.job_info_row_fragment, container, false);
      TextView titleView = (TextView)panelView.findViewById(R.id.Title);
      titleView.setText(title);
      TextView textView = (TextView)panelView.findViewById(R.id.Text);
      textView.setText(text);
      return panelView;
    }
  }
  
  /**
   * A card for one task: the header shows a title picked by task type above a hidden container of
   * detail rows, which a tap on the header can reveal when the extra-info setting is on.
   */
  public static final class TaskInfoFragment
  extends Fragment {
    /**
     * Must be set before the view is created; when null the card gets no title text and no detail
     * rows.
     */
    Task task;
      private View headerView;
      private ViewGroup detailsContainer;
          private ImageView expandButton;
              /**
               * True while the details are hidden, which is the starting state; each tap flips it.
               */
              private boolean expanded = true;
              
              @Override
              public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                headerView = inflater.inflate(R.layout.job_info_header_fragment, container, false);
                detailsContainer = (ViewGroup)headerView.findViewById(R.id.TaskContainer);
                // 8 is View.GONE, so the details start collapsed and take no space.
                detailsContainer.setVisibility(8);
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Every task gets repetitions, pause between repetitions and timeout rows first,
                // before its type-specific rows; 5 repetitions with a pause of 2 show "5" and "2"
                // plus the seconds label.
                if(task != null) {
                  ft.add(R.id.TaskContainer, InfoRowFragment
                    .newInstance(getString(R.string.repetitions), String.valueOf(task.getNumberOfRepetitions())));
                  ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.time_between_repetitions),
                    task.getTimeBetweenRepetitions() + " " + getString(R.string.seconds_short)));
                  ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.timeout),
                      task.getTimeout() + " " + getString(R.string.seconds_short)));
                  
                  TextView tv;
                  // Dispatch on type: ping first, then every type other than HTTP and HTTP
                  // streams, and the two HTTP kinds in the final else. A type matched by none of
                  // the inner cases keeps the layout's own title and only the three common rows.
                  if(task.getType() == TaskType.Ping) {
                    // A non-null HTTP GET URL chooses the other ping title; the same check below
                    // adds the URL row.
                    if(((PingTask)task).getHSGetUrl() != null) {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.hs_ping_task));
                    } else {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.ping_task));
                    }
                    
                    PingTask pt = (PingTask)task;
                    // Host name and packet size rows are added only when set.
                    if(pt.getHostName() != null) {
                      ft.add(R.id.TaskContainer, InfoRowFragment
                        .newInstance(getString(R.string.hostname), pt.getHostName()));
                    }
                    
                    if(pt.getPacketSize() != null) {
                      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.packet_size),
                        pt.getPacketSize() + " " + getString(R.string.bytes)));
                    }
                    
                    if(pt.getHSGetUrl() != null) {
                      ft.add(R.id.TaskContainer, InfoRowFragment
                        .newInstance(getString(R.string.hs_ping_http_get_url), pt.getHSGetUrl()));
                    }
                  } else if(task.getType() != TaskType.Http && task.getType() != TaskType.HttpStreams) {
                    if(task.getType() == TaskType.Ftp) {
                      // The title follows the direction: Download gets the download title, any
                      // other direction the upload one.
                      if(((FtpTask)task).getNetDirection() == NetDirection.Download) {
                          tv = (TextView)headerView.findViewById(R.id.Title);
                          tv.setText(getString(R.string.ftp_down_task));
                      } else {
                          tv = (TextView)headerView.findViewById(R.id.Title);
                          tv.setText(getString(R.string.ftp_up_task));
                      }
                      
                      FtpTask ft2 = (FtpTask)task;
                      // Host, path and file name rows are always added, even when a value is null.
                      ft.add(R.id.TaskContainer, InfoRowFragment
                        .newInstance(getString(R.string.hostname), ft2.getHostName()));
                      ft.add(R.id.TaskContainer, InfoRowFragment
                        .newInstance(getString(R.string.path), ft2.getFilePath()));
                      ft.add(R.id.TaskContainer, InfoRowFragment
                        .newInstance(getString(R.string.file_name), ft2.getFileName()));
                      // A size that is null, 0 or negative is left out; 2048 shows "2048 bytes",
                      // with the unit fixed in English.
                      if(ft2.getFileSize() != null && ft2.getFileSize().longValue() > 0L) {
                        ft.add(R.id.TaskContainer, InfoRowFragment
                          .newInstance(getString(R.string.file_size), ft2.getFileSize() + " bytes"));
                      }
                      
                      if(ft2.getLoginName() != null) {
                        ft.add(R.id.TaskContainer, InfoRowFragment
                          .newInstance(getString(R.string.login), ft2.getLoginName()));
                      }
                      
                      // The password itself is never shown, only a mask
                      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.password), "****"));
                      
                      String direction = getString(R.string.direction);
                      NetDirection nd = ft2.getNetDirection();
                      String directionText;
                      // The direction row uses fixed lower-case words; a direction other than
                      // Upload or Download gives an empty value.
                      switch(nd) {
                        case Upload:
                            directionText = "upload";
                            break;
                        case Download:
                            directionText = "download";
                            break;
                        default:
                            directionText = "";
                      }
                      
                      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(direction, directionText));
                      
                      // The passive flag always yields a row, with the localized yes or no.
                      if(ft2.isPassive()) {
                        ft.add(R.id.TaskContainer, InfoRowFragment
                          .newInstance(getString(R.string.passive_ftp), getString(R.string.yes)));
                      } else {
                        ft.add(R.id.TaskContainer, InfoRowFragment
                          .newInstance(getString(R.string.passive_ftp), getString(R.string.no)));
                      }
                    } else if(task.getType() == TaskType.Browsing) {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.web_browsing));
                      ft.add(R.id.TaskContainer, InfoRowFragment
                        .newInstance(getString(R.string.url), ((BrowsingTask)task).getUrl()));
                    } else if(task.getType() == TaskType.VideoStreaming) {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.video_streaming));
                      ft.add(R.id.TaskContainer, InfoRowFragment
                        .newInstance(getString(R.string.video_id), ((VideoStreamingTask)task).getVideoID()));
                      // The length is turned into text with toString, so it must be non-null here;
                      // 30 shows "30" plus the seconds label.
                      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.video_length),
                        ((VideoStreamingTask)task).getLength().toString() + " " + getString(R.string.seconds_short)));
                    } else if(task.getType() == TaskType.MocCall) {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.call_task_moc));
                      MOCallTask mt = (MOCallTask)task;
                      // Each call row is optional and skipped when its value is null.
                      if(mt.getPhoneNumber() != null) {
                        ft.add(R.id.TaskContainer, InfoRowFragment
                          .newInstance(getString(R.string.called_number), mt.getPhoneNumber()));
                      }
                      
                      if(mt.getCallTimeSeconds() != null) {
                        ft.add(R.id.TaskContainer, InfoRowFragment
                          .newInstance(getString(R.string.call_duration),
                            mt.getCallTimeSeconds() + " " + getString(R.string.seconds_short)));
                      }
                      
                      if(mt.getMaxAccessibilityTimeout() != null) {
                        ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.max_access_timeout),
                            mt.getMaxAccessibilityTimeout() + " " + getString(R.string.seconds_short)));
                      }
                    } else if(task.getType() == TaskType.MtcCall) {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.call_task_mtc));
                      // The helper adds the incoming-call rows, joining the allowed caller numbers
                      // into one row.
                      addMtcCallDetails(ft);
                    } else if(task.getType() == TaskType.SmsA) {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.sms_task));
                      SmsTask st = (SmsTask)task;
                      // Destination and body rows are always added; only the service centre number
                      // is optional.
                      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.sms_destination_number), st.getDestinationNumber()));
                      if(st.getSmscNumber() != null) {
                        ft.add(R.id.TaskContainer, InfoRowFragment
                          .newInstance(getString(R.string.sms_smsc_number), st.getSmscNumber()));
                      }
                      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.sms_body), st.getBodyText()));
                    } else if(task.getType() == TaskType.Udp) {
                      tv = (TextView)headerView.findViewById(R.id.Title);
                      tv.setText(getString(R.string.udp_task));
                      UdpTask ut = (UdpTask)task;
                      // Every UDP row is optional. Timeout and interval use the millisecond label,
                      // unlike the seconds used elsewhere.
                      if(ut.getHostName() != null) {
                          ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.hostname), ut.getHostName()));
                      }
                      
                      if(ut.getPort() != null) {
                        ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.port), ut.getPort().toString()));
                      }
                      
                      if(ut.getmNumPackets() != null) {
                          ft.add(R.id.TaskContainer, InfoRowFragment
                            .newInstance(getString(R.string.num_packets), ut.getmNumPackets().toString()));
                      }
                      
                      if(ut.getPacketSize() != null) {
                          ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.packet_size),
                            ut.getPacketSize() + " " + getString(R.string.bytes)));
                      }
                      
                      if(ut.getPacketTimeout() != null) {
                          ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.packet_timeout),
                            ut.getPacketTimeout().toString() + " " + getString(R.string.ms)));
                      }
                      
                      if(ut.getPacketInterval() != null) {
                          ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.packet_interval),
                            ut.getPacketInterval().toString() + " " + getString(R.string.ms)));
                      }
                    }
                  } else {
                    // HttpStreamsTask is tested before HttpTask, so a streams task gets the
                    // streams title; Download picks the GET title and any other direction the PUT
                    // one.
                    if(task instanceof HttpStreamsTask) {
                      if(((HttpStreamsTask)task).getNetDirection() == NetDirection.Download) {
                            tv = (TextView)headerView.findViewById(R.id.Title);
                            tv.setText(getString(R.string.http_streams_get_task));
                      } else {
                            tv = (TextView)headerView.findViewById(R.id.Title);
                            tv.setText(getString(R.string.http_streams_put_task));
                      }
                    } else if(task instanceof HttpTask) {
                      if(((HttpTask)task).getNetDirection() == NetDirection.Download) {
                        tv = (TextView)headerView.findViewById(R.id.Title);
                        tv.setText(getString(R.string.http_get_task));
                      } else {
                        tv = (TextView)headerView.findViewById(R.id.Title);
                        tv.setText(getString(R.string.http_put_task));
                      }
                    }
                    // Rows for both HTTP kinds come from one helper, which tests instanceof in the
                    // same order.
                    addHttpTaskDetails(ft);
                  }
                }
                
    // Commits even for a null task, so the transaction is always closed.
    ft.commit();
    expandButton = (ImageView)headerView.findViewById(R.id.ExpandButton);
    // Expanding is possible only with the extra-info setting on; otherwise the arrow image is
    // cleared and the rows stay hidden for good.
    if(Settings.getShowExtraJobInfo()) {
      headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // On the first tap the flag is true, so the details become visible (0 is
                // View.VISIBLE) with a down arrow; the next tap hides them and restores the left
                // arrow.
                if(expanded) {
                    expanded = false;
                    detailsContainer.setVisibility(0);
                    expandButton.setImageResource(R.drawable.arrow_down_grey);
                } else {
                    expanded = true;
                    detailsContainer.setVisibility(8);
                    expandButton.setImageResource(R.drawable.arrow_left_grey);
                }
      }
      });
    } else {
      expandButton.setImageDrawable(null);
    }      
    
    return headerView;
  }
  
  /**
   * Adds the HTTP rows to the caller's transaction without committing; onCreateView commits after
   * this returns.
   */
  private void addHttpTaskDetails(FragmentTransaction ft) {
    if(task instanceof HttpStreamsTask) {
      HttpStreamsTask streamsTask = (HttpStreamsTask)task;
      StringBuilder builder = new StringBuilder();
      // Each URL is followed by one space, so ["a", "b"] gives "a b " and an empty list gives an
      // empty value; the result is shown under the host name label.
      Iterator urlIterator = streamsTask.getStreamUrls().iterator();
      
      while(urlIterator.hasNext()) {
        String url = (String)urlIterator.next();
        builder.append(url).append(" ");
      }
      
      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.hostname), builder.toString()));
      // Minimum connections is shown only when set.
      if(streamsTask.getMinimumConnections() != null) {
        ft.add(R.id.TaskContainer, InfoRowFragment
          .newInstance(getString(R.string.http_streams_minimum_connections),
            String.valueOf(streamsTask.getMinimumConnections())));
      }
    } else {
      // Any task reaching this branch is cast to HttpTask; its URL appears under the alias label.
      HttpTask httpTask = (HttpTask)task;
      if(httpTask.getUrl() != null) {
        ft.add(R.id.TaskContainer, InfoRowFragment
          .newInstance(getString(R.string.http_streams_alias), httpTask.getUrl()));
      }
      
      // The file size is shown only for a transfer without a positive time limit. The limit must
      // be null or <= 0, and the size positive. A positive limit shows the transfer time row
      // instead.
      if((httpTask.getTimeLimit() == null || httpTask.getTimeLimit().intValue() <= 0) && httpTask.getFileSize() != null && httpTask.getFileSize().longValue() > 0L) {
        ft.add(R.id.TaskContainer, InfoRowFragment
          .newInstance(getString(R.string.file_size), httpTask.getFileSize() + " bytes"));
      }
      
      String direction = getString(R.string.direction);
      NetDirection nd = httpTask.getNetDirection();
      String method;
      // Upload maps to PUT and Download to GET; anything else gives an empty value in the
      // direction row.
      switch(nd) {
      case Upload:
          method = "PUT";
          break;
      case Download:
          method = "GET";
          break;
      default:
          method = "";
      }
      
      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(direction, method));
      // Paired with the file size check above, at most one of the two rows appears, and neither
      // when the limit is not positive and the size is missing; a limit of 10 shows "10" plus the
      // seconds label.
      if(httpTask.getTimeLimit() != null && httpTask.getTimeLimit().intValue() > 0) {
        ft.add(R.id.TaskContainer, InfoRowFragment
          .newInstance(getString(R.string.transfer_time), httpTask.getTimeLimit() + " " + getString(R.string.seconds_short)));
      }
      
      // The sustained window row needs a positive value and uses the seconds label.
      if(httpTask.getWindowSize() != null && httpTask.getWindowSize().intValue() > 0) {
        ft.add(R.id.TaskContainer, InfoRowFragment
          .newInstance(getString(R.string.sustained_window), httpTask.getWindowSize() + " " + getString(R.string.seconds_short)));
      }
    }
    
  }
  
  /**
   * Adds incoming-call rows to the caller's transaction without committing; onCreateView commits
   * after it returns.
   */
  private void addMtcCallDetails(FragmentTransaction ft) {
    MTCallTask mt = (MTCallTask)task;
    StringBuilder builder = new StringBuilder();
    // Numbers are joined with a trailing space each, like the stream URLs; the list row is always
    // added, with an empty value when there are no numbers.
    Iterator numberIterator = mt.getIncomingPhoneNumbers().iterator();
    
    while(numberIterator.hasNext()) {
      String number = (String)numberIterator.next();
      builder.append(number).append(" ");
    }
    
    ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.calling_number_list), builder.toString()));
    // Duration and accessibility timeout rows are skipped when null; 60 shows "60" plus the
    // seconds label.
    if(mt.getCallTimeSeconds() != null) {
      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.call_duration), mt.getCallTimeSeconds() + " " + getString(R.string.seconds_short)));
    }
    
    if(mt.getMaxAccessibilityTimeout() != null) {
      ft.add(R.id.TaskContainer, InfoRowFragment.newInstance(getString(R.string.max_access_timeout), mt.getMaxAccessibilityTimeout() + " " + getString(R.string.seconds_short)));
    }
    
  }
    
  }

}
