package android.support.v7.recyclerview;

public final class R {
  public static final class styleable {
    public static final int FontFamilyFont_font = 1;
    public static final int FontFamilyFont_fontStyle = 0;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
    public static final int RecyclerView_android_descendantFocusability = 1;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 6;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
    public static final int RecyclerView_layoutManager = 2;
    public static final int RecyclerView_reverseLayout = 4;
    public static final int RecyclerView_spanCount = 3;
    public static final int RecyclerView_stackFromEnd = 5;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] RecyclerView = new int[] { 16842948, 16842993, 2130772327, 2130772328, 2130772329, 2130772330, 2130772331, 2130772332, 2130772333, 2130772334, 2130772335 };
    
    static {
      FontFamily = new int[] { 2130772266, 2130772267, 2130772268, 2130772269, 2130772270, 2130772271 };
      FontFamilyFont = new int[] { 2130772272, 2130772273, 2130772274 };
    }
  }
  
  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131427430;
    public static final int compat_button_inset_vertical_material = 2131427431;
    public static final int compat_button_padding_horizontal_material = 2131427432;
    public static final int compat_button_padding_vertical_material = 2131427433;
    public static final int compat_control_corner_material = 2131427434;
    public static final int fastscroll_default_thickness = 2131427467;
    public static final int fastscroll_margin = 2131427468;
    public static final int fastscroll_minimum_range = 2131427469;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131427477;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131427478;
    public static final int item_touch_helper_swipe_escape_velocity = 2131427479;
    public static final int notification_action_icon_size = 2131427484;
    public static final int notification_action_text_size = 2131427485;
    public static final int notification_big_circle_margin = 2131427486;
    public static final int notification_content_margin_start = 2131427360;
    public static final int notification_large_icon_height = 2131427487;
    public static final int notification_large_icon_width = 2131427488;
    public static final int notification_main_column_padding_top = 2131427361;
    public static final int notification_media_narrow_margin = 2131427362;
    public static final int notification_right_icon_size = 2131427489;
    public static final int notification_right_side_padding_top = 2131427356;
    public static final int notification_small_icon_background_padding = 2131427490;
    public static final int notification_small_icon_size_as_large = 2131427491;
    public static final int notification_subtext_size = 2131427492;
    public static final int notification_top_pad = 2131427493;
    public static final int notification_top_pad_large_text = 2131427494;
  }
}
