package com.quatelin.events;

/**
 * A named event carrying optional data. Events are equal when their names are.
 */
public class Event implements Cloneable {
	private final String name;
	private Object data = null;

	public Event(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/**
	 * A copy of this event, of the same class, carrying the given data.
	 */
	Event withData(Object data) {
		try {
			// clone copies the fields and keeps the runtime class, so a subclass's copy stays that
			// subclass. Only data differs.
			Event copy = (Event) clone();
			copy.data = data;
			return copy;
		} catch (CloneNotSupportedException e) {
			// Event implements Cloneable, so this is reached only if a subclass's clone refuses.
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// data is left out, so events with the same name and different data are equal.
		return o instanceof Event && name.equals(((Event) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
