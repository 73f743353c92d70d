package com.quatelin.mobile.gui.switcher;

/**
 * Provides an interface for creating custom transition animations
 * 
 * @see ViewGroupNode
 * @see ViewGroupTransitioner
 * 
 * 
 */
public interface ViewGroupTransitionAnimater {
    /**
     * Provides hook for implementing a transition animation when a node is pushed
     * 
     * @param previous
     * @param next
     */
    public void animatePush(ViewGroupNode previous, ViewGroupNode next);

    /**
     * Provides hook for implementing a transition animation when a node is popped off the stack
     * 
     * @param previous
     * @param next
     */
    public void animatePop(ViewGroupNode previous, ViewGroupNode next);
}
