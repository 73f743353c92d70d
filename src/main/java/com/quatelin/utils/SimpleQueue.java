package com.quatelin.utils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class SimpleQueue<T> implements Serializable {

	private static final long serialVersionUID = -525473227391723757L;
	
	private Vector<T> queue = new Vector<T>();
	private Vector<QueueListener> listeners = new Vector<QueueListener>();

	//interface for listening to queue events
	public static interface QueueListener {
		
		public void onQueueChanged(int size);
		
	}

	
	//adds a new item to the queue and wakes up the waiting threads
	public synchronized void push(T obj) {
		// Every waiter is woken, since one blocked in get does not take the item a pop waits for.
		queue.add(obj);
		notifyListeners(queue.size());
		notifyAll();
	}
	
	
	//removes the first item in the queue and returns it, if there
	//is no item in the queue then block creating a wait state for the
	//calling thread
	public synchronized T pop() {
		// Blocks while empty; interrupts are swallowed, so only a push ends the wait.
		while ( queue.size() == 0 ) {
			try {
				wait();
			} catch ( Exception e ) {}
		}
		// Listeners are given the size after removal, before the item is actually removed.
		notifyListeners(queue.size()-1);
		return queue.remove(0);
	}
	
	
	//returns an iterator for this queue
	public Iterator<T> iterator() {
		return queue.iterator();
	}
	
	//returns the first item in the queue without removing it
	//creates a wait state if there are no elements in the queue
	public synchronized T get() {
		while ( queue.size() == 0 ) {
			try {
				wait();
			} catch ( Exception e ) {}
		}
		return queue.get(0);
	}

	public int size() {
		return queue.size();
	}

	//registers a queue listener
	public void registerQueueListener(QueueListener listener) {
		listeners.add(listener);
	}

	//unregisters a queue listener
	public void unregisterQueueListener(QueueListener listener) {
		listeners.remove(listener);
	}

	//clears the queue
	public synchronized void clear() {
		queue.clear();
	}

	//removes an object from the queue
	public synchronized void remove(T t) {
		queue.remove(t);
		notifyListeners(queue.size());
	}

	//insert an object in the queue at a specified position
	public synchronized void insert(int position, T t ) {
		queue.add(position,t);
		notifyListeners(queue.size());
		notifyAll();
	}
	
	//notifies listeners that the queue has been changed
	private void notifyListeners(int size) {
		
		for ( QueueListener listener : listeners ) {
			listener.onQueueChanged(size);
		}
	}

}
