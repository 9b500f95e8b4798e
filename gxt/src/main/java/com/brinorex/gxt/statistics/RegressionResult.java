/*
 * Holds the fitted line and its fit measures as package-private fields, set only by the
 * constructor.
 */
package com.brinorex.gxt.statistics;

/**
 * The least squares line y = intercept + slope * x of a regression, with its number of
 * observations and coefficient of determination. Written as XML by RegressionPPIO.
 */
public class RegressionResult {

    int observations;

    double intercept;

    double slope;

    double rSquared;

    public RegressionResult(int observations, double intercept, double slope, double rSquared) {
        this.observations = observations;
        this.intercept = intercept;
        this.slope = slope;
        this.rSquared = rSquared;
    }
}
