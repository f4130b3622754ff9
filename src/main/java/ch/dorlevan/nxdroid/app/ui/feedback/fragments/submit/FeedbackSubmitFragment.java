/*
 * Shows the feedback choices as two category sections, Data and Voice. Each section is a child
 * fragment that adds one row fragment per problem type. Tapping a row hands a FeedbackEventItem to
 * the activity if it implements FeedbackItemListener. Registration, the background-monitoring
 * setting and the licence decide whether the list appears or a message replaces it. A server
 * listener, held from onActivityCreated to onDestroyView, re-runs that decision whenever a
 * configuration refresh ends.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.License;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ServerConfiguration;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FeedbackSubmitFragment extends Fragment {
    private ViewGroup categoryContainer;
    private View rootView;
    /**
     * Registered in onActivityCreated and removed and cleared in onDestroyView, so it is null
     * outside that span.
     */
    private ServerConfigListener serverCommListener;

    /**
     * Reacts only to the end of a configuration refresh; every other server callback is left
     * empty.
     */
    private final class ServerConfigListener extends ServerCommListener {
        private ServerConfigListener() {
        }

        ServerConfigListener(byte b) {
            this();
        }

        public final void onRefreshingConfigurationStart() {
        }

        public final void onRefreshingConfigurationEnd() {
            // Posting to the root view runs the refresh on the UI thread, where the warning text
            // and container may be changed.
            FeedbackSubmitFragment.this.rootView.post(new Runnable() {
                public final void run() {
                    FeedbackSubmitFragment.this.refreshWarningState();
                }
            });
        }

        public final void onJobListChange() {
        }

        public final void onPacketUploadStart() {
        }

        public final void onPacketUploadEnd() {
        }
    }

    /**
     * One category section: a title and one row fragment per feedback type, kept in the order of
     * the given list.
     */
    public static final class FeedbackCategoryFragment extends Fragment {
        private Types.UserFeedbackCategory category;
        private List<Types.UserFeedbackType> feedbackTypes;

        /**
         * Category and list are set as fields, not arguments, so onSaveInstanceState must write
         * them out for the fragment to survive recreation.
         */
        public static FeedbackCategoryFragment newInstance(Types.UserFeedbackCategory category, List<Types.UserFeedbackType> list) {
            FeedbackCategoryFragment categoryFragment = new FeedbackCategoryFragment();
            categoryFragment.category = category;
            categoryFragment.feedbackTypes = list;
            return categoryFragment;
        }

        public final void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);
            // Enums are stored as ordinals. For example, a list of SlowConnection and DropCall
            // becomes their two positions in UserFeedbackType, read back in onCreateView.
            bundle.putInt("category_key", this.category.ordinal());
            ArrayList arrayList = new ArrayList();
            for (Types.UserFeedbackType ordinal : this.feedbackTypes) {
                arrayList.add(Integer.valueOf(ordinal.ordinal()));
            }
            bundle.putIntegerArrayList("event_list_key", arrayList);
        }

        public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            int typeCount;
            super.onCreateView(layoutInflater, viewGroup, bundle);
            // Rebuilds the fields from the saved ordinals; a missing list leaves an empty one
            // instead of null.
            if (bundle != null) {
                this.category = Types.UserFeedbackCategory.values()[bundle.getInt("category_key")];
                this.feedbackTypes = new ArrayList();
                ArrayList integerArrayList = bundle.getIntegerArrayList("event_list_key");
                if (integerArrayList != null) {
                    Iterator it = integerArrayList.iterator();
                    while (it.hasNext()) {
                        this.feedbackTypes.add(Types.UserFeedbackType.values()[((Integer) it.next()).intValue()]);
                    }
                }
            }
            View rootView = layoutInflater.inflate(R.layout.feedback_list_header_fragment, viewGroup, false);
            String title = "";
            // Only Data and Voice have titles; any other category shows an empty title.
            if (this.category == Types.UserFeedbackCategory.Data) {
                title = getString(R.string.data);
            } else if (this.category == Types.UserFeedbackCategory.Voice) {
                title = getString(R.string.telephony);
            }
            ((TextView) rootView.findViewById(R.id.Title)).setText(title);
            // Rows are added only on first creation. After recreation the child fragment manager
            // restores the existing rows, and adding them again would duplicate each one.
            if (bundle == null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (this.feedbackTypes != null) {
                    typeCount = this.feedbackTypes.size();
                } else {
                    typeCount = 0;
                }
                for (int i2 = 0; i2 < typeCount; i2++) {
                    Types.UserFeedbackCategory category = this.category;
                    Types.UserFeedbackType userFeedbackType = this.feedbackTypes.get(i2);
                    // Only the final index gets the flag; with four types that is index 3, whose
                    // row then shows the bottom border.
                    boolean isLast = i2 == typeCount + -1;
                    // Row fields are set directly; FeedbackRowFragment saves and restores them
                    // itself through its own bundle keys.
                    FeedbackRowFragment feedbackRowFragment = new FeedbackRowFragment();
                    feedbackRowFragment.category = category;
                    feedbackRowFragment.lastItem = isLast;
                    feedbackRowFragment.feedbackType = userFeedbackType;
                    transaction.add(R.id.FeedbackItemContainer, feedbackRowFragment);
                }
                transaction.commit();
            }
            return rootView;
        }
    }

    /**
     * A single tappable problem row. It needs category, type and lastItem set before its view is
     * created, or it restores them from its saved bundle.
     */
    public static final class FeedbackRowFragment extends Fragment {
        Types.UserFeedbackCategory category;
        Types.UserFeedbackType feedbackType;
        boolean lastItem = false;

        public final void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);
            // Type, last-row flag and category go into the bundle, where onCreateView reads them
            // back after recreation.
            bundle.putInt("type_key", this.feedbackType.ordinal());
            bundle.putBoolean("last_item_key", this.lastItem);
            bundle.putInt("category_key", this.category.ordinal());
        }

        public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            final View rowView = layoutInflater.inflate(R.layout.feedback_list_row_fragment, viewGroup, false);
            if (bundle != null) {
                this.category = Types.UserFeedbackCategory.values()[bundle.getInt("category_key")];
                this.feedbackType = Types.UserFeedbackType.values()[bundle.getInt("type_key")];
                this.lastItem = bundle.getBoolean("last_item_key");
            }
            // Built once per view and captured by the click listener, so the activity always
            // receives this row's type and category.
            final FeedbackEventItem feedbackEventItem = new FeedbackEventItem(this.feedbackType, this.category);
            ((TextView) rowView.findViewById(R.id.Title)).setText(feedbackEventItem.getLabel(getActivity()));
            if (this.lastItem) {
                // The bottom border is made visible only on the last row of a section.
                rowView.findViewById(R.id.BottomBorder).setVisibility(View.VISIBLE);
            }
            rowView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    FragmentActivity activity = FeedbackRowFragment.this.getActivity();
                    // A tap does nothing when the row is detached or the activity does not
                    // implement FeedbackItemListener.
                    if (activity != null && (activity instanceof FeedbackItemListener)) {
                        ((FeedbackItemListener) activity).onFeedbackItemClicked(feedbackEventItem);
                    }
                }
            });
            return rowView;
        }
    }

    /**
     * Receives the item of whichever row was tapped, with the type and category that row was built
     * with.
     */
    public interface FeedbackItemListener {
        void onFeedbackItemClicked(FeedbackEventItem feedbackEventItem);
    }

    public static FeedbackSubmitFragment newInstance() {
        return new FeedbackSubmitFragment();
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = layoutInflater.inflate(R.layout.feedback_list_fragment, viewGroup, false);
        this.categoryContainer = (ViewGroup) this.rootView.findViewById(R.id.FeedbackCategoryContainer);
        // Both sections are added only on first creation; after recreation the child manager
        // brings them back with their saved lists.
        if (bundle == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Data problems in display order: these four types become the Data rows from top to
            // bottom.
            List arrayList = new ArrayList();
            arrayList.add(Types.UserFeedbackType.SlowConnection);
            arrayList.add(Types.UserFeedbackType.ImpossibleToConnect);
            arrayList.add(Types.UserFeedbackType.DataConnectionDropped);
            arrayList.add(Types.UserFeedbackType.BadVideoQuality);
            // Both sections share one container, in the order they are added, so Data comes before
            // Voice.
            transaction.add(R.id.FeedbackCategoryContainer, FeedbackCategoryFragment.newInstance(Types.UserFeedbackCategory.Data, arrayList), "DataFeedbacks");
            // A new list for Voice, so the Data fragment keeps the list it was given unchanged.
            arrayList = new ArrayList();
            arrayList.add(Types.UserFeedbackType.DropCall);
            arrayList.add(Types.UserFeedbackType.EchoInCall);
            arrayList.add(Types.UserFeedbackType.ImpossibleToHear);
            arrayList.add(Types.UserFeedbackType.ImpossibleToCall);
            transaction.add(R.id.FeedbackCategoryContainer, FeedbackCategoryFragment.newInstance(Types.UserFeedbackCategory.Voice, arrayList), "VoiceFeedbacks");
            transaction.commit();
        }
        return this.rootView;
    }

    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Registers before the first check so that a refresh ending later still updates the view.
        // The check then runs at once for the configuration already present.
        this.serverCommListener = new ServerConfigListener();
        NxDroid.sharedInstance().addServerCommListener(this.serverCommListener);
        refreshWarningState();
    }

    public final void onDestroyView() {
        super.onDestroyView();
        // Removed together with the view, because the listener's callback posts to rootView.
        NxDroid.sharedInstance().removeServerCommListener(this.serverCommListener);
        this.serverCommListener = null;
    }

    // Shows the category list only when the current licence allows user feedback
    private void refreshWarningState() {
        boolean backgroundMonitoring = Settings.getBackgroundMonitoring(getActivity().getApplicationContext());
        ServerConfiguration serverConfiguration = NxDroid.sharedInstance().getServerConfiguration();
        // Without a server configuration all flags stay false, so the client is treated as
        // unregistered.
        boolean isClientRegistered = false;
        boolean isPassiveMonitoringAllowed = false;
        boolean isUserFeedbackAllowed = false;
        if (serverConfiguration != null) {
            isClientRegistered = serverConfiguration.isClientRegistered();
            License license = serverConfiguration.getLicense();
            isPassiveMonitoringAllowed = license.isPassiveMonitoringAllowed();
            isUserFeedbackAllowed = license.isUserFeedbackAllowed();
        }
        boolean isWarningActive = false;
        boolean isContainerActive = false;
        // An unregistered client gets neither the list nor the licence warning; it ends with the
        // no-data text visible.
        if (!isClientRegistered) {
            isContainerActive = false;
            isWarningActive = false;
        } else if (backgroundMonitoring) {
            if (isPassiveMonitoringAllowed || isUserFeedbackAllowed) {
                isContainerActive = true;
            } else {
                isWarningActive = true;
                isContainerActive = false;
            }
        } else if (isUserFeedbackAllowed) {
            isContainerActive = true;
        } else {
            isWarningActive = true;
            isContainerActive = false;
        }
        // One text view carries both messages: the licence warning when a licence is missing,
        // otherwise the no-data text.
        TextView textView = (TextView) this.rootView.findViewById(R.id.WarningMsg);
        if (isWarningActive) {
            textView.setText(R.string.no_qoe_licences);
            textView.setVisibility(View.VISIBLE);
            this.categoryContainer.setVisibility(View.GONE);
        } else {
            textView.setText(R.string.no_data_to_show);
        }
        // Afterwards exactly one of the message and the category container is visible.
        if (isContainerActive) {
            textView.setVisibility(View.GONE);
            this.categoryContainer.setVisibility(View.VISIBLE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        this.categoryContainer.setVisibility(View.GONE);
    }
}
