/*
 * Shows one result box with an optional header, image and footer, sized to the width given at
 * creation. Values set before the view exists are stored in fields and applied by onCreateView.
 * Once the view exists, setFooter and setImage update the views directly, and showing the image or
 * the footer hides the other.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

public final class ResultBoxFragment extends Fragment {
   private String footerText;
   private String headerText;
   private ImageView imageView;
   /**
    * -1 stands for no image, so onCreateView hides the image view.
    */
   private int imageRes = -1;
   private View rootView;
   private TextView headerView;
   private int boxWidth;
   private TextView footerView;

   /**
    * The width becomes the box's layout width; the height wraps its content.
    */
   public static ResultBoxFragment newInstance(String header, int width) {
      ResultBoxFragment fragment = new ResultBoxFragment();
      fragment.headerText = header;
      fragment.boxWidth = width;
      return fragment;
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      this.rootView = inflater.inflate(R.layout.job_result_box_fragment, container, false);
      // -2 is WRAP_CONTENT for the height.
      this.rootView.setLayoutParams(new LinearLayout.LayoutParams(this.boxWidth, -2));
      this.headerView = (TextView)this.rootView.findViewById(R.id.Header);
      this.imageView = (ImageView)this.rootView.findViewById(R.id.Image);
      this.footerView = (TextView)this.rootView.findViewById(R.id.Footer);
      // A null header hides the header view.
      if(this.headerText == null) {
         this.headerView.setVisibility(8);
      } else {
         this.headerView.setText(this.headerText);
      }

      if(this.imageRes >= 0) {
         this.imageView.setImageResource(this.imageRes);
      } else {
         this.imageView.setVisibility(8);
      }

      if(this.footerText == null) {
         this.footerView.setVisibility(8);
      } else {
         this.footerView.setText(this.footerText);
      }

      return this.rootView;
   }

   // Footer and image are exclusive: showing one hides the other
   public final void setFooter(String footer) {
      // getView is null before onCreateView, and in that case only the field is stored.
      if(this.getView() != null) {
         if(footer == null) {
            this.footerView.setVisibility(8);
         } else {
            this.footerView.setText(footer);
            this.footerView.setVisibility(0);
            // The two setters call each other only with hiding values, so setImage(-1) and
            // setFooter(null) take their hiding branches and the recursion stops after one step.
            this.setImage(-1, null);
         }
      } else {
         this.footerText = footer;
      }
   }

   public final void setImage(int imageRes, Animation anim) {
      if(this.getView() != null) {
         // Ids of 0 or below hide the image and stop any animation running on it.
         if(imageRes <= 0) {
            this.imageView.clearAnimation();
            this.imageView.setVisibility(8);
         } else {
            this.imageView.setImageResource(imageRes);
            this.imageView.setVisibility(0);
            this.setFooter(null);
            if(anim != null) {
               this.imageView.startAnimation(anim);
            }
         }
      } else {
         // Only the id is stored; the animation is not kept for onCreateView.
         this.imageRes = imageRes;
      }
   }
}
