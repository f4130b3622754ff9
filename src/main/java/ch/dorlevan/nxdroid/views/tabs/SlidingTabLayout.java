package ch.dorlevan.nxdroid.views.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager: one tab per page, titled with the adapter's page title. Tapping a
 * tab selects its page, and a line under the selected tab follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colours of the line under the selected tab and of the dividers between tabs.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int DIVIDER_THICKNESS_DP = 1;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    private int tabTextColor = Color.BLACK;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * True gives every tab the same width, sharing the whole row.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The default look for a tab row on the coloured toolbar: white titles, a white line under the
     * selected tab and no dividers. A colorizer set afterwards replaces the colours.
     */
    public void setupTabs() {
        tabTextColor = Color.WHITE;
        tabStrip.colorizer = new SimpleTabColorizer(Color.WHITE, Color.TRANSPARENT);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(tabTextColor);
            }
        }
        tabStrip.invalidate();
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager's page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title : "");
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tab.setLayoutParams(lp);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
            tab.setSelected(i == viewPager.getCurrentItem());
        }
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(tabTextColor);
        textView.setAllCaps(true);
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void scrollToTab(int position, float offset) {
        final int count = tabStrip.getChildCount();
        if (count == 0 || position < 0 || position >= count) {
            return;
        }
        View selected = tabStrip.getChildAt(position);
        int target = selected.getLeft() + (int) (offset * selected.getWidth());
        // Keeps the selected tab a little in from the left edge.
        target -= (int) (TAB_PADDING_DP * 3 * getResources().getDisplayMetrics().density);
        scrollTo(Math.max(0, target), 0);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    private static final class SimpleTabColorizer implements TabColorizer {
        private final int indicatorColor;
        private final int dividerColor;

        SimpleTabColorizer(int indicatorColor, int dividerColor) {
            this.indicatorColor = indicatorColor;
            this.dividerColor = dividerColor;
        }

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColor;
        }

        @Override
        public int getDividerColor(int position) {
            return dividerColor;
        }
    }

    /**
     * Holds the tabs and draws the selection line under them and the dividers between them.
     */
    private static final class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final Paint dividerPaint = new Paint();
        private final int indicatorThickness;
        private final int dividerThickness;
        private TabColorizer colorizer = new SimpleTabColorizer(Color.DKGRAY, Color.TRANSPARENT);
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (INDICATOR_THICKNESS_DP * density);
            dividerThickness = Math.max(1, (int) (DIVIDER_THICKNESS_DP * density));
            dividerPaint.setStrokeWidth(dividerThickness);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int height = getHeight();
            final int count = getChildCount();
            if (count == 0 || selectedPosition < 0 || selectedPosition >= count) {
                return;
            }

            // The line runs under the selected tab, sliding towards the next one while scrolling.
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorizer.getIndicatorColor(selectedPosition);
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                if (selectionOffset > 0.5f) {
                    color = colorizer.getIndicatorColor(selectedPosition + 1);
                }
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);

            // Dividers between neighbouring tabs, over the middle half of the height.
            int top = height / 4;
            int bottom = height - top;
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                dividerPaint.setColor(colorizer.getDividerColor(i));
                canvas.drawLine(child.getRight(), top, child.getRight(), bottom, dividerPaint);
            }
        }
    }
}
