/*
 * Hosts a YouTube player as a child fragment and passes the player, once ready, to the shared
 * NxDroid instance. onCreateView reads an API key from the app manifest's metadata, puts a
 * YouTubePlayerSupportFragment into the Container view and starts its initialisation.
 * PlayerInitListener then reports the outcome to NxDroid.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test.job;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public final class YouTubeFragment extends Fragment
{
    private String apiKey = null;
    private YouTubePlayer player = null;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView (inflater, container, savedInstanceState);
        
        try
        {
            Context context = getActivity ().getApplicationContext ();
            
            ApplicationInfo ai = context.getPackageManager ().getApplicationInfo (
                    context.getPackageName (), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            
            Bundle bundle = ai.metaData;
            
            // The key is read under this metadata name; if the package lookup fails, the exception
            // is printed and apiKey stays null, which is still passed to initialize.
            apiKey = bundle.getString ("com.google.android.maps.v2.API_KEY");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace ();
        }
        
        View view = inflater.inflate (R.layout.job_youtube_fragment, container, false);

        YouTubePlayerSupportFragment youtubeFragment = YouTubePlayerSupportFragment.newInstance ();
        FragmentTransaction transaction = getChildFragmentManager ().beginTransaction ();
        transaction.replace (R.id.Container, youtubeFragment);
        transaction.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Commits even if the activity has already saved its state, in which case the transaction
        // may be lost on restore.
        transaction.commitAllowingStateLoss ();
        
        // Initialisation completes later through the listener, not within this call.
        youtubeFragment.initialize (apiKey, new PlayerInitListener ());
        
        return view;
    }
    
    private final class PlayerInitListener implements YouTubePlayer.OnInitializedListener
    {
        @Override
        public void onInitializationFailure (YouTubePlayer.Provider provider, YouTubeInitializationResult result)
        {
            // The failure reason reaches NxDroid only as the result's string form.
            NxDroid.sharedInstance ().youTubePlayerNotReady (result.toString ());
        }

        @Override
        public void onInitializationSuccess (YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
        {
            YouTubeFragment.this.player = player;
            // The chromeless style shows the video without player controls.
            YouTubeFragment.this.player.setPlayerStyle (YouTubePlayer.PlayerStyle.CHROMELESS);
            
            NxDroid.sharedInstance ().setYouTubePlayer (YouTubeFragment.this.player);
        }
    }
}
