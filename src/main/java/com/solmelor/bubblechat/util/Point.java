package com.solmelor.bubblechat.util;

/**
 * A pair of doubles, used by {@link FirstQuadrantExponentialSolver} both as a point of the
 * function and as a pair of differences between points.
 */
public final class Point {

	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The fields are final, so a copy only matters where a separate instance is needed.
	 */
	public Point(Point point) {
		this(point.x, point.y);
	}

}
