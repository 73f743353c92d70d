/*
 * Inflates the fragment_app_wall layout and keeps its root view in parent. The event, shown,
 * hidden, click and scroll callbacks that its two interfaces require all have empty bodies, so
 * nothing on this screen does any further work.
 */
package com.talvirel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatelin.antivirus.engine.listeners.EventListener;
import com.talvirel.R;

import java.io.Serializable;

public class AppWallFragment extends Fragment implements View.OnClickListener, AppFragmentListener {
	private View parent = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parent = inflater.inflate(R.layout.fragment_app_wall, container, false);
		
		return parent;
	}

	@Override
	public void onEvent(EventListener.Event event, Serializable data) {
	}

	@Override
	public void onShown() {
		
	}

	@Override
	public void onHidden() {
		
	}	
	
	@Override
	public void onClick(View v) {
	}	

	@Override
	public void onScrolled() {
		
	}
}
