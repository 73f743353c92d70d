package com.quatelin.mobile.listeners;

import android.view.View;

/**
 * Use this class as base class for chaining OnClickListeners together. Setting the chained
 * listener is easy and has to be called by the user. Then the inherited class can ensure that
 * the proper chained listeners gets called once or several times on the onClick call back.
 *
 */
public abstract class OnClickListenerChain implements View.OnClickListener
{
    /**
     * Null means no chained listener. Subclasses decide whether to invoke it, and how often.
     */
    private View.OnClickListener listener = null;

    public OnClickListenerChain()
    {
    }

    /**
     * Passing null here is equivalent to calling the no-argument constructor.
     */
    public OnClickListenerChain(View.OnClickListener listener)
    {
        this.setChainedListener(listener);
    }

    /**
     * Sets the next chained click listener
     *
     * @param listener
     */
    public void setChainedListener(View.OnClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Gets the next chained listener if it is set, otherwise returns null
     *
     * @return {@link View.OnClickListener}
     */
    public View.OnClickListener getChainedListener()
    {
        return this.listener;
    }

    /**
     * @return Returns true if there was a chained listener attached or false
     */
    public boolean hasChainedListener()
    {
        // Subclasses should check this before invoking the chained listener, so they don't
        // dereference null.
        return this.listener != null;
    }
}
