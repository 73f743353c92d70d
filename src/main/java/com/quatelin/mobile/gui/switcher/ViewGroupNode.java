package com.quatelin.mobile.gui.switcher;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract class that represents a node pushed in the ViewGroupTransitioner of the application
 * Three primary methods must be overriden here: <br>
 * 1) onCreate() to perform action on View creation <br>
 * 2) onTransitionedOn() to perform action when view is transitioned to top of stack<br>
 * 3) onTransitionedOff() to performa an action when view is transitioned off top of stack<br>
 * 
 *
 */
public abstract class ViewGroupNode {
    /**
     * ViewGroupTransitioner running this node
     */
    private ViewGroupTransitioner transitioner = null;

    /**
     * View backing this node
     */
    private ViewGroup underlyingViewGroup = null;

    /**
     * View owner pushing on this ViewGroupNode
     */
    private View owningView = null;

    /**
     * Default Constructor
     * 
     * @param manager ViewGroupTransitioner running this node
     */
    public ViewGroupNode(ViewGroupTransitioner manager) {
        this.transitioner = manager;
    }

    /**
     * @return the ViewGroup backing this ViewGroupNode
     */
    public ViewGroup getViewGroup() {
        return underlyingViewGroup;
    }

    /**
     * @return the View representing who the owner of this ViewGroupNode is
     */
    public View getOwner() {
        return owningView;
    }

    /**
     * This provides a way to check if this node is ready to be transitioned in
     * to the stack
     * 
     * @return true if created, false otherwise
     */
    public boolean isCreated() {
        return underlyingViewGroup != null;
    }

    /**
     * @return the ViewGroupTransitioner running this ViewGroupNode
     */
    protected ViewGroupTransitioner getTransitioner() {
        return transitioner;
    }

    /**
     * Generates the underlying ViewGroup associated with this ViewGroupNode from the predefined XMl layout
     * Inflates the layout into the ViewGroup and calls onCreate()
     * 
     * @see #onCreate()
     * 
     * @param owner currently active View, pushing this node on to the stack
     */
    protected void create(final View owner) throws Exception {
        // Inflation runs on the UI thread through the Activity, so the context must be an
        // Activity.
        if (!isCreated()) {
            ((Activity) getTransitioner().getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The owner is recorded inside the UI-thread task together with the view
                        // it owns.
                        owningView = owner;

                        LayoutInflater inflate = LayoutInflater.from(transitioner.getContext());
                        // No parent is passed, so root layout params are not applied until the
                        // view is added to a container.
                        underlyingViewGroup = (ViewGroup) inflate.inflate(getResourceId(), null);

                        onCreate();
                    } catch (Exception e) {
                        // Failures inside the runnable are only logged; they never reach the
                        // caller of create().
                        Log.e("ERROR", null, e);
                    }
                }
            });
        }
    }

    /**
     * @return unique resource XML ID
     */
    public abstract int getResourceId();

    /**
     * Provides hook to perform actions immediately after View is created
     */
    public abstract void onCreate() throws Exception;

    /**
     * Provides hook to perform actions after view is transitioned on top of the
     * ViewGroupTransitioner stack
     */
    public abstract void onTransitionedOn();

    /**
     * Provides hook to perform actions after view is transitioned out of the
     * ViewGroupTransitioner stack
     */
    public abstract void onTransitionedOff();
}
