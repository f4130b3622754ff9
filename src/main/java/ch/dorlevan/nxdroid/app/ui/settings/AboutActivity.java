/*
 * Shows the app version from Settings and the layout's about text after ResourceUtils resolves
 * resource references in it. The privacy and licenses buttons each open LegalActivity with the
 * same flags and extra key, differing only in the raw resource id passed, so LegalActivity chooses
 * what to show from that extra.
 */
package ch.dorlevan.nxdroid.app.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.wizard.LegalActivity;
import ch.dorlevan.nxdroid.icons.ResourceUtils;
import ch.dorlevan.nxdroid.lib.Settings;

public class AboutActivity extends SectionActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_about);
        this.setToolbarTitle(R.string.about);
        TextView versionView = (TextView)this.findViewById(R.id.version);
        versionView.setText(Settings.getVersion(this.getApplicationContext()));
        TextView contentView = (TextView)this.findViewById(R.id.content);
        // The text defined in the layout is read back, passed through resolveResourceRefs and set
        // again in place of the original.
        contentView.setText(ResourceUtils.resolveResourceRefs(this.getApplicationContext(), contentView.getText().toString()));
        Button privacyButton = (Button)this.findViewById(R.id.privacy);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, LegalActivity.class);
                intent.setFlags(0x20000000);
                // The extra carries the raw resource id as an int, not the document text.
                intent.putExtra("ch.dorlevan.nxdroid.app.bundle_extras", R.raw.eula);
                AboutActivity.this.startActivity(intent);
            }
        });
        Button licensesButton = (Button)this.findViewById(R.id.licenses);
        licensesButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, LegalActivity.class);
                intent.setFlags(0x20000000);
                // Same key as the privacy button, with the licenses resource instead.
                intent.putExtra("ch.dorlevan.nxdroid.app.bundle_extras", R.raw.licenses);
                AboutActivity.this.startActivity(intent);
            }
        });
    }
}
