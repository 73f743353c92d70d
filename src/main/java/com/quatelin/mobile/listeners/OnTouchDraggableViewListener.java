/*
 * Touch listener that takes no action: the ACTION_DOWN case is empty and false is always returned,
 * leaving events unconsumed.
 */
package com.quatelin.mobile.listeners;

import android.view.MotionEvent;
import android.view.View;

public class OnTouchDraggableViewListener implements View.OnTouchListener
{
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN :
                break;
        }

        return false;
    }
}
