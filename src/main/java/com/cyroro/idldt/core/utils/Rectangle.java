/*
 * A plain, mutable pair of a width in columns and a height in lines; toString gives, for example,
 * 80x24.
 */
package com.cyroro.idldt.core.utils;

/**
 * A size in characters, such as the width and height of the console that the interpreter
 * formats its output for.
 */
public class Rectangle {

	/** The width, in columns. */
	public int width;

	/** The height, in lines. */
	public int height;

	/**
	 * @param width The width, in columns.
	 * @param height The height, in lines.
	 */
	public Rectangle(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height; //$NON-NLS-1$
	}
}
