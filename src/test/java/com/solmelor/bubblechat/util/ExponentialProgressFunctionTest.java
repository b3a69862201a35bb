/*
 * Checks ExponentialProgressFunction, which maps a progress value on a 0..max scale to a value on
 * an exponential curve and back. A function built from a triple point (minimum, middle, maximum)
 * passes through those values at progress 0, max/2 and max. FirstQuadrantExponentialSolver
 * recovers the curve's constants from such a function. Functions made directly from constants
 * cannot be solved, and a triple point that is missing values or out of order is refused when it
 * is built.
 */
package com.solmelor.bubblechat.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The bubble radius bars map their progress through these, with the triple point 0.5, 25, 1000 km. */
public class ExponentialProgressFunctionTest {

	@Test
	public void functionPassesThroughItsTriplePointAndInvertsItself() {
		// On a scale of 100 the curve passes through 0.5 at progress 0, 25 at 50 and 1000 at 100.
		ExponentialProgressFunction function = ExponentialProgressFunction.fromTriplePoint(
				FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setValues(0.5, 25.0, 1000.0).build());
		assertEquals(0.5, function.getFunctionValue(0, 100), 1e-9);
		assertEquals(25.0, function.getFunctionValue(50, 100), 1e-9);
		assertEquals(1000.0, function.getFunctionValue(100, 100), 1e-9);
		// getProgress inverts getFunctionValue: 25 maps back to 50.
		assertEquals(50.0, function.getProgress(25.0f, 100), 1e-6);
		for (int x = 0; x <= 100; x += 10) {
			// Round trip at every 10th step within 1e-3.
			assertEquals(x, function.getProgress((float) function.getFunctionValue(x, 100), 100), 1e-3);
		}
		// A middle value nearer the maximum than the minimum
		function = ExponentialProgressFunction.fromTriplePoint(
				FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setValues(1.0, 80.0, 100.0).build());
		// A middle value of 80 between 1 and 100 is still reached at progress 50.
		assertEquals(80.0, function.getFunctionValue(50, 100), 1e-9);
		assertEquals(100.0, function.getFunctionValue(100, 100), 1e-9);
	}

	@Test
	public void solverFindsTheConstantsOfATriplePoint() {
		ExponentialProgressFunction function = ExponentialProgressFunction.fromTriplePoint(
				FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setValues(1.0, 100.0, 1000.0).build());
		// The solved constants equal the stored ones for 1, 100 and 1000.
		assertArrayEquals(ExponentialProgressFunction.EXPONENTIAL_CONSTANTS_1_100_1000,
				FirstQuadrantExponentialSolver.solve(function), 1e-9);
		// The ready-made function with the same constants gives the same values
		ProgressFunction oneTenth = ExponentialProgressFunction.newOneTenthExponential();
		// Both functions are compared at progress 37 of 100.
		assertEquals(oneTenth.getFunctionValue(37, 100), function.getFunctionValue(37, 100), 1e-9);
	}

	@Test
	public void invalidTriplePointsAreRefused() {
		// Refused in turn: a negative minimum, a minimum above the middle, and a middle equal to
		// the maximum.
		assertRefused(IllegalArgumentException.class, () -> FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setValues(-1.0, 25.0, 1000.0));
		assertRefused(IllegalArgumentException.class, () -> FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setValues(30.0, 25.0, 1000.0));
		assertRefused(IllegalArgumentException.class, () -> FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setValues(0.5, 25.0, 25.0));
		// Building without a middle value throws IllegalStateException rather than
		// IllegalArgumentException.
		assertRefused(IllegalStateException.class, () -> FirstQuadrantExponentialSolver.ExponentialTriplePoint.newBuilder().setMinimumValue(0.5).setMaximumValue(1000.0).build());
		// A function made from constants has no triple point to solve
		assertRefused(IllegalStateException.class, () -> FirstQuadrantExponentialSolver.solve(
				(ExponentialProgressFunction) ExponentialProgressFunction.newOneTwentiethExponential()));
		// An invalid triple point cannot make a function.
		assertRefused(IllegalStateException.class, () -> ExponentialProgressFunction.fromTriplePoint(
				new FirstQuadrantExponentialSolver.ExponentialTriplePoint.InvalidTriplePoint()));
	}

	/**
	 * The exception class must match exactly, so a subclass fails; fail() throws an
	 * AssertionError, which is not a RuntimeException and so escapes the catch.
	 */
	private static void assertRefused(Class<? extends RuntimeException> expected, Runnable call) {
		try {
			call.run();
			fail("Expected " + expected.getSimpleName());
		} catch (RuntimeException e) {
			assertEquals(expected, e.getClass());
		}
	}
}
