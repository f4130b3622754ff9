/*
 * Defines a full-size wall card whose button bundle names AutoAppUpdatesActivity. The nested
 * factory inflates card_base and builds the card from it. The constructor also makes the card_date
 * view visible, and the getters return fixed title, description, image and button-text resources.
 * No state is kept beyond what WallCard holds.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry.CardViewFactory;
import ch.dorlevan.nxdroid.app.wall.details.AutoAppUpdatesActivity;
import ch.dorlevan.nxdroid.wall.report.CardItem;

public final class AutoUpdateAppsCard extends WallCard {

    @Override
    protected final CharSequence getTitle() {
        return resources.getString(R.string.auto_update_apps_title);
    }

    @Override
    protected final CharSequence getDescription() {
        return resources.getString(R.string.auto_update_apps_description);
    }

    /**
     * Besides passing everything to WallCard, the constructor forces the card_date view visible.
     * The layout must contain card_date: if it is missing, setVisibility is called on null and
     * throws, and if it is not a TextView the cast throws.
     */
    public AutoUpdateAppsCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
        super(itemView, fragmentManager, inflater);
        ((TextView) itemView.findViewById(R.id.card_date)).setVisibility(View.VISIBLE);
    }

    @Override
    public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
        super.bind(cardItem, cardAdapter);
    }

	@Override
	protected final int getImageRes() {
		return R.drawable.ig_auto_update_apps;
	}

	@Override
	protected final CharSequence getButtonText() {
		return resources.getString(R.string.auto_update_apps_button_text);
	}

	@Override
	protected final Bundle getButtonBundle() {
		// Builds a new Bundle per call, holding AutoAppUpdatesActivity's class name as a String
		// under the bundle_activity key.
		Bundle bundle = new Bundle();
		bundle.putString(
				"ch.dorlevan.nxdroid.app.bundle_activity",
				AutoAppUpdatesActivity.class.getName());
		return bundle;
	}

	@Override
	protected final Boolean isButtonEnabled() {
		return true;
	}

    public static final class AutoUpdateAppsFactory implements CardViewFactory {
        @Override
        public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
            // Uses the full card_base layout rather than card_base_small. attachToRoot false
            // leaves the view unattached.
            return new AutoUpdateAppsCard(
                    inflater.inflate(
                            R.layout.card_base,
                            parent,
                            false),
                    fragmentManager,
                    inflater);
        }
    }
}
