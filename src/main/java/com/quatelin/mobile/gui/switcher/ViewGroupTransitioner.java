package com.quatelin.mobile.gui.switcher;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Stack;

/**
 * Manager to hold ViewGroupNodes on two ways.
 * Pre-loaded nodes that can be navigated to when an activity is equivalent to a Fragment
 * Or a stack backed node choose that navigates the same way Activities do(except under one Activity)
 * 
 * @see ViewGroupNode
 * 
 * 
 */
public class ViewGroupTransitioner {

    /**
     * Activity context
     */
    private Context context = null;

    /**
     * Handler for running callbacks in the main UI thread
     */
    private Handler handler = null;

    /**
     * ViewGroup containing one or more node children at a given time
     * Should almost always be a FrameLayout in most cases
     */
    private ViewGroup baseViewGroup = null;

    /**
     * Stack holding nodes
     */
    private Stack<ViewGroupNode> nodes = new Stack<ViewGroupNode>();

    /**
     * Preloaded nodes to handle any equivalent to fragment support
     */
    private HashMap<Integer, ViewGroupNode> preLoaded = new HashMap<Integer, ViewGroupNode>();
    /**
     * Interface for creating transition animations
     */
    private ViewGroupTransitionAnimater animater = null;

    /**
     * Default Constructor
     * 
     * @param ctx Calling class Context
     * @param handler Calling class Handler
     * @param parent ViewGroup to switch between children of
     */
    public ViewGroupTransitioner(Context ctx, Handler handler, ViewGroup parent) {
        this.context = ctx;
        this.handler = handler;

        setBaseViewGroup(parent);
    }

    /**
     * @return Context supplied during construction
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return Handler supplied during construction
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * @param parent ViewGroup to manage
     */
    public void setBaseViewGroup(ViewGroup parent) {
        this.baseViewGroup = parent;
    }

    public ViewGroup getBaseViewGroup() {
        return baseViewGroup;
    }

    /**
     *  @return the transition animater that was assigned
     */
    public ViewGroupTransitionAnimater getAnimater() {
        return animater;
    }

    /**
     * Adds a ViewGroupTransitionAnimater to transition between nodes
     * @param animater
     */
    public void setAnimater(ViewGroupTransitionAnimater animater) {
        this.animater = animater;
    }

    /**
     * Add node to hashmap of preloaded nodes
     * 
     * @param node
     */
    public void makeAvailable(ViewGroupNode node) {
        // Keyed by layout ID, so a second node with the same layout replaces the first.
        preLoaded.put(node.getResourceId(), node);
    }

    /**
     * @param resourceId ViewGroupNode ID number
     * @return returns the preloaded ViewGroupNode if it has been created, null otherwise
     */
    public ViewGroupNode getAvailable(int resourceId) {
        return preLoaded.get(resourceId);
    }

    /**
     * Pushes this node onto the front of the stack
     * Will create this node if this is the first time it has been pushed
     * 
     * @param node
     */
    public void push(final ViewGroupNode node) throws Exception {
        // A null node, for example an absent getAvailable() result, is rejected before anything is
        // posted.
        if (node == null) {
            throw new Exception("ViewGroupNode not loaded");
        }

        if (!node.isCreated()) {
            // Creation is posted to the UI thread before this push task, so on the main looper
            // inflation runs first.
            node.create(baseViewGroup);
        }

        // Stack changes and view swaps run on the handler's thread, so getCurrentNode() may not
        // show the new node right after push().
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroupNode previous = null;
                if (nodes.size() != 0) {
                    previous = nodes.peek();
                }

                nodes.push(node);

                if (animater != null) {
                    // The animater sees the previous and new nodes before the container's children
                    // are replaced.
                    animater.animatePush(previous, node);
                }

                // Only the top node's view stays attached; earlier nodes stay on the stack without
                // a parent view.
                baseViewGroup.removeAllViews();
                baseViewGroup.addView(node.getViewGroup());

                if (previous != null) {
                    // The outgoing node is notified before the incoming one.
                    previous.onTransitionedOff();
                }

                node.onTransitionedOn();
            }
        });
    }

    /**
     * @return top node on the stack
     */
    public ViewGroupNode getCurrentNode() {
        ViewGroupNode current = null;
        if (nodes.size() == 0) {
            current = null;
        } else {
            current = nodes.peek();
        }
        return current;
    }
}
