/*
 * Helpers for screens: two confirmation popups built on CustomDialog, an animated text change and
 * a link that opens a page by id. Each popup inflates its layout, wires a positive and a negative
 * button, sets the dialog id to Constants.ID_NOTIFICATION and shows it. Both buttons close the
 * popup through the static CustomDialog.instance, which refers to the dialog shown most recently.
 * changeText can delay its animation by the transition duration.
 */
package com.talvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.antivirus.engine.Threat;
import com.quatelin.io.FileUtil;
import com.quatelin.io.inspector.FileInspector;
import com.quatelin.mobile.animation.AnimationUtils;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

public class Utils {
	/**
	 * The caller's listener, which may be null, runs before the dialog closes, and it receives the
	 * clicked button.
	 */
	public static void showConfirmationNotification(final Activity activity, final String title, final String msg, final View.OnClickListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.confirmation_popup, null);
		Button positive = (Button)view.findViewById(R.id.positiveButton);
		Button negative = (Button)view.findViewById(R.id.negativeButton);
		((TextView)view.findViewById(R.id.title)).setText(title);
		((TextView)view.findViewById(R.id.msg)).setText(msg);
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClick(view);
				}
				
				// Closes whichever dialog CustomDialog.instance currently holds.
				CustomDialog.instance.finish();
			}
		});
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CustomDialog.instance.finish();
			}
		});
		CustomDialog.setId(Constants.ID_NOTIFICATION);
		CustomDialog.show(activity, view, false);
	}
	
	/**
	 * Creates and shows a dialog that contains information about the given threat and asks whether
	 * the user wants to remove the threat.
	 * 
	 * @param activity
	 * @param threat
	 * @param listener
	 */
	public static void showRemoveThreat(final Activity activity, final Threat threat, final View.OnClickListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.remove_threat_popup, null);
		Button positive = (Button)view.findViewById(R.id.positiveButton);
		Button negative = (Button)view.findViewById(R.id.negativeButton);
		TextView name = (TextView)view.findViewById(R.id.name);
		TextView size = (TextView)view.findViewById(R.id.size);
		
		// Only File threats fill in name, size and icon; other threats show the layout's defaults.
		if (threat.type == Threat.Type.File) {
			// Zip or jar archives get the zip icon; other files keep the layout's default icon.
			if (FileInspector.isZipFile(threat.getFile()) || FileInspector.isJarFile(threat.getFile())) {
				((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.zip);
			}
			
			name.setText(threat.getFile().getName());
			// File.length() gives bytes, which FileUtil turns into readable text.
			size.setText(FileUtil.readableFileSize(threat.getFile().length()));
		}
		
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If remove throws, the exception is dropped, the listener is not called and the
				// dialog stays open.
				try {
					threat.remove(activity);
					
					if (listener != null) {
						listener.onClick(view);
					}
					
					// Closes only after a successful removal and after the listener has run.
					CustomDialog.instance.finish();
				} catch (Exception e) {
					
				}
			}
		});
		
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CustomDialog.instance.finish();
			}
		});
		
		CustomDialog.setId(Constants.ID_NOTIFICATION);
		CustomDialog.show(activity, view, false);
	}
	
	/**
	 * Changes the text of the textview to the given text.
	 * 
	 * @param view
	 * @param text
	 */
	public static void changeText(final TextView view, final String text) {
		// Starts the animation immediately.
		changeText(view, text, false);
	}
	
	/**
	 * Changes the text of the textview to the given text.
	 * 
	 * @param view
	 * @param text
	 * @param delay To delay or not.
	 */
	public static void changeText(final TextView view, final String text, boolean delay) {
		if (delay) {
			// Posted to the view's queue, so after 750 ms (TRANSITION_DURATION) the 150-unit
			// FADE_DURATION text animation runs on the UI thread.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					AnimationUtils.scaleTextChange(view, text, Constants.FADE_DURATION);
				}
			}, Constants.TRANSITION_DURATION);
		} else {
			AnimationUtils.scaleTextChange(view, text, Constants.FADE_DURATION);
		}
	}
	
	public static void openFacebookPage(Context context, String pageId) {
        Intent intent;
        
        try {
        	// Tries the app-specific page URI first; if no activity handles it, startActivity
        	// throws and the web URL is used instead.
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        	context.startActivity(intent);
        }
        catch (Exception e) {
        	// This fallback is not caught, so an exception here reaches the caller.
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + pageId));
            context.startActivity(intent);
        }
    }
}
