/*
 * Shows the threats in the engine's shared scanStatus.threatsFound, one inflated row each, under a
 * count title with a remove-all button and a back arrow. loadThreats rebuilds the whole list from
 * that collection. It is rerun after each path that may change it: engine ThreatRemoved events,
 * the uninstall screen's result, the remove-all confirmation and a positiveButton click. Each
 * row's trash view carries its Threat as a tag, which onClick reads to choose between the
 * file-removal dialog and the system uninstall screen.
 */
package com.talvirel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatelin.antivirus.engine.AntivirusEngine;
import com.quatelin.antivirus.engine.Threat;
import com.quatelin.antivirus.engine.listeners.EventListener;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.mobile.animation.AnimationUtils;
import com.quatelin.mobile.debug.Debug;
import com.talvirel.Application;
import com.talvirel.Constants;
import com.talvirel.R;
import com.talvirel.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ThreatListFragment extends Fragment implements View.OnClickListener {	
	/**
	 * Request code for the uninstall activity started from a trash click; onActivityResult matches
	 * it to refresh the list.
	 */
	public final static int REMOVE_THREAT_REQUEST_CODE = 111;
	/**
	 * Used for row dates that are not from today; a timestamp from today is shown with timeFormat
	 * instead, for example 03:15 PM.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	private final static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
	
	private AntivirusEngine engine = null;
	private TextView threatListTitle = null;
	private View backArrow = null;
	private View removeAll = null;
	private LinearLayout threatList = null;
	
	/**
	 * Any ThreatRemoved event from the engine rebuilds the whole list, including removals started
	 * outside this screen, while the fragment is added (a closed list has no host to inflate with).
	 */
	private EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(EventListener.Event event, Serializable data) {
			if (event == EventListener.Event.ThreatRemoved && isAdded())
				loadThreats();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = Application.getAntivirusEngine();
		// Attached here and detached in onDestroy.
		engine.attachListener(eventListener);
	}
	
	@Override
	public void onDestroy() {
		engine.detachListener(eventListener);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_antivirus_threatlist, container, false);
		
		// These lookups must come before loadThreats below, which sets the title, may hide
		// removeAll and fills threatList.
		threatListTitle = (TextView) parent.findViewById(R.id.threatListTitle);
		threatList = (LinearLayout) parent.findViewById(R.id.threatList);
		backArrow = parent.findViewById(R.id.backArrow);
		removeAll = parent.findViewById(R.id.removeAll);
		backArrow.setOnClickListener(this);
		removeAll.setOnClickListener(this);
		loadThreats();

		// From API 12 the arrow is rotated to -90 degrees with a view property animation; older
		// releases use AnimationUtils from 90 to -90, both over TRANSITION_DURATION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			backArrow.animate().rotation(-90f).setDuration(Constants.TRANSITION_DURATION);
		} else {
			AnimationUtils.rotateView(backArrow, 90, -90, Constants.TRANSITION_DURATION);
		}
		
		return parent;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so a canceled uninstall also triggers a reload, which
		// just shows the same threats again.
		if (requestCode == REMOVE_THREAT_REQUEST_CODE)
			loadThreats();
	}	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// This fragment is handed to Utils.showRemoveThreat as its click listener; a click on
			// a view with this id reloads the list.
			case R.id.positiveButton:
				loadThreats();
				break;
			case R.id.backArrow:
				getActivity().onBackPressed();
				break;
			case R.id.removeAll:
				Utils.showConfirmationNotification(getActivity(), 
						getString(R.string.removeAllTitle), getString(R.string.removeAllBody), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// If removeAllThreats throws, the exception is dropped and
								// loadThreats is skipped, so the old rows stay on screen.
								try {
									engine.removeAllThreats(getActivity());
									loadThreats();
								} catch (Exception ex) {}
							}
						});
				break;
			case R.id.trash:
				Object obj  = v.getTag();
				if (obj instanceof Threat) {
					Threat threat = (Threat) obj;
					if (threat.type == Threat.Type.File) {
						Utils.showRemoveThreat(getActivity(), threat, this);
					} else {
						// Non-file threats open the system uninstall screen with a URI of the form
						// package: followed by the package name; its return is handled in
						// onActivityResult.
						Uri packageURI = Uri.parse("package:" + threat.getApplicationInfo(getActivity()).packageName);
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						uninstallIntent.putExtra("test", threat.getApplicationInfo(getActivity()).packageName);
						startActivityForResult(uninstallIntent, REMOVE_THREAT_REQUEST_CODE);
					}
				}
				break;
		}
	}	
	
	/**
	 * Called when we need to show threats for this fragment
	 */
	private void loadThreats() {
		int threatsFound = engine.scanStatus.threatsFound.size();
		
		// removeAll is only ever hidden here, never shown again, so once the count drops below two
		// it stays gone for this view.
		if (threatsFound < 2)
			removeAll.setVisibility(View.GONE);
		
		// Title by count: 0 gives noThreatsFound, 1 gives "1 " plus threatFound, and 3 gives "3 "
		// plus the plural threatsFound string.
		if (threatsFound == 0)
			threatListTitle.setText(R.string.noThreatsFound);
		else if (threatsFound == 1)
			threatListTitle.setText("1 " + getString(R.string.threatFound));
		else
			threatListTitle.setText(threatsFound + " " + getString(R.string.threatsFound));
		
		LayoutInflater inflater = getLayoutInflater(null);
		Activity activity = getActivity();
		// Clearing first lets every call rebuild from scratch without duplicating rows.
		threatList.removeAllViews();
		
		for (Threat threat : engine.scanStatus.threatsFound) {
			View threatLayout = inflater.inflate(R.layout.part_threat, null, false);
			View trash = threatLayout.findViewById(R.id.trash);
			
			trash.setOnClickListener(this);
			// onClick reads this tag to know which threat the trash view belongs to.
			trash.setTag(threat);
			
			if (threat.type == Threat.Type.Application) {
				// Icon, label and install date each have their own try, so one failing lookup
				// still leaves the other fields of the row set.
				try {
					((ImageView) threatLayout.findViewById(R.id.image)).setImageDrawable(threat.getApplicationInfo(activity).loadIcon(activity.getPackageManager()));
				} catch (Exception e) {
					Debug.log("Problem loading application icon", e);
				}

				try {
					((TextView) threatLayout.findViewById(R.id.title)).setText(threat.getApplicationInfo(activity).loadLabel(activity.getPackageManager()));
				} catch (Exception e) {
					Debug.log("Problem loading label", e);
				}
				
				try	{
					// Uses the package's first install time: an app installed today shows the
					// installed string, a dash and a time such as 03:15 PM, while an earlier one
					// shows its MM/dd/yyyy date.
					Date date = new Date(activity.getPackageManager().getPackageInfo(threat.getApplicationInfo(activity).packageName, 0).firstInstallTime);
					String showDate = dateFormat.format(date);
		
					if (DateUtils.isToday(date.getTime()))
						showDate = timeFormat.format(date);
						
					((TextView) threatLayout.findViewById(R.id.subTitle)).setText(getString(R.string.installed) + " - " + showDate);
				} catch (Exception e) {
					Debug.log("Could not determine install date", e);
				}				
			} else {
				try {
					// Zip and jar files get the zip icon and other files the file icon; if
					// inspection throws, the image from the layout is left unchanged.
					if (FileInspector.isZipFile(threat.getFile()) || FileInspector.isJarFile(threat.getFile()))
						((ImageView) threatLayout.findViewById(R.id.image)).setImageResource(R.drawable.zip);
					else 
						((ImageView) threatLayout.findViewById(R.id.image)).setImageResource(R.drawable.file);
				} catch (Exception e) {
					Debug.log("Problem loading icon", e);
				}				
				
				try {
					((TextView) threatLayout.findViewById(R.id.title)).setText(threat.getFile().getName());
				} catch (Exception e) {
					Debug.log("Problem setting threat name from file", e);
				}
				
				try	{
					Date date = new Date(threat.getFile().lastModified());
					String showDate = dateFormat.format(date);
		
					if (DateUtils.isToday(date.getTime()))
						showDate = timeFormat.format(date);
							
					((TextView) threatLayout.findViewById(R.id.subTitle)).setText(getString(R.string.modified) + " - " + showDate);
				} catch (Exception e) {
					Debug.log("Could not determine install date", e);
				}				
			}
			
			threatList.addView(threatLayout);
		}
	}
}
