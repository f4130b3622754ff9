/*
 * A Parcelable pair of feedback type and category. It carries a tapped list row's choice to the
 * send form and supplies that form's title. Both enum values are written as ordinals, so the write
 * order and the read order must stay the same. Reordering either enum between saving and restoring
 * would bring back different values. Only the type decides the label; the category is carried
 * along but never read here.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Types;

public class FeedbackEventItem implements Parcelable {

    /**
     * Rebuilds items through the Parcel constructor; newArray only allocates an empty typed array
     * of the requested size.
     */
    public static final Creator<FeedbackEventItem> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new FeedbackEventItem(parcel);
        }

        public final Object[] newArray(int i) {
            return new FeedbackEventItem[i];
        }
    };

    private Types.UserFeedbackCategory category;
    Types.UserFeedbackType feedbackType;
    public FeedbackEventItem(Types.UserFeedbackType feedbackType, Types.UserFeedbackCategory feedbackCategory) {
        this.feedbackType = feedbackType;
        this.category = feedbackCategory;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Type goes in first and category second, matching the read order in the Parcel
        // constructor; a null field throws NullPointerException at ordinal().
        parcel.writeInt(this.feedbackType.ordinal());
        parcel.writeInt(this.category.ordinal());
    }

    public FeedbackEventItem(Parcel parcel) {
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException instead of
        // producing a fallback value.
        this.feedbackType = Types.UserFeedbackType.values()[parcel.readInt()];
        this.category = Types.UserFeedbackCategory.values()[parcel.readInt()];
    }

    public final String getLabel(Context context) {
        // The empty string is returned both for a null context, such as getActivity() on a
        // detached fragment, and for any type without a case below.
        String str = "";
        if (context == null) {
            return str;
        }
        switch (this.feedbackType) {
            case BadVideoQuality:
                return context.getResources().getString(R.string.bad_video_quality);
            case DropCall:
                return context.getResources().getString(R.string.drop_call);
            case ImpossibleToCall:
                return context.getResources().getString(R.string.impossible_to_call);
            case ImpossibleToHear:
                return context.getResources().getString(R.string.impossible_to_hear_call);
            case DataConnectionDropped:
                return context.getResources().getString(R.string.data_connection_dropped);
            case EchoInCall:
                return context.getResources().getString(R.string.echo_in_call);
            case ImpossibleToConnect:
                return context.getResources().getString(R.string.impossible_to_connect);
            case SlowConnection:
                return context.getResources().getString(R.string.slow_connection);
            default:
                return str;
        }
    }
}
