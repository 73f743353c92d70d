/*
 * Builds two ready-made alert dialogs from a shared MetaData holder: a star-rating prompt and a
 * prompt that opens an email app. Callers fill MetaData with the activity, texts and two click
 * listeners, either directly or from string resource ids, and pass it to showRateApp or
 * showSendEmail. Each method builds, creates and shows its dialog in one call. The cancel listener
 * is attached to the negative button as given, while the ok listener is wrapped so extra work runs
 * before it.
 */
package com.quatelin.mobile.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

public class CommonDialogs {
    /**
     * Plain holder for the inputs of both dialogs; its fields are public and are read only when a
     * dialog is built, so changes made before that call take effect.
     */
    public static class MetaData {
        public Activity activity;
        public String title;
        public String msg;
        public String okTxt;
        public String cancelTxt;
        public DialogInterface.OnClickListener okListener;
        public DialogInterface.OnClickListener cancelListener;

        public MetaData(Activity activity, String title, String msg, String okTxt,
                        DialogInterface.OnClickListener okListener, String cancelTxt,
                        DialogInterface.OnClickListener cancelListener) {
            this.activity = activity;
            this.title = title;
            this.msg = msg;
            this.okTxt = okTxt;
            this.okListener = okListener;
            this.cancelTxt = cancelTxt;
            this.cancelListener = cancelListener;
        }

        /**
         * Resolves each resource id through activity.getString right away, so the title, message
         * and ok ids must be valid; a cancel id of zero or below gives a null cancelTxt instead of
         * a lookup.
         */
        public MetaData(Activity activity, int titleResID, int msgResID, int okTxtResID,
                        DialogInterface.OnClickListener okListener, int cancelTxtResID,
                        DialogInterface.OnClickListener cancelListener) {
            this.activity = activity;
            this.title = activity.getString(titleResID);
            this.msg = activity.getString(msgResID);
            this.okTxt = activity.getString(okTxtResID);
            this.okListener = okListener;
            this.cancelTxt = cancelTxtResID > 0 ? activity.getString(cancelTxtResID) : null;
            this.cancelListener = cancelListener;
        }
    }

    public static void showRateApp(final MetaData metaData) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(metaData.activity);
        alertDialogBuilder.setMessage(metaData.msg);
        alertDialogBuilder.setTitle(metaData.title);

        RelativeLayout rl = new RelativeLayout(metaData.activity);
        rl.setPadding(50, 10, 50, 10);
        final RatingBar ratingBar = new RatingBar(metaData.activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1.0f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(ratingBar, params);

        alertDialogBuilder.setView(rl);

        // The cancel listener is attached unwrapped, so it receives the normal button id for the
        // negative button.
        alertDialogBuilder.setNegativeButton(metaData.cancelTxt, metaData.cancelListener);

        alertDialogBuilder.setPositiveButton(metaData.okTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (metaData.okListener != null) {
                    // Passes the star count in place of the button id: a rating of 3.0 reaches
                    // okListener as which = 3. The ok button is only enabled for ratings above
                    // zero and the step size is one star, so the value ranges from 1 to 5.
                    metaData.okListener.onClick(dialog, Math.round(ratingBar.getRating()));
                }

            }

        });

        final AlertDialog dialog = alertDialogBuilder.create();
        
        // The buttons are fetched only once the dialog is showing, so the disabling and the rating
        // listener are set up here; ok starts disabled and turns on as soon as a rating above zero
        // is picked.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(false);

                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        okButton.setEnabled(rating > 0);
                    }
                });
            }
        });
        dialog.show();
    }

    public static void showSendEmail(final MetaData metaData, final String to, final String subject, final String body) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(metaData.activity);
        alertDialogBuilder.setTitle(metaData.title);

        // set dialog message
        alertDialogBuilder.setMessage(metaData.msg);
        alertDialogBuilder.setNegativeButton(metaData.cancelTxt, metaData.cancelListener);

        alertDialogBuilder.setPositiveButton(metaData.okTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    // The email app is started only when some activity resolves the intent, yet
                    // okListener still runs either way; an exception thrown anywhere in this block
                    // skips okListener without any report.
                    if (intent.resolveActivity(metaData.activity.getPackageManager()) != null) {
                        metaData.activity.startActivity(intent);
                    }
                    if (metaData.okListener != null) {
                        metaData.okListener.onClick(dialog, id);
                    }
                } catch (Exception e) {
                }
            }

        });

        alertDialogBuilder.create().show();
    }
}
