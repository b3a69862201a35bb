package com.solmelor.bubblechat.util;

/**
 * This class provides methods for solving an exponential relative to three points, located
 * at x = 0, x = 0.5 and x = 1, thus returning constants that allow a fast and
 * simple calculation that can be used when drawing exponential functions at the screen.
 * 
 * This class allows the library user to quickly manage both the creation and resolution of an
 * {@link ExponentialProgressFunction}.
 */
public final class FirstQuadrantExponentialSolver {

    private FirstQuadrantExponentialSolver() {
        // Disallow instantiation of this class.
    }

    /**
     * Throws if the ProgressFunction provided as parameter has no valid
     * triple point or not the expected number of constants.
     */
    private static void ensureFunctionValidity(ExponentialProgressFunction function)
            throws IllegalArgumentException {
        // Constant-built functions carry an InvalidTriplePoint, so solving them always throws
        // here.
        function.getTriplePoint().validate();
        boolean isValid = function.hasAdequateNumberOfConstants();
        if (!isValid) {
            throw new IllegalArgumentException("Illegal number of constants. Expected " +
                    ExponentialProgressFunction.EXPONENTIAL_NUMBER_OF_CONSTANTS + ", got " +
                    function.getActualNumberOfConstants());
        }
    }

    /**
     * Solves the values that go into the exponential function the exponential normaliser.
     * This function makes the exponential calculation faster and easier to calculate when
     * plotting the values.
     * 
     * @param function The ProgressFunction to be solved, which must have been provided with
     * a TriplePoint previously. Suggestion: use
     * {@link ExponentialProgressFunction#fromTriplePoint(ExponentialTriplePoint)}.
     */
    public static double[] solve(ExponentialProgressFunction function) throws IllegalArgumentException {
        ensureFunctionValidity(function);
        ExponentialTriplePoint triplePoint = function.getTriplePoint();

        // First calculate the factors for the TriplePoint
        Point triplePointFactor = calculateTriplePointFactor(triplePoint);
        // Calculates the 'x' of the quadratic equation
        double quadraticX = calculateQuadraticXfromTriplePointFraction(triplePointFactor);

        // Now calculates the Exponential Normaliser
        double firstConstant = triplePoint.min.y;
        // Since q = e^(C/2), C = 2 ln q.
        double thirdConstant = 2.0 * Math.log(quadraticX);
        // B = dm / (q - 1), from f(0.5) - f(0) = B(q - 1).
        double secondConstant = triplePointFactor.y / (quadraticX - 1);

        // A = min - B, so f(0) = A + B equals the minimum value.
        firstConstant -= secondConstant;

        return new double[] {firstConstant, secondConstant, thirdConstant};
    }

    private static Point calculateTriplePointFactor(ExponentialTriplePoint triplePoint) {
        double initialValue = triplePoint.min.y;
        double middleValue = triplePoint.mid.y;
        double finalValue = triplePoint.max.y;

        // The Point carries (max - min, mid - min), not coordinates. Example: 1, 100, 1000 gives
        // (999, 99).
        return new Point(finalValue - initialValue, middleValue - initialValue);
    }

    private static double calculateQuadraticXfromTriplePointFraction(Point triplePointFactor) {
        // For (999, 99), fraction = 10.09, delta = 101.8 - 36.36 = 65.45, x = (10.09 + 8.09) / 2 =
        // 9.09, matching ln(9.0909) in the 1-100-1000 constants.
        double fraction = triplePointFactor.x / triplePointFactor.y;
        // delta = (f - 2)^2, so the roots are 1 and f - 1. The root 1 would make B divide by
        // zero, so the square root takes the sign of f - 2 and this returns f - 1.
        double delta = fraction * fraction - 4.0 * (fraction - 1.0);
        double x = fraction + Math.copySign(Math.sqrt(delta), fraction - 2.0);
        return x / 2.0;
    }

    /**
     * A class that encompasses three points relative to an exponential function.
     * The values should be set so that the initial point is at x=0, the middle point
     * is at x=0.5, and the end point is at x=1.
     */
    public static class ExponentialTriplePoint {

        public final Point min;
        public final Point mid;
        public final Point max;

        private ExponentialTriplePoint(Point minimum, Point middle, Point maximum) {
            // Points are copied so later changes to the builder's points do not reach a built
            // triple point.
            this.min = new Point(minimum);
            this.mid = new Point(middle);
            this.max = new Point(maximum);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Only mid below max is checked; min against mid is left to the builder.
         */
        public void validate() throws IllegalStateException {
            // Only the ordering of the middle and maximum values is enforced here
            boolean isValid = max.y > mid.y;
            if (!isValid) {
                throw new IllegalStateException("Illegal ExponentialTriplePoint. Cannot be solved");
            }
        }

        /**
         * Set the values (not X coordinates) for the exponential solver representing the y values
         * for the function.
         */
        public static class Builder {

            /**
             * A y of -1.0 marks an unset point; the setters reject negatives, so a real value
             * never matches it.
             */
            private Point tempMin = new Point(-1.0, -1.0);
            private Point tempMid = new Point(-1.0, -1.0);
            private Point tempMax = new Point(-1.0, -1.0);

            private Builder() {

            }

            public ExponentialTriplePoint build() {
                // All three values must have been set, in any order allowed by the cross-checks.
                if (tempMin.y == -1.0 || tempMid.y == -1.0 || tempMax.y == -1.0) {
                    throw new IllegalStateException("You need to set the value of all three Points.");
                } else {
                    return new ExponentialTriplePoint(tempMin, tempMid, tempMax);
                }
            }

            /**
             * Order matters: minimum is set first, so a new maximum below the old middle is
             * checked against the stale middle.
             */
            public Builder setValues(double minimumY, double middleY, double maximumY) {
                this.setMinimumValue(minimumY);
                this.setMiddleValue(middleY);
                this.setMaximumValue(maximumY);
                return this;
            }

            /**
             * Sets the value for the y-axis when the x-axis is 0. This
             * value should be a constant associated with the triple point
             * to be given to the exponential function.
             * 
             * @param y The y-axis value
             * 
             * @return This builder for chaining of method calls
             * 
             * @throws IllegalArgumentException If the value is negative or
             * if the value is equal or greater than the previously set middle value
             * or if the value is equal or greater than the previously set maximum value
             */
            public Builder setMinimumValue(double y) {
                if (y < 0.0) {
                    throw new IllegalArgumentException("Minimum y must be a positive coordinate.");
                } else if (tempMid.y != -1.0 && y >= tempMid.y) {
                    throw new IllegalArgumentException("Minimum y must be smaller than Middle y.");
                } else if (tempMax.y != -1.0 && y >= tempMax.y) {
                    throw new IllegalArgumentException("Minimum y must be smaller than Maximum y.");
                }
                tempMin = new Point(0.0, y);
                return this;
            }

            /**
             * Sets the value for the y-axis when the x-axis is 0.5. This
             * value should be a constant associated with the triple point
             * to be given to the exponential function.
             * 
             * @param y The y-axis value
             * 
             * @return This builder for chaining of method calls
             * 
             * @throws IllegalArgumentException If the value is negative or
             * if the value is equal or greater than the previously set maximum value
             * or if the value is equal or smaller than the previously set
             * minimum value
             */
            public Builder setMiddleValue(double y) {
                if (y < 0.0) {
                    throw new IllegalArgumentException("Middle y must be a positive coordinate.");
                } else if (tempMax.y != -1.0 && y >= tempMax.y) {
                    throw new IllegalArgumentException("Middle y must be smaller than Maximum y.");
                } else if (y <= tempMin.y) {
                    throw new IllegalArgumentException("Middle y must be greater than Minimum y.");
                }
                tempMid = new Point(0.5, y);
                return this;
            }

            /**
             * Sets the value for the y-axis when the x-axis is 1.0. This
             * value should be a constant associated with the triple point
             * to be given to the exponential function.
             * 
             * @param y The y-axis value
             * 
             * @return This builder for chaining of method calls
             * 
             * @throws IllegalArgumentException If the value is negative or
             * if the value is equal or smaller than the previously set
             * middle value or if the value is equal or smaller than the
             * previously set minimum value
             */
            public Builder setMaximumValue(double y) {
                if (y < 0.0) {
                    throw new IllegalArgumentException("Maximum y must be a positive coordinate.");
                } else if (y <= tempMid.y) {
                    throw new IllegalArgumentException("Maximum y must be greater than Middle y.");
                } else if (y <= tempMin.y) {
                    throw new IllegalArgumentException("Maximum y must be greater than Minimum y.");
                }
                tempMax = new Point(1.0, y);
                return this;
            }

        }

        /** Class created to allow an invalid ExponentialTriplePoint. */
        static class InvalidTriplePoint extends ExponentialTriplePoint {

            public InvalidTriplePoint() {
                // All-zero points only fill the fields; validate throws regardless.
                super(new Point(0, 0), new Point(0, 0), new Point(0, 0));
            }

            /**
             * This {@link ExponentialTriplePoint} will be considered invalid and thus any
             * calls to this method will throw an {@link IllegalStateException}.
             */
            @Override
            public void validate() {
                throw new IllegalStateException("This is an InvalidTriplePoint. It is never valid.");
            }

        }

    }

}
