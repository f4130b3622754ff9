/*
 * Shows how well everyday activities would run at measured speeds, as rows of zero to five filled
 * bars. newInstance stores up to three speeds in fields. onCreateView keeps the inflater, attaches
 * the anonymous adapter and calls buildItems, which turns each non-null speed into ComparisonItem
 * rows using computeRating's five thresholds. The adapter and buildItems share the items list:
 * buildItems rebuilds it and notifies the adapter, which reads it again for every row it draws.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test.comparison;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import java.util.ArrayList;
import java.util.List;

public final class ComparisonFragment extends ListFragment
{
    /**
     * Row data, refilled by buildItems; the order of the adds is the order in which rows appear.
     */
    private List<ComparisonItem> items = new ArrayList<ComparisonItem>();
    
    private Integer messagingSpeed;
    private Integer downloadSpeed;
    private Integer uploadSpeed;
    
    /**
     * A null speed leaves out every row that depends on it; for example, passing only a download
     * speed yields the eight download rows and nothing else.
     */
    static public ComparisonFragment newInstance (Integer messagingSpeed, Integer downloadSpeed, Integer uploadSpeed)
    {
        ComparisonFragment comparisonFragment = new ComparisonFragment ();
        
        comparisonFragment.messagingSpeed = messagingSpeed;
        comparisonFragment.downloadSpeed = downloadSpeed;
        comparisonFragment.uploadSpeed = uploadSpeed;
        
        return comparisonFragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView (inflater, container, savedInstanceState);

        View view = inflater.inflate (R.layout.speedtest_comparison_fragment, container, false);
        
        // getView inflates rows with this inflater, so it is stored ahead of setListAdapter and
        // buildItems, before the adapter can be asked to draw anything.
        this.inflater = inflater;
        
        setListAdapter (adapter);
        
        buildItems (getActivity ());
        
        return view;
    }
    
    private LayoutInflater inflater;
    
    /**
     * Row views are recycled: a row is inflated only when convertView is null, and its five bar
     * views are looked up once and cached in a ViewHolder kept as the view's tag.
     */
    final private BaseAdapter adapter = new BaseAdapter ()
    {
        private final class ViewHolder
        {
            TextView title;
            
            /**
             * There are always five bars, one per rating step; bar i is lit when i is below the
             * row's rating.
             */
            LinearLayout[] ratingBars; 
        };
        
        @Override
        public final long getItemId (int position)
        {
            return (long) position;
        }
        
        @Override
        public final Object getItem (int position)
        {
            return items != null ? items.get (position) : null;
        }
        
        @Override
        public final int getCount ()
        {
            return items != null ? items.size () : 0;
        }
        
        @Override
        public final View getView (int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            
            if (convertView == null)
            {
                convertView = inflater.inflate (R.layout.speedtest_comparison_row, null);
                
                holder          = new ViewHolder ();
                holder.title    = (TextView) convertView.findViewById (R.id.Title);
                holder.ratingBars = new LinearLayout[5];
                holder.ratingBars[0] = (LinearLayout) convertView.findViewById (R.id.Rating1);
                holder.ratingBars[1] = (LinearLayout) convertView.findViewById (R.id.Rating2);
                holder.ratingBars[2] = (LinearLayout) convertView.findViewById (R.id.Rating3);
                holder.ratingBars[3] = (LinearLayout) convertView.findViewById (R.id.Rating4);
                holder.ratingBars[4] = (LinearLayout) convertView.findViewById (R.id.Rating5);
                
                convertView.setTag (holder);
            }
            else
                holder = (ViewHolder) convertView.getTag ();
            
            ComparisonItem item = items.get (position);
            
            holder.title.setText (item.title);
            
            // Both loops run on every bind because a recycled row still carries the colours of its
            // previous item. With rating 3, bars 0 to 2 get the primary colour and bars 3 and 4
            // the background colour; computeRating keeps the rating within 0..5, so the indexes
            // stay inside the array.
            for (int i = 0; i < item.rating; ++i)
                holder.ratingBars[i].setBackgroundColor (ContextCompat.getColor (
                        getContext (), R.color.primary));
            for (int i = item.rating; i < 5; ++i)
                holder.ratingBars[i].setBackgroundColor (ContextCompat.getColor (
                        getContext (), R.color.background));
            
            return convertView;
        }
    };
    
    /**
     * Clearing first makes repeated calls rebuild the list instead of appending duplicate rows;
     * the context supplies the row titles.
     */
    private synchronized void buildItems (Context context)
    {
        items.clear ();
        
        if (messagingSpeed != null)
        {
            // Here lower values score higher: for 1200 the checks against 500 and 1000 fail and
            // the one against 1500 passes, giving 3; anything above 2500 gets 0.
            int rating = computeRating (2500, 2000, 1500, 1000, 500, messagingSpeed, false);
            ComparisonItem instantMessaging = new ComparisonItem (
                    context.getString (R.string.comparison_instant_messaging), rating);
            
            items.add (instantMessaging);
        }
        
        if (downloadSpeed != null)
        {
            // Each activity has its own ascending thresholds for the same download speed. For
            // 150000 on this row, 400000 and 200000 are not reached but 135000 is, so the row gets
            // 3 bars.
            int rating = computeRating (80000, 100000, 135000, 200000, 400000, downloadSpeed, true);
            ComparisonItem downloadPhotos = new ComparisonItem (
                    context.getString (R.string.comparison_download_photos), rating);
            
            items.add (downloadPhotos);
            
            rating = computeRating (1000000, 1500000, 2000000, 3000000, 5000000, downloadSpeed, true);
            ComparisonItem downloadApps = new ComparisonItem (
                    context.getString (R.string.comparison_download_apps), rating);
            
            items.add (downloadApps);
            
            rating = computeRating (400000, 550000, 700000, 850000, 1000000, downloadSpeed, true);
            ComparisonItem videoStreaming = new ComparisonItem (
                    context.getString (R.string.comparison_video_streaming), rating);
                    
            items.add (videoStreaming);
            
            rating = computeRating (1500000, 2000000, 2500000, 3000000, 4000000, downloadSpeed, true);
            ComparisonItem videoStreamingHd = new ComparisonItem (
                    context.getString (R.string.comparison_video_streaming_hd), rating);
                    
            items.add (videoStreamingHd);
            
            rating = computeRating (75000, 100000, 125000, 185000, 375000, downloadSpeed, true);
            ComparisonItem checkEmail = new ComparisonItem (
                    context.getString (R.string.comparison_check_email), rating);
            
            items.add (checkEmail);
            
            rating = computeRating (200000, 300000, 500000, 800000, 1200000, downloadSpeed, true);
            ComparisonItem webBrowsing = new ComparisonItem (
                    context.getString (R.string.comparison_web_browsing), rating);
            
            items.add (webBrowsing);
            
            rating = computeRating (100000, 150000, 200000, 250000, 300000, downloadSpeed, true);
            ComparisonItem socialNetworks = new ComparisonItem (
                    context.getString (R.string.comparison_social_networks), rating);
            
            items.add (socialNetworks);
            
            rating = computeRating (100000, 160000, 225000, 285000, 350000, downloadSpeed, true);
            ComparisonItem musicStreaming = new ComparisonItem (
                    context.getString (R.string.comparison__music_streaming), rating);
            
            items.add (musicStreaming);
        }
        
        if (uploadSpeed != null)
        {
            int rating = computeRating (400000, 550000, 800000, 1200000, 2000000, uploadSpeed, true);
            ComparisonItem uploadVideos = new ComparisonItem (
                    context.getString (R.string.comparison_upload_videos_files), rating);
            
            items.add (uploadVideos);
        }
        
        // Without this notification the list would keep showing the previous rows.
        adapter.notifyDataSetChanged ();
    }
    
    /**
     * The thresholds are tested from five stars down and the first one met wins, so with
     * maximumBetter they must ascend from one star to five, and without it they must descend. A
     * value that meets no threshold falls through to 0.
     */
    private static int computeRating (int minimumToScoreOneStar, int minimumToScoreTwoStars,
            int minimumToScoreThreeStars, int minimumToScoreFourStars, int minimumToScoreFiveStars,
            int speed, boolean maximumBetter)
    {
        int rating = 0;
        
        if (maximumBetter)
        {
            if (speed >= minimumToScoreFiveStars)
                return 5;
            if (speed >= minimumToScoreFourStars)
                return 4;
            if (speed >= minimumToScoreThreeStars)
                return 3;
            if (speed >= minimumToScoreTwoStars)
                return 2;
            if (speed >= minimumToScoreOneStar)
                return 1;
        }
        else
        {
            if (speed <= minimumToScoreFiveStars)
                return 5;
            if (speed <= minimumToScoreFourStars)
                return 4;
            if (speed <= minimumToScoreThreeStars)
                return 3;
            if (speed <= minimumToScoreTwoStars)
                return 2;
            if (speed <= minimumToScoreOneStar)
                return 1;
        }
        
        return rating;
    }
}
