package com.talvirel.fragments;

import com.quatelin.antivirus.engine.listeners.EventListener;

import java.io.Serializable;

/**
 * What MainActivity tells its pages: engine events, being shown or hidden by the pager, and the
 * start of a drag between pages.
 */
public interface AppFragmentListener {
	/**
	 * The engine's events come in here with whatever data each event carries.
	 */
	public void onEvent(EventListener.Event event, Serializable data);
	
	public void onShown();
	
	public void onHidden();
	
	public void onScrolled();
}
