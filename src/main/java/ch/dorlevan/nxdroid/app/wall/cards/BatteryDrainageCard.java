/*
 * Defines a wall card that reports battery drain over a period. bind stores the
 * BatteryDrainageCardItem and lets ContainerCard bind the common parts. It then fills the widget
 * views with the drained percentage, the period in whole minutes and a battery image chosen by the
 * final level. getDescription formats start and end times from the same stored item, so bind must
 * have run before it is called.
 */
package ch.dorlevan.nxdroid.app.wall.cards;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.wall.CardAdapter;
import ch.dorlevan.nxdroid.app.wall.CardFactoryRegistry.CardViewFactory;
import ch.dorlevan.nxdroid.wall.report.BatteryDrainageCardItem;
import ch.dorlevan.nxdroid.wall.report.CardItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class BatteryDrainageCard extends ContainerCard {
	private BatteryDrainageCardItem item;
	private TextView levelText;
	private TextView durationText;
	private ImageView levelImage;

	public BatteryDrainageCard(View itemView, android.support.v4.app.FragmentManager fragmentManager, LayoutInflater inflater) {
		super(itemView, fragmentManager, inflater);
		levelText = (TextView) itemView.findViewById(R.id.battery_drainage_text_level);
		durationText = (TextView) itemView.findViewById(R.id.battery_drainage_text_duration);
		levelImage = (ImageView) itemView.findViewById(R.id.battery_drainage_image);
	}

	@Override
	public final void bind(CardItem cardItem, CardAdapter cardAdapter) {
		// Stored before super.bind because getDescription reads this field and would throw on null
		// if it were called during that call.
		this.item = (BatteryDrainageCardItem) cardItem;

		super.bind(cardItem, cardAdapter);

		// Example: an initial level of 80 and a final level of 65 give 15.
		int drainedLevel = item.getInitialBatteryLevel().intValue() - item.getFinalBatteryLevel().intValue();

		levelText.setText(
				resources.getString(R.string.battery_drainage_card_widget_level,
						Integer.valueOf(drainedLevel)));

		// Dividing by 60 and adding 0.5 before truncation rounds to the nearest whole number. A
		// period of 90 gives 2 and the plural text; 89 gives 1 and 0 gives 0, and both of those
		// use the singular text.
		int minutes = (int) (item.getPeriod().intValue() / 60f + 0.5f);
		if (minutes > 1) {
			durationText.setText(
					resources.getString(R.string.battery_drainage_card_widget_duration_plural,
							Integer.valueOf(minutes)));
		} else {
			durationText.setText(
					resources.getString(R.string.battery_drainage_card_widget_duration_singular));
		}

		// Clamped to 0..1, so a final level below 0 or above 100 still picks the first or last
		// image.
		float percent = Math.min(1, Math.max(0, item.getFinalBatteryLevel().intValue() / 100f));

		TypedArray levelDrawables = resources.obtainTypedArray(R.array.battery_percentage);
		// Picks the nearest index: with 5 drawables and a final level of 75, 0.75 * 4 + 0.5 = 3.5,
		// which truncates to 3. An empty array always yields index 0, which fails the bounds check
		// below, so no image is set.
		int i = (int) (percent * (levelDrawables.length() -1) + 0.5f);
		if (i >= 0 && i < levelDrawables.length()) {
			Drawable d = levelDrawables.getDrawable(i);
			levelImage.setImageDrawable(d);
		}
		// A TypedArray must be recycled once its drawables have been read.
		levelDrawables.recycle();
	}

	@Override
	protected final CharSequence getTitle() {
		return resources.getString(R.string.battery_drainage_card_title);
	}

	@Override
	protected final CharSequence getDescription() {
		// The start time is createdAt minus the period times 60 000 milliseconds. Both times use
		// the default short time format.
		String timeFrom = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(item.getCreatedAt() - item.getPeriod() * 60 * 1000));
		String timeTo = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(item.getCreatedAt()));
		return resources.getString(R.string.battery_drainage_card_description,
				item.getInitialBatteryLevel(),
				item.getFinalBatteryLevel(),
				timeFrom,
				timeTo);
	}

	@Override
	protected final int getImageRes() {
		return R.drawable.ic_device_40dp;
	}

	@Override
	protected final CharSequence getButtonText() {
		return resources.getString(R.string.battery_drainage_card_button_text);
	}

	@Override
	protected final Bundle getButtonBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(
				"ch.dorlevan.nxdroid.app.bundle_intent",
				Intent.ACTION_POWER_USAGE_SUMMARY);
		return bundle;
	}

	@Override
	protected final Boolean isButtonEnabled() {
		return true;
	}

	@Override
	protected final int getDialogIcon() {
		return R.drawable.ic_device_40dp;
	}

	@Override
	protected final int getDataLayoutRes() {
		return R.layout.card_widget_battery_drainage;
	}

	public static final class BatteryDrainageFactory implements CardViewFactory {
		@Override
		public final WallCard createCard(ViewGroup parent, LayoutInflater inflater, android.support.v4.app.FragmentManager fragmentManager) {
			return new BatteryDrainageCard(
					inflater.inflate(
							R.layout.card_custom_layout,
							parent, false),
					fragmentManager,
					inflater);
		}
	}

}
