/*
 * Draws a speedometer pointer that turns to follow live throughput reports. onCreateView waits for
 * the first layout, then creates the pointer image at the fragment's size, adds it to the
 * Container view and shifts it down by half the height. onActivityCreated registers a
 * SpeedListener with the shared NxDroid instance, and onDestroyView removes it. Each throughput
 * report is mapped to an angle between 0 and 180 degrees and stored in targetAngle; an animation
 * posted to the main thread then turns the pointer from currentAngle to that angle. The layout
 * code and the listener share both angle fields, and each animation leaves currentAngle equal to
 * its end angle.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test.job;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.test.RunningJob;
import ch.dorlevan.nxdroid.lib.test.RunningTask;

public final class SpeedometerFragment extends Fragment
{
    /**
     * Null until the first layout pass; the listener skips its animation while it is null.
     */
    private ImageView pointer = null;

    private float targetAngle = 0;
    private float currentAngle= 0;
    /**
     * Half the fragment height, measured at layout and reused by the translate animation on
     * versions before API 11.
     */
    private int   pointerOffset = 0;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView (inflater, container, savedInstanceState);

        final View view = inflater.inflate (R.layout.job_speedometer_fragment, container, false);
        
        ViewTreeObserver vto = view.getViewTreeObserver ();

        if (vto.isAlive ())
        {
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener ()
            {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout ()
                {
                    if (getActivity () == null)
                        return;
                    
                    // Removed first so the pointer is created only once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        view.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
                    else
                        view.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
    
                    int width = view.getWidth ();
                    int height = view.getHeight ();
    
                    FragmentActivity activity = getActivity ();
                    if (activity == null)
                    {
                        ViewTreeObserver vto = view.getViewTreeObserver ();
                        if (vto.isAlive ())
                            vto.addOnGlobalLayoutListener (this);
                        return;
                    }
    
                    pointer = new ImageView (activity);
                    pointer.setImageResource (R.drawable.speedometer_pointer);
                    pointer.setLayoutParams (new ViewGroup.LayoutParams (width, height));
                    pointer.setScaleType (ImageView.ScaleType.CENTER_CROP);
    
                    ViewGroup v = (ViewGroup) view.findViewById (R.id.Container);
                    v.addView (pointer);
    
                    // setTranslationY exists from API 11 on; below that, the same offset is
                    // applied by a zero-length translate animation added to each animation set.
                    pointerOffset = height / 2;
                    if (android.os.Build.VERSION.SDK_INT >= 11)
                        pointer.setTranslationY (pointerOffset);
                    
                    if (pointer != null)
                    {
                        AnimationSet set = new AnimationSet (true);
                        
                        if (android.os.Build.VERSION.SDK_INT < 11)
                        {
                            TranslateAnimation trans = new TranslateAnimation(
                                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                                    Animation.ABSOLUTE, pointerOffset, Animation.ABSOLUTE, pointerOffset);
                            trans.setFillAfter (true);
                            trans.setDuration (0);
                            set.addAnimation (trans);
                        }
                        
                        // If throughput reports arrive before the first layout, targetAngle
                        // already holds the latest one, so this first animation turns the pointer
                        // straight to it; otherwise both angles are 0 and nothing visibly moves.
                        RotateAnimation anim = new RotateAnimation (
                                currentAngle, targetAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                        anim.setDuration (600);
                        anim.setFillAfter (true);
                        set.addAnimation (anim);
    
                        // Updated before the next animation is built, so the next turn starts
                        // where this one ends.
                        currentAngle = targetAngle;
                        set.setFillAfter (true);
                        pointer.startAnimation (set);
                    }
                }
    
            });
        }
        
        // Reset here, before the layout callback or the listener registered in onActivityCreated
        // can change them, so a recreated view starts its pointer from zero.
        currentAngle = 0;
        targetAngle = 0;

        return view;
    }
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated (savedInstanceState);
        
        NxDroid nxDroid =  NxDroid.sharedInstance ();
        
        // The Handler is created on the thread calling onActivityCreated, the main thread, so
        // runnables posted from the listener run there and may touch views.
        speedListener = new SpeedListener (new Handler ());
        
        nxDroid.addJobExecutionListener (speedListener);
    }
    
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView ();
        
        NxDroid nxDroid = NxDroid.sharedInstance ();
        // Pairs with the registration in onActivityCreated, so reports stop once the view, and the
        // pointer it animates, is gone.
        nxDroid.removeJobExecutionListener (speedListener);
        speedListener = null;
    }
    
    private SpeedListener speedListener;
    
    private final class SpeedListener extends JobExecutionListener
    {
        Handler handler = new Handler ();
        
        public SpeedListener (Handler handler)
        {
            this.handler = handler;
        }

        /**
         * Only throughput reports move the pointer; the other events are ignored.
         */
        @Override
        public void onUpdatedProgress (float overallProgress, float taskProgress) { }
        
        @Override
        public void onSmsUpdateState (Integer totalContacts, String currentContact) { }
        
        @Override
        public void onNewThroughputInfo (long throughput)
        {
            // Pointer angles for the speed calibration points; the angle is interpolated linearly between them
            final int [] angles = new int []{ 0, 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 180, };
            final float [] speeds = new float []{ 0, 0, 1000f, 5000f, 10000f, 25000f, 50000f, 125000f, 250000f, 375000f, 500000f, 550000f, };
            
            // For example, a throughput of 7500000 gives 7500 here.
            float speedInKbps = (float) throughput / 1000f;
            
            float currentSpeed = 0;
            float initialAngle = 0; // in degrees
            float slope = 0;
            
            // For a zero or negative speed, slope stays 0 and initialAngle is 0, so the pointer
            // goes to 0 degrees.
            if (speedInKbps <= 0)
            {
                currentSpeed = 1;
                initialAngle = angles[0];
            }
            else
            {
                boolean found = false;
                
                // Finds the first calibration speed at or above the reading and interpolates back
                // from that point using the slope of the segment below it. For 7500 it stops at
                // 10000 (54 degrees); the slope is (54 - 36) / (10000 - 5000) = 0.0036, and the
                // angle is 54 + (7500 - 10000) * 0.0036 = 45. The loop starts at 1 and speedInKbps
                // is positive here, so the zero-width segment between the two leading zeros is
                // never chosen.
                for (int i = 1; i <= speeds.length - 1; ++i)
                    if (speedInKbps <= speeds[i])
                    {
                        slope = (float) (angles[i] - angles[i - 1]) / (speeds[i] - speeds[i - 1]);
                        
                        currentSpeed = speeds[i];
                        initialAngle = angles[i];
                        
                        found = true;
                        break;
                    }
                
                // Readings above 550000 are clamped to the last point, giving 180 degrees with
                // slope 0.
                if (!found)
                {
                    currentSpeed = speedInKbps = speeds[speeds.length - 1];
                    initialAngle = angles[angles.length - 1];
                }
            }
            
            targetAngle = initialAngle + (speedInKbps - currentSpeed) * slope;
            
            // startAnimation replaces any running animation, and the new one starts from
            // currentAngle, so if a previous 600 ms turn has not finished, the pointer jumps to
            // that turn's end angle first.
            handler.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    if (pointer != null)
                    {
                        AnimationSet set = new AnimationSet (true);
                        
                        if (android.os.Build.VERSION.SDK_INT < 11)
                        {
                            TranslateAnimation trans = new TranslateAnimation(
                                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                                    Animation.ABSOLUTE, pointerOffset, Animation.ABSOLUTE, pointerOffset);
                            trans.setFillAfter (true);
                            trans.setDuration (0);
                            set.addAnimation (trans);
                        }
                        
                        RotateAnimation anim = new RotateAnimation (
                                currentAngle, targetAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                        anim.setDuration (600);
                        anim.setFillAfter (true);
                        set.addAnimation (anim);

                        currentAngle = targetAngle;
                        set.setFillAfter (true);
                        pointer.startAnimation (set);
                    }
                }
            });
        }
        
        @Override
        public void onYouTubePlayerRequested () { }
        
        @Override
        public void onWebViewNeedRefresh (WebView webView) { }
        
        @Override
        public void onTaskStarted (RunningTask task, float taskProgress, float overallProgress) { }
        
        @Override
        public void onTaskResult (TaskReport report) { }
        
        @Override
        public void onTaskTransferredData (RunningTask task, int newlyTransferredByteCount) { }
        
        @Override
        public void onTaskRttData (RunningTask task, int rtt) { }
        
        @Override
        public void onTaskEnded (RunningTask task, float taskProgress, float overallProgress) { }
        
        @Override
        public void onJobStarted (RunningJob job, float jobProgress, float overallProgress) { }
        
        @Override
        public void onJobEndedWithJobProgress (float jobProgress, float overallProgress) { }
        
        @Override
        public void onCycleStartedWithJobProgress (float jobProgress, float overallProgress) { }
        
        @Override
        public void onCycleEndedWithJobProgress (float jobProgress, float overallProgress) { }
        
        @Override
        public void onCancel (RunningTask task) { }
    };
}
