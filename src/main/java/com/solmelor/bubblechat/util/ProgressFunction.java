package com.solmelor.bubblechat.util;

/** An abstract class that represents a growth function. */
public abstract class ProgressFunction {

    /**
     * Protected so only subclasses can create a growth function.
     */
    protected ProgressFunction() {

    }

    /**
     * Returns an array of doubles containing all used constants to
     * represent this function.
     * 
     * @return An array of doubles representing the function's constants
     */
    public abstract double[] getConstants();

    /** Returns the function value of this progress. */
    public abstract double getFunctionValue(int x, int xMax);

    /** Returns the current progress that produces the given y-value. */
    public abstract double getProgress(float y, int xMax);

    /** Determines the expected number of constants of this ProgressFunction. */
    protected abstract int getExpectedNumberOfConstant();

    /** Determines the actually number of constants of this ProgressFunction. */
    protected abstract int getActualNumberOfConstants();

    /**
     * Determines if this ProgressFunction has the expected number of constants.
     * Subclasses can call this method to check that the number of constants
     * has not changed after construction.
     * 
     * @return True if the actual number of constants matches the expected one,
     *          false otherwise
     * @see #getActualNumberOfConstants()
     */
    protected boolean hasAdequateNumberOfConstants() {
        // Constant arrays are fixed in length, so a mismatch means a subclass reports inconsistent
        // counts.
        return getActualNumberOfConstants() == getExpectedNumberOfConstant();
    }

}
