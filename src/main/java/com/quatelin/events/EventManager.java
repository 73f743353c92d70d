package com.quatelin.events;

import java.util.HashMap;
import java.util.Vector;

/**
 * <code>EventManager</code> is a class that provides an objet hierarchy for
 * asynchronous notification of internal event triggers through the use of
 * EventListeners
 */
public abstract class EventManager implements Runnable {
    /**
     * Keyed by event name, so events with equal names share one listener list. This map is not
     * synchronized.
     */
    private HashMap<String, Vector<EventListener>> listeners = new HashMap<String, Vector<EventListener>>();
    private boolean running = false;

    /**
     * Add an {@link EventListener} to the notification list
     *
     * @param listener the {@link EventListener} to add
     */
    public void addListener(EventListener listener) {
        // Listeners are indexed once, under the events they report at registration time. A null
        // array registers nothing.
        if (listener.getEvents() != null) {
            for (Event event : listener.getEvents()) {
                final Vector<EventListener> list = listeners.get(event.getName());
                if (list == null) {
                    Vector<EventListener> l = new Vector<>();
                    l.add(listener);
                    listeners.put(event.getName(), l);
                } else {
                    list.add(listener);
                }

            }
        }
    }

    /**
     * Remove an {@link EventListener} from the notification list
     *
     * @param listener the {@link EventListener} to remove
     *
     * @return true if successfully removed and false otherwise
     */
    public boolean removeListener(EventListener listener) {
        boolean success = false;
        if (listener.getEvents() != null) {
            for (Event event : listener.getEvents()) {
                final Vector<EventListener> list = listeners.get(event.getName());
                // Assumes every event name already has a list; a name that was never registered
                // gives a null list here.
                list.remove(listener);
            }
            success = true;
        }
        return success;

    }

    /**
     * Notify all listeners of an event
     *
     * @param event the {@link Event} to notify listeners of
     * @param data  the {@link Object} data to attach to the event
     */
    public void notifyListeners(final Event event, final Object data) {
        Vector<EventListener> set = listeners.get(event.getName());
        if (set == null || set.size() == 0)
            return;

        // The data is stored on a copy of the event, so every listener receives this call's data
        // and neither the caller's event nor a listener's own events change.
        final Event fired = event.withData(data);
        Event evt = null;
        for (final EventListener listener : set) {

            // Finds the listener's own copy of the event by equals. evt carries over from the
            // previous listener when nothing matches, and stays null if nothing ever matched.
            for (Event e : listener.getEvents())
                if (e.equals(event))
                    evt = e;

            // A listener event with no data accepts every notification; otherwise its data must
            // equal the data passed in.
            if (evt.getData() == null || evt.getData().equals(data)) {

                // Each delivery runs on its own new thread, so delivery order is not guaranteed
                // and the caller never waits.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions from listeners are swallowed; errors still escape the
                            // thread.
                            listener.onEvent(fired);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }.start();

            }
        }
    }

    /**
     * Started this <code>EventManager</code>.
     */
    public synchronized void start() {
        // Guarded so repeated start calls spawn only one worker thread running this manager.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    /**
     * Stop this <code>EventManager</code>.
     */
    public synchronized void stop() {
        if (running) {
            running = false;
            // onStop runs under this object's lock, and only on a change from running to stopped.
            onStop();
        }
    }

    /**
     * Called when stop() has been invoked.
     */
    protected abstract void onStop();
}
