/*
 * A settings row built in two layers: the constructor inflates the outer row layout into this
 * view, then initViews inflates the subclass layout (getLayout) into its selectable_row container.
 * initViews also fills title and description from XML attributes using the subclass's styleable
 * array and indices, and turns any click on that row into a call to every registered
 * RowClickListener. setupViews, which subclasses supply, runs last in every constructor, so
 * subclasses can find their own views inside selectableRow. An optional nested row of further
 * options can be attached with addSecondRow and is shown or hidden by row clicks.
 */
package ch.dorlevan.nxdroid.app.ui.settings.settingWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for different options
 */
public abstract class SettingOptionBase extends LinearLayout {

    /**
     * Null when the view is built from code, in which case both initViews and the subclass
     * setupViews skip reading attributes and the texts come only from the setters.
     */
    AttributeSet attrs;

    /**
     * Inflating with attachToRoot set returns the parent that was passed in, so this is this view
     * itself; second_row is later looked up inside it.
     */
    LinearLayout rootView;

    /**
     * Child requires these elements, can be defined in xml when subclass
     */
    LinearLayout selectableRow;
    TextView titleView;
    TextView descriptionView;

    // Possible row already which has more settings
    LinearLayout secondRow;

    LayoutInflater inflater;
    /**
     * Initialized before any constructor body runs, so a subclass setupViews can already register
     * listeners while the base constructor is still executing.
     */
    List<RowClickListener> rowClickListeners = new LinkedList<>();
    Context context;

    public SettingOptionBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.attrs = attrs;
        rootView = (LinearLayout) inflater.inflate(R.layout.setting_option, this, true);
        // initViews must come before setupViews: subclasses look up their own views inside
        // selectableRow, which only exists once initViews has run.
        initViews();
        setupViews();
    }

    public SettingOptionBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.attrs = attrs;
        rootView = (LinearLayout) inflater.inflate(R.layout.setting_option, this, true);
        initViews();
        setupViews();
    }

    /**
     * Constructor for use from code: attrs is null, the width fills the parent, and secondOption
     * chooses the layout used for a nested option.
     */
    public SettingOptionBase(Context context, boolean secondOption) {
        super(context, null, 0);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.attrs = null;
        rootView = (LinearLayout) inflater.inflate(secondOption ? R.layout.setting_second_option : R.layout.setting_option, this, true);
        initViews();
        setupViews();
    }

    private void initViews() {
        // With a parent given, inflate attaches the subclass layout to it and returns that parent,
        // so selectableRow is the selectable_row container itself and the click listener covers
        // the whole row.
        selectableRow = (LinearLayout) inflater.inflate(getLayout(), (LinearLayout)rootView.findViewById(R.id.selectable_row));
        selectableRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked(v);
            }
        });
        titleView = (TextView) selectableRow.findViewById(R.id.setting_option_title);
        descriptionView = (TextView) selectableRow.findViewById(R.id.setting_option_description);
        if (attrs != null) {
            // The attribute array and the title and description indices all come from the
            // subclass, so each option type reads its own declared attributes.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, getStyleable(), 0, 0);
            try {
                titleView.setText(a.getString(getStyleableTitle()));
                descriptionView.setText(a.getString(getStyleableDescription()));
                // The description is made visible only when the attribute text is non-empty;
                // otherwise its visibility stays as the layout defines it.
                if (!descriptionView.getText().toString().isEmpty()) {
                    descriptionView.setVisibility(VISIBLE);
                }
            } finally {
                a.recycle();
            }
        }
    }

    public void setSettingTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Unlike the attribute path, this always makes the description visible, even when the text
     * passed is empty.
     */
    public void setSettingDescription(String description) {
        descriptionView.setText(description);
        descriptionView.setVisibility(VISIBLE);
    }


    /**
     * Adds to the list rather than replacing: every listener runs on each row click, so
     * registering the same listener twice runs it twice.
     */
    public void setOnRowClickListener(RowClickListener clickListener) {
        rowClickListeners.add(clickListener);
    }

    public void addSecondRow(SettingOptionBase optionBase) {
        addSecondRow(optionBase, false);
    }

    /**
     * Each call registers one more toggle listener, so after two calls a single click toggles
     * twice and the second row appears to stay unchanged.
     */
    protected final void addSecondRow(SettingOptionBase optionBase, boolean defaultVisible) {
        secondRow = (LinearLayout)rootView.findViewById(R.id.second_row);
        secondRow.addView(optionBase);
        secondRow.setVisibility(defaultVisible ? VISIBLE : GONE);
        setOnRowClickListener(new RowClickListener() {
            @Override
            public void onRowClick() {
                // GONE becomes VISIBLE; VISIBLE or INVISIBLE becomes GONE.
                secondRow.setVisibility(secondRow.getVisibility() == GONE ? VISIBLE : GONE);
            }
        });
    }


    protected void onRowClicked(View view) {
        // Listeners run in the order they were registered.
        for (RowClickListener rowListener : rowClickListeners) {
            rowListener.onRowClick();
        }
    }

    /**
     * Called from the base constructor before the subclass's field initializers run, so any
     * subclass field assigned here must be declared without an initializer.
     */
    abstract void setupViews();

    abstract int getLayout();

    abstract int[] getStyleable();

    abstract int getStyleableTitle();

    abstract int getStyleableDescription();

    public interface RowClickListener {
        void onRowClick();
    }

}
