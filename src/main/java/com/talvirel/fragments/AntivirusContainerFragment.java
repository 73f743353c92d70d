package com.talvirel.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.AntivirusEngine.Configuration;
import com.quatelin.antivirus.engine.ScanStatus;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.mobile.gui.views.ImageProgressBar;
import com.quatelin.mobile.support.permissions.Permissions;
import com.talvirel.Application;
import com.talvirel.Constants;
import com.talvirel.R;
import com.talvirel.Utils;

import java.io.Serializable;

/**
 * The antivirus page: the last scan's result, a manual scan with its progress, cancel, pause and
 * resume, and the threat list, which opens over this page and leaves it with Back.
 */
public class AntivirusContainerFragment extends Fragment implements View.OnClickListener, AppFragmentListener, EventListener {
	private AntivirusEngine engine = null;
	private View banner = null;
	private TextView scanStatus = null;
	private TextView scanResult = null;
	private ImageProgressBar scanProgress = null;
	private Button scanButton = null;
	private Button pauseButton = null;
	private View viewThreats = null;
	private String statusText = null;
	
	public AntivirusContainerFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = Application.getAntivirusEngine();
		// The listener stays attached from onCreate to onDestroy, longer than the view lives.
		// refresh guards against that.
		engine.attachListener(this);
	}
	
	@Override
	public void onDestroy() {
		engine.detachListener(this);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_antivirus, container, false);
		
		banner = parent.findViewById(R.id.banner);
		scanStatus = (TextView) parent.findViewById(R.id.scanStatus);
		scanResult = (TextView) parent.findViewById(R.id.scanResult);
		scanProgress = (ImageProgressBar) parent.findViewById(R.id.scanProgress);
		scanButton = (Button) parent.findViewById(R.id.scanButton);
		pauseButton = (Button) parent.findViewById(R.id.pauseButton);
		viewThreats = parent.findViewById(R.id.viewThreats);
		scanButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		viewThreats.setOnClickListener(this);
		// This is reset so that the new view's status text is set even when it matches the last
		// one asked for.
		statusText = null;
		
		// Applies the stored banner choice to the newly inflated banner.
		hideBannerAd(Application.hideAds);
		refresh();
		
		return parent;
	}
	
	/**
	 * Hides or shows the banner (a plain placeholder) and keeps the choice in Application.hideAds.
	 */
	public void hideBannerAd(boolean hide) {
		// The choice is stored even without a view, so the next onCreateView applies it.
		Application.hideAds = hide;
		
		if (banner != null) {
			banner.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.scanButton:
				// During a scan, this button cancels it.
				if (engine.scanStatus.scanInProgress()) {
					engine.cancelScan();
				} else {
					startScan();
				}
				break;
			case R.id.pauseButton:
				if (engine.scanPaused()) {
					engine.resumeScan();
				} else {
					engine.pauseScan();
				}
				break;
			case R.id.viewThreats:
				// The list is added over this page, not in place of it. The back stack entry lets
				// Back remove it.
				getFragmentManager().beginTransaction().add(R.id.threatListContainer, new ThreatListFragment()).addToBackStack(null).commit();
				break;
		}
	}
	
	/**
	 * A scan that reads files needs storage access first. MainActivity handles the request's
	 * result and hands code 201 on to this fragment.
	 */
	private void startScan() {
		// Storage access is asked for only when the configuration scans files.
		if (engine.isEnabled(Configuration.SCAN_FILES) && !Permissions.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// This request code must match the one checked in onRequestPermissionsResult.
			Permissions.checkAndRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, Constants.PERMISSIONS_REQUEST_RUN_SCAN_ID);
		} else {
			engine.startScan();
		}
	}
	
	/**
	 * Granted storage access starts the full scan; refused, the scan runs without files.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == Constants.PERMISSIONS_REQUEST_RUN_SCAN_ID) {
			// An empty result, from an interrupted request, counts as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				engine.startScan();
			} else {
				// Turns off file and zip scanning for the scan started here.
				AntivirusEngine.ConfigurationSet configuration = new AntivirusEngine.ConfigurationSet();
				configuration.settings.add(new AntivirusEngine.ConfigurationSetting(Configuration.SCAN_FILES, false));
				configuration.settings.add(new AntivirusEngine.ConfigurationSetting(Configuration.SCAN_ZIP_FILES, false));
				engine.startScan(configuration);
			}
		}
	}
	
	/**
	 * Every scan event, and Connected (which the service sends again with a running scan's state
	 * when the activity reconnects), redraws the page from engine.scanStatus.
	 */
	@Override
	public void onEvent(EventListener.Event event, Serializable data) {
		switch (event) {
			case Connected:
			case ScanPreparing:
			case ScanStarted:
			case ScanningApps:
			case ScanningFiles:
			case ScanUpdate:
			case ScanPaused:
			case ScanResumed:
			case ScanComplete:
			case ScanCanceled:
			case ThreatRemoved:
				refresh();
				break;
			// Other events leave the page as it is.
			default:
				break;
		}
	}
	
	@Override
	public void onShown() {
		// Redraws the page when it comes into view.
		refresh();
	}
	
	@Override
	public void onHidden() {
	}
	
	@Override
	public void onScrolled() {
	}
	
	private void refresh() {
		// The engine keeps this fragment as a listener until onDestroy, after its view is gone.
		if (scanStatus == null || !isAdded()) {
			return;
		}
		
		ScanStatus status = engine.scanStatus;
		int threats = status.threatsFound.size();
		String result;
		
		// For example, 3 threats read "3 " followed by the threatsFound string.
		if (threats == 0) {
			result = getString(R.string.noThreatsFound);
		} else if (threats == 1) {
			result = "1 " + getString(R.string.threatFound);
		} else {
			result = threats + " " + getString(R.string.threatsFound);
		}
		
		if (status.scanInProgress()) {
			// The fraction is scaled and truncated, so 0.456 shows as 45%.
			int percent = (int) (status.getTotalScanPercent() * 100);
			
			changeStatus(getString(R.string.scanInProgress), R.color.button);
			scanResult.setText(percent + "% - " + result);
			scanProgress.setVisibility(View.VISIBLE);
			scanProgress.setProgress(percent);
			scanButton.setText(R.string.cancel);
			pauseButton.setText(status.paused ? R.string.resume : R.string.pause);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			// Any status other than GOOD or BAD shows as a warning.
			switch (status.getStatus()) {
				case GOOD: changeStatus(getString(R.string.statusGood), R.color.good); break;
				case BAD: changeStatus(getString(R.string.statusBad), R.color.bad); break;
				default: changeStatus(getString(R.string.statusWarning), R.color.warning); break;
			}
			
			scanResult.setText(result);
			// INVISIBLE keeps the bar's space so the layout does not jump. The pause button is
			// GONE.
			scanProgress.setVisibility(View.INVISIBLE);
			scanButton.setText(R.string.scan);
			pauseButton.setVisibility(View.GONE);
		}
		
		viewThreats.setVisibility(threats > 0 ? View.VISIBLE : View.GONE);
	}
	
	private void changeStatus(String text, int color) {
		// The colour is set on every refresh. Only the text change is skipped when the text is
		// unchanged.
		scanStatus.setBackgroundColor(getResources().getColor(color));
		
		// Compared with the text last asked for, which a running text change has not shown yet.
		if (!text.equals(statusText)) {
			statusText = text;
			Utils.changeText(scanStatus, text);
		}
	}
}
