/*
 * Checks, before a job runs, whether the device meets what its tasks need. Video streaming tasks
 * need a player accepted by isSupportedYoutubePlayer, and SMS tasks need the SEND_SMS permission.
 * Each failing check shows an explanatory dialog and returns false. checkJob picks which checks to
 * run from the job's type.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.util;

import android.Manifest;
import android.support.v4.app.FragmentActivity;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.lib.test.spec.Task;

public final class JobRequirementChecker {

  /**
   * Job types other than the three handled here need nothing and return true. For a complex job,
   * each video streaming or SMS task overwrites the result. The loop stops at the first false, so
   * at most one dialog appears and a false is never replaced by a later true.
   */
  public static boolean checkJob(Job job, FragmentActivity mActivity) {
    boolean requirementsMet = true;
    if (job.getType() == Job.JobType.COMPLEX) {
      for (Task task : job.getTaskList()) {
        if (task.getType() == Types.TaskType.VideoStreaming) {
          requirementsMet = checkYoutubePlayer(mActivity);
        } else if (task.getType() == Types.TaskType.SmsA) {
          requirementsMet = checkSmsPermission(mActivity);
        }
        // Cortamos el bucle si hemos encontrado al menos un requisito sin cumplir
        if (!requirementsMet) {
          break;
        }
      }
    } else if (job.getType() == Job.JobType.VIDEOSTREAMING_ONLY) {
      requirementsMet = checkYoutubePlayer(mActivity);
    } else if (job.getType() == Job.JobType.SMS_ONLY) {
      requirementsMet = checkSmsPermission(mActivity);
    }
    return requirementsMet;
  }

  private static boolean checkYoutubePlayer(FragmentActivity mActivity) {
    final boolean supportedYoutubePlayer = NxDroid.sharedInstance().isSupportedYoutubePlayer();
    if (!supportedYoutubePlayer) {
      ConfirmDialog.createDialogWithButtons(R.string.youtube_version, R.string.ok, null)
          .show(mActivity.getSupportFragmentManager(), null);
    }
    return supportedYoutubePlayer;
  }

  private static boolean checkSmsPermission(FragmentActivity mActivity) {
    // ContextCompat returns 0, the value of PackageManager.PERMISSION_GRANTED, when the permission
    // is held.
    final boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(mActivity.getApplicationContext(),
        Manifest.permission.SEND_SMS) == 0;
    if (!granted) {
      ConfirmDialog.createDialogWithButtons(R.string.sms_permission, R.string.ok, null)
          .show(mActivity.getSupportFragmentManager(), null);
    }
    return granted;
  }
}
