package com.quatelin.metrics;

/**
 * A named measured value, sent to the API server as the JSON of its getters.
 */
public class Metric {
	private final String name;
	private final Object value;

	public Metric(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
