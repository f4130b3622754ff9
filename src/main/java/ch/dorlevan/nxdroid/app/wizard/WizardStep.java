/*
 * Lists the wizard pages in display order. Each constant holds a title string, an illustration
 * drawable and a body text resource id.
 */
package ch.dorlevan.nxdroid.app.wizard;

import bo.com.viva.velocimetro.R;

/**
 * The pager adapter looks pages up by ordinal, so reordering these constants reorders the pages.
 */
public enum WizardStep {
	STEP_0(R.string.wizard_step_0, R.drawable.ig_wizard_dataplan_360dp, R.string.wizard_text_0),
	STEP_1(R.string.wizard_step_1, R.drawable.ig_wizard_speedtest_360dp, R.string.wizard_text_1),
	STEP_2(R.string.wizard_step_2, R.drawable.ig_wizard_network_360dp, R.string.wizard_text_2),
	STEP_3(R.string.wizard_step_3, R.drawable.ig_wizard_cards_360dp, R.string.wizard_text_3);

	int stringRes;
	int iconRes;
	int textRes;

	WizardStep(int stringRes, int iconRes, int textRes) {
		this.stringRes = stringRes;
		this.iconRes = iconRes;
		this.textRes = textRes;
	}
}
