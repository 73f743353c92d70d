package com.talvirel.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.antivirus.engine.Threat;
import com.talvirel.R;
import com.talvirel.Utils;

/**
 * Popup for a threat found outside a manual scan (RemoteEngineListener starts it with the extra
 * "threat"). It offers the removal the threat list offers, or a dismiss.
 */
public class ThreatDetectedActivity extends Activity implements View.OnClickListener {
	private Threat threat = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_threat_detected);
		
		// The "threat" extra must be present. Every later use of threat needs it.
		threat = (Threat) getIntent().getSerializableExtra("threat");
		TextView name = (TextView) findViewById(R.id.name);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		
		if (threat.type == Threat.Type.Application) {
			ApplicationInfo info = threat.getApplicationInfo(this);
			
			// When no ApplicationInfo is found, the name and icon keep their layout defaults.
			if (info != null) {
				name.setText(info.loadLabel(getPackageManager()));
				icon.setImageDrawable(info.loadIcon(getPackageManager()));
			}
		} else if (threat.getFile() != null) {
			name.setText(threat.getFile().getName());
		}
		
		findViewById(R.id.positiveButton).setOnClickListener(this);
		findViewById(R.id.negativeButton).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.positiveButton) {
			if (threat.type == Threat.Type.File) {
				Utils.showRemoveThreat(this, threat, null);
			} else {
				// ACTION_DELETE with a package: URI opens the system's uninstall screen for that
				// app.
				startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + threat.getApplicationInfo(this).packageName)));
			}
		}
		
		// Both buttons close the popup.
		finish();
	}
}
