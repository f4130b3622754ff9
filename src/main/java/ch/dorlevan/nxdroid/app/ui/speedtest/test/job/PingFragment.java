/*
 * Shows a spinning background image during the ping stage. After the first layout pass, when the
 * fragment's height is known, an ImageView of that height is created, shifted down by half of it
 * and added to the Container view. The image is then rotated endlessly about the midpoint of its
 * bottom edge. On API 11 and later the shift uses setTranslationY; older versions get it from a
 * zero-length translate animation combined with the rotation. The interpolator invalidates the
 * whole fragment view on every animation step.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test.job;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bo.com.viva.velocimetro.R;

public final class PingFragment extends Fragment
{
    private ImageView backgroundView = null;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView (inflater, container, savedInstanceState);

        final View view = inflater.inflate (R.layout.job_ping_fragment, container, false);
        
        // Sizes are zero until layout, so the image is built in a global layout listener rather
        // than directly here.
        ViewTreeObserver vto = view.getViewTreeObserver ();
        
        if (vto.isAlive ())
        {
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener ()
            {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout ()
                {
                    // Returning here leaves the listener registered, so the work is retried on the
                    // next layout pass.
                    if (getActivity () == null)
                        return;
                    
                    // The listener is removed first so that the image is created and added only
                    // once; removeOnGlobalLayoutListener exists from Jelly Bean on, and earlier
                    // versions only have the older name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        view.getViewTreeObserver ().removeOnGlobalLayoutListener (this);
                    else
                        view.getViewTreeObserver ().removeGlobalOnLayoutListener (this);
    
                    int height = view.getHeight ();
                    
                    backgroundView = new ImageView (getActivity ());
                    backgroundView.setImageResource (R.drawable.speedometer_all_circle_white);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (
                            ViewGroup.LayoutParams.MATCH_PARENT, height, 1);
                    backgroundView.setLayoutParams (params);
                    backgroundView.setScaleType (ImageView.ScaleType.CENTER_CROP);
                    
                    // On tablets the image may adjust its bounds to keep its aspect ratio.
                    if (getResources ().getBoolean (R.bool.isTablet))
                        backgroundView.setAdjustViewBounds (true);
                    
                    final int offset = height / 2;
    
                    if (android.os.Build.VERSION.SDK_INT >= 11)
                    {
                        backgroundView.setTranslationY (offset);
                        
                        // Posted so the animation starts after this callback returns, by which
                        // point backgroundView has been added to the container below.
                        view.post (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                // One full turn every 5000 ms, repeated without end; the pivot is
                                // half the image width across and its full height down.
                                RotateAnimation rotz = new RotateAnimation (
                                        0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                                rotz.setDuration (5000);
                                rotz.setFillAfter (true);
                                rotz.setRepeatCount (Animation.INFINITE);
                                rotz.setInterpolator (new InvalidatingInterpolator (view));
                                
                                backgroundView.startAnimation (rotz);
                            }
                        });
                    }
                    else
                    {
                        backgroundView.post (new Runnable ()
                        {
                            @Override
                            public void run ()
                            {
                                // Passing false lets each child keep its own interpolator; the
                                // zero-duration translate with fillAfter holds the downward offset
                                // for as long as the rotation runs, since setTranslationY is not
                                // available before API 11.
                                AnimationSet set = new AnimationSet (false);
                                
                                TranslateAnimation trans = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, offset);
                                trans.setFillAfter (true);
                                trans.setDuration (0);
                                set.addAnimation (trans);
                                
                                RotateAnimation anim = new RotateAnimation (
                                        0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                                anim.setDuration (5000);
                                anim.setFillAfter (true);
                                anim.setRepeatCount (Animation.INFINITE);
                                anim.setInterpolator (new InvalidatingInterpolator (view));
                                set.addAnimation (anim);
                                
                                backgroundView.startAnimation (set);
                            }
                        });
                    }
                    
                    ViewGroup v = (ViewGroup) view.findViewById (R.id.Container);
                    v.addView (backgroundView);
                }
    
            });
        }
        
        return view;
    }
    
    /**
     * Timing stays linear, but each call also invalidates the given view, so that view is redrawn
     * on every animation frame and not only the image.
     */
    private final class InvalidatingInterpolator extends LinearInterpolator
    {
        private View view;
        
        public InvalidatingInterpolator (View view)
        {
            this.view = view;
        }
        
        @Override
        public float getInterpolation (float input)
        {
            if (view != null)
                view.invalidate ();
            
            return super.getInterpolation (input);
        }
    };
}
