package com.quatelin.gui;

import java.io.Serializable;

/**
 * A width and a height.
 */
public class Dimension implements Serializable {
	private static final long serialVersionUID = -4403565094416441935L;

	public int width;
	public int height;

	/**
	 * Width and height stay 0 until set.
	 */
	public Dimension() {
	}

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
