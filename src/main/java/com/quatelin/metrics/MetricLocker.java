package com.quatelin.metrics;

import java.util.HashMap;

/**
 * Named counters.
 */
public class MetricLocker extends HashMap<String, Integer> {
	private static final long serialVersionUID = -2180386402316416652L;

	/**
	 * @return the counter's new value; a counter not yet kept starts from 0
	 */
	public synchronized Integer increment(String name) {
		return add(name, 1);
	}

	public synchronized Integer decrement(String name) {
		return add(name, -1);
	}

	private Integer add(String name, int amount) {
		Integer value = get(name);
		value = (value == null ? 0 : value) + amount;
		super.put(name, value);
		return value;
	}
}
