package com.quatelin.events;

/**
 * This interface creates a structure for event listeners. When registered with a
 * {@link com.quatelin.events.EventManager} this will allow objects to be
 * notified when an {@link Event} is fired by an event manager
 */
public interface EventListener {

    /**
     * Invoked when an event is notified by an {@link com.quatelin.events.EventManager}.
     * Object listeners implement this to receive event notification updates.
     *
     * @param event the {@link Event} representing the event notification received
     */
    void onEvent(Event event);

    /**
     * The the {@link Event}s for which this receiver listens to
     *
     * @return the {@link Event}s you wish to register with the {@link com.quatelin.events.EventManager}
     * or null to register with no predefined events.
     */
    Event[] getEvents();

}
