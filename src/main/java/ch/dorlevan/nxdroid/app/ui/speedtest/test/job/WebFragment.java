/*
 * Shows the web page of the running browsing task in a frame that ignores touches. onCreateView
 * makes a fresh WebView and installs it through setWebView2. setWebView2 detaches the previously
 * shown view, places the new one alone in the Container frame and registers it with the shared
 * NxDroid instance.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test.job;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;

public final class WebFragment extends Fragment
{
    private View layout;
    private WebView webView = null;
    // The WebView made in onCreateView. A WebView handed in through setWebView2 belongs to the
    // running browsing task and is not destroyed here.
    private WebView ownWebView = null;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView (inflater, container, savedInstanceState);

        // Create the view
        layout = inflater.inflate (R.layout.job_web_fragment, container, false);
        
        WebView oldWebView = ownWebView;
        ownWebView = new WebView (getActivity ().getApplicationContext ());
        // Installed before the old view is destroyed, so setWebView2 has already taken the old one
        // out of its parent.
        setWebView2 (ownWebView);
        if (oldWebView != null)
            oldWebView.destroy ();

        return layout;
    }
    
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView ();
        
        // While layout is null, setWebView2 only records the web view and neither attaches nor
        // registers it.
        layout = null;
    }
    
    @SuppressLint("NewApi")
    public void setWebView2 (WebView webView)
    {
        if (this.webView != null)
        {
            FrameLayout parent = (FrameLayout) this.webView.getParent ();
            if (parent != null)
                parent.removeView (this.webView);
        }
        
        this.webView = webView;
        
        if (this.webView != null && layout != null)
        {
            // The listener returns true and so consumes every touch; the user cannot scroll or tap
            // the page.
            this.webView.setOnTouchListener (new View.OnTouchListener ()
            {
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    return true;
                }
            });
            
            this.webView.setVerticalScrollBarEnabled (false);
            this.webView.setHorizontalScrollBarEnabled (false);
            
            if (Build.VERSION.SDK_INT >= 19)
                this.webView.setLayerType (View.LAYER_TYPE_SOFTWARE, null);

            FrameLayout parent = (FrameLayout) this.webView.getParent ();
            if (parent != null)
                parent.removeView (this.webView);

            FrameLayout container = (FrameLayout) layout.findViewById (R.id.Container);
            // Clearing the frame keeps exactly one web view in it.
            container.removeAllViews ();

            container.addView (this.webView);
            
            NxDroid.sharedInstance ().setWebView (this.webView);
        }
    }
}
