package com.solmelor.bubblechat.util;

import com.solmelor.bubblechat.util.FirstQuadrantExponentialSolver.ExponentialTriplePoint;

/**
 * An ProgressFunction adapted to an exponential form, where the function is
 * calculated according to the equation:
 * 
 * <pre>
 * f(x) = A + B * e<sup>Cx</sup>
 * </pre>
 * 
 * This function should be lower at the start and increase at the end, thus
 * creating a slower growth at the start but a faster growth at the end.
 */
public class ExponentialProgressFunction extends ProgressFunction {

    /** The expected number of constants in this ProgressFunction. */
    protected static final int EXPONENTIAL_NUMBER_OF_CONSTANTS = 3;

    /** Constants of an exponential function starting at 0 and growing sixteenfold between half and full progress. */
    protected static final double[] EXPONENTIAL_CONSTANTS_0_100_500;
    static {
        EXPONENTIAL_CONSTANTS_0_100_500 = new double[EXPONENTIAL_NUMBER_OF_CONSTANTS];
        EXPONENTIAL_CONSTANTS_0_100_500[0] = -33.0;
        // With A = -33 and B = 33, f(0) = 0; C = ln 16 makes e^(Cx) grow sixteenfold between x =
        // 0.5 and x = 1.
        EXPONENTIAL_CONSTANTS_0_100_500[1] = -EXPONENTIAL_CONSTANTS_0_100_500[0];
        EXPONENTIAL_CONSTANTS_0_100_500[2] = Math.log(16.0);
    }

    /** Constants of an exponential function passing through (0, 1), (0.5, 100) and (1, 1000). */
    protected static final double[] EXPONENTIAL_CONSTANTS_1_100_1000;
    static {
        EXPONENTIAL_CONSTANTS_1_100_1000 = new double[EXPONENTIAL_NUMBER_OF_CONSTANTS];
        // Check at x = 0: -11.236 + 12.236 = 1; C = 2 ln(100/11) puts f(0.5) near 100 and f(1)
        // near 1000.
        EXPONENTIAL_CONSTANTS_1_100_1000[0] = -11.235955056179776;
        EXPONENTIAL_CONSTANTS_1_100_1000[1] = 12.235955056179776;
        EXPONENTIAL_CONSTANTS_1_100_1000[2] = Math.log(9.090909090909092) * 2.0;
    }

    /** Constants of an exponential function starting at 0.5 and reaching 50 at half progress. */
    protected static final double[] EXPONENTIAL_CONSTANTS_05_50_1000;
    static {
        EXPONENTIAL_CONSTANTS_05_50_1000 = new double[EXPONENTIAL_NUMBER_OF_CONSTANTS];
        // Check at x = 0: -2.192 + 2.692 = 0.5; C = 2 ln 19.39 gives f(0.5) near 50.
        EXPONENTIAL_CONSTANTS_05_50_1000[0] = -2.1920088790233074;
        EXPONENTIAL_CONSTANTS_05_50_1000[1] = 2.6920088790233074;
        EXPONENTIAL_CONSTANTS_05_50_1000[2] = Math.log(19.387755102040817) * 2.0;
    }

    private final double[] mConstants = new double[EXPONENTIAL_NUMBER_OF_CONSTANTS];

    private boolean mIsSolved = false;
    private final ExponentialTriplePoint mTriplePoint;

    private ExponentialProgressFunction(ExponentialTriplePoint triplePoint) {
        this.mTriplePoint = triplePoint;
    }

    private ExponentialProgressFunction(double[] constants) {
        if (mConstants.length != constants.length) {
            throw new IllegalArgumentException("The provided double[] has not the expected lenght.");
        }
        for (int i = 0; i < constants.length; i++) {
            mConstants[i] = constants[i];
        }
        // Constants given directly are already solved, so the triple point is one whose validate
        // always throws.
        mTriplePoint = new ExponentialTriplePoint.InvalidTriplePoint();
        mIsSolved = true;
    }

    public static ExponentialProgressFunction fromTriplePoint(ExponentialTriplePoint triplePoint) {
        // Validates eagerly so an unsolvable triple point fails here rather than on first use.
        triplePoint.validate();
        return new ExponentialProgressFunction(triplePoint);
    }

    public ExponentialTriplePoint getTriplePoint() {
        return mTriplePoint;
    }

    void markAsSolved() {
        mIsSolved = true;
    }

    public boolean isSolved() {
        return mIsSolved;
    }

    @Override
    public double[] getConstants() {
        ensureSolvedAndLegalState();
        // Returns a copy so callers cannot change the stored constants.
        return new double[] { mConstants[0], mConstants[1], mConstants[2] };
    }

    @Override
    public int getActualNumberOfConstants() {
        return mConstants.length;
    }

    @Override
    public int getExpectedNumberOfConstant() {
        return EXPONENTIAL_NUMBER_OF_CONSTANTS;
    }

    @Override
    public double getFunctionValue(int x, int progressMax) {
        ensureSolvedAndLegalState();
        // x is scaled to 0..1 by progressMax; a progressMax of 0 yields infinity or NaN.
        double normalizedProgress = x / (double) progressMax;
        return mConstants[0] + mConstants[1] * Math.exp(mConstants[2] * normalizedProgress);
    }

    @Override
    public double getProgress(float y, int progressMax) {
        ensureSolvedAndLegalState();
        // Inverse of getFunctionValue: x = progressMax * ln((y - A) / B) / C; y at or below A
        // gives NaN or negative infinity.
        return progressMax * Math.log((y - mConstants[0]) / mConstants[1]) / mConstants[2];
    }

    /**
     * Solves lazily on first use; if the solver returns an array of another length the function
     * stays unsolved.
     */
    private void ensureSolvedAndLegalState() {
        if (!mIsSolved) {
            double[] solvedConstants = FirstQuadrantExponentialSolver.solve(this);
            if (mConstants.length == solvedConstants.length) {
                for (int i = 0; i < solvedConstants.length; i++) {
                    mConstants[i] = solvedConstants[i];
                }
                markAsSolved();
            }
        }
        if (!hasAdequateNumberOfConstants()) {
            throw new IllegalStateException("The number of constants has changed.");
        }
    }

    /** Create a new ProgressFunction that grows according to the provided exponential function. */
    public static ProgressFunction newExponentialWithConstants(double a, double b, double c) {
        return new ExponentialProgressFunction(new double[] { a, b, c });
    }

    /** Create a new ProgressFunction similar to {@link #EXPONENTIAL_CONSTANTS_1_100_1000}. */
    public static ProgressFunction newOneTenthExponential() {
        return new ExponentialProgressFunction(EXPONENTIAL_CONSTANTS_1_100_1000);
    }

    /** Create a new ProgressFunction similar to {@link #EXPONENTIAL_CONSTANTS_05_50_1000}. */
    public static ProgressFunction newOneTwentiethExponential() {
        return new ExponentialProgressFunction(EXPONENTIAL_CONSTANTS_05_50_1000);
    }

}
