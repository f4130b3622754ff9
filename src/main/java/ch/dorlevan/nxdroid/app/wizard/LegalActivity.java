package ch.dorlevan.nxdroid.app.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import ch.dorlevan.util.Strings;

/**
 * Shows a legal text (licence agreement, privacy, licences) kept as an HTML file in res/raw. The
 * raw resource id comes as an int extra under "ch.dorlevan.nxdroid.app.bundle_extras".
 */
public class LegalActivity extends Activity {

	public static final String EXTRA_RAW_RES = "ch.dorlevan.nxdroid.app.bundle_extras";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int rawRes = getIntent().getIntExtra(EXTRA_RAW_RES, 0);

		TextView textView = new TextView(this);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(Html.fromHtml(readRaw(rawRes)));

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}

	/**
	 * The raw file's text, or an empty string when there is no such resource.
	 */
	private String readRaw(int rawRes) {
		if (rawRes == 0) {
			return "";
		}
		InputStream in = null;
		try {
			in = getResources().openRawResource(rawRes);
			return Strings.readFully(in);
		} catch (Exception e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
