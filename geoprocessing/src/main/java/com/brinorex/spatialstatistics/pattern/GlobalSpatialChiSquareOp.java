/*
 * Computes a global spatial chi-square of observed counts against populations and logs it with a
 * p-value. execute reads both fields through the base class, forms the Pearson residuals, builds
 * the spatial weights from the current settings and sums their weighted cross-products. It then
 * derives the null mean and variance of that quadratic form in closed form. The scaled statistic
 * goes to chiSquareUpperTail, which relies on logGamma.
 */
package com.brinorex.spatialstatistics.pattern;

import java.util.logging.Level;

import org.geotools.data.simple.SimpleFeatureCollection;

/**
 * Global spatial chi-square: Pearson's chi-square of observed against expected counts with the
 * residual cross-products of neighbours added by their spatial weights (a quadratic form of the
 * residuals, as Tango's 1995 clustering index):
 * <p>
 * e_i = pop_i * sum(obs) / sum(pop), z_i = (obs_i - e_i) / sqrt(e_i) (Pearson residual),
 * chi2 = sum_i sum_j w_ij * z_i * z_j.
 * <p>
 * With no neighbours (w the identity) it is Pearson's chi-square with n - 1 degrees of freedom.
 * The p-value takes the Satterthwaite (1946) approximation of the quadratic form by a scaled
 * chi-square distribution, matching its mean and variance under the multinomial null hypothesis
 * (residual covariance I - s s', s_i = sqrt(pop_i / sum(pop))).
 */
public class GlobalSpatialChiSquareOp extends AbstractStatisticsOperation {

    /**
     * Gives the global spatial chi-square of the features and reports it with its p-value in
     * the log.
     */
    public double execute(SimpleFeatureCollection inputFeatures, String obsField, String popField) {
        readFeatures(inputFeatures, obsField, popField);
        // values[0] holds the observed counts and values[1] the populations, in the order the
        // fields were passed to readFeatures.
        double[] z = residuals(values[0], values[1])[1];
        double[][] w = spatialWeights();
        int n = z.length;

        double chiSquare = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                chiSquare += w[i][j] * z[i] * z[j];
            }
        }

        // moments of the quadratic form with A = (W + W') / 2 and covariance S = I - s s':
        // mean tr(AS) = tr(A) - s'As, tr(ASAS) = tr(AA) - 2 s'AAs + (s'As)^2
        double totalPop = 0;
        for (double pop : values[1]) {
            totalPop += pop;
        }
        // as is row i of A times s, so sAs sums s_i * (As)_i and sAAs sums the squares of (As)_i,
        // which equals s'AAs because A is symmetric. traceA can read w directly, since a_ii =
        // w_ii.
        double traceA = 0, traceAA = 0, sAs = 0, sAAs = 0;
        for (int i = 0; i < n; i++) {
            double as = 0;
            for (int j = 0; j < n; j++) {
                double a = (w[i][j] + w[j][i]) / 2;
                traceAA += a * a;
                as += a * Math.sqrt(values[1][j] / totalPop);
            }
            traceA += w[i][i];
            sAs += Math.sqrt(values[1][i] / totalPop) * as;
            sAAs += as * as;
        }
        double mean = traceA - sAs;
        double traceASAS = traceAA - 2 * sAAs + sAs * sAs;
        // Satterthwaite matches g * chi2(h) to the mean and variance. With W the identity, tr(A) =
        // n and s'As = 1, so the mean is n - 1 and tr(ASAS) = n - 2 + 1 = n - 1. That gives scale
        // 1 and n - 1 degrees of freedom: the plain Pearson test.
        double scale = traceASAS / mean, degreesOfFreedom = mean * mean / traceASAS;
        double pValue = chiSquareUpperTail(chiSquare / scale, degreesOfFreedom);

        LOGGER.log(Level.INFO, "Global spatial chi-square {0,number,#.######}, degrees of freedom {1,number,#.###}, p-value {2,number,0.######E0}",
                new Object[] { chiSquare, degreesOfFreedom, pValue });
        return chiSquare;
    }

    /**
     * The expected counts e_i = pop_i * sum(obs) / sum(pop) and the Pearson residuals
     * (obs_i - e_i) / sqrt(e_i): {expected, residuals}.
     */
    static double[][] residuals(double[] obs, double[] pop) {
        double totalObs = 0, totalPop = 0;
        for (int i = 0; i < obs.length; i++) {
            totalObs += obs[i];
            totalPop += pop[i];
        }
        double[][] result = new double[2][obs.length];
        for (int i = 0; i < obs.length; i++) {
            // Observed counts 4 and 4 with populations 100 and 300 give expected counts 2 and 6,
            // and residuals 2 / sqrt(2) = 1.414 and -2 / sqrt(6) = -0.816.
            result[0][i] = pop[i] * totalObs / totalPop;
            result[1][i] = (obs[i] - result[0][i]) / Math.sqrt(result[0][i]);
        }
        return result;
    }

    /**
     * P(X > x) for X chi-square distributed with df degrees of freedom: the regularized upper
     * incomplete gamma function Q(df / 2, x / 2), by its series below df / 2 + 1 and by its
     * continued fraction (modified Lentz) above (Numerical Recipes, 6.2).
     */
    static double chiSquareUpperTail(double x, double df) {
        double a = df / 2, y = x / 2;
        // A statistic of 0 or less has all the probability above it.
        if (y <= 0) {
            return 1;
        }
        double factor = Math.exp(a * Math.log(y) - y - logGamma(a));
        // Below a + 1, the series gives P, the lower tail, so the result is 1 minus it. For df 2
        // and x 2 (a = 1, y = 1), factor is e^-1 and the sum approaches e - 1, so the tail is
        // e^-1, about 0.368.
        if (y < a + 1) {
            double term = 1 / a, sum = term;
            for (int k = 1; k < 1000 && term > sum * 1e-15; k++) {
                term *= y / (a + k);
                sum += term;
            }
            return 1 - factor * sum;
        }
        // Above a + 1, the continued fraction yields Q directly. tiny replaces any denominator
        // that reaches 0, so the Lentz steps never divide by 0.
        double tiny = 1e-300, b = y + 1 - a, c = 1 / tiny, d = 1 / b, h = d;
        for (int k = 1; k < 1000; k++) {
            double an = -k * (k - a);
            b += 2;
            d = an * d + b;
            d = 1 / (Math.abs(d) < tiny ? tiny : d);
            c = b + an / c;
            c = Math.abs(c) < tiny ? tiny : c;
            h *= d * c;
            if (Math.abs(d * c - 1) < 1e-15) {
                break;
            }
        }
        return factor * h;
    }

    /**
     * ln(gamma(x)) for x > 0 by Lanczos' approximation (Numerical Recipes, 6.1).
     */
    static double logGamma(double x) {
        double[] coefficients = { 76.18009172947146, -86.50532032941677, 24.01409824083091,
                -1.231739572450155, 0.1208650973866179e-2, -0.5395239384953e-5 };
        double series = 1.000000000190015, y = x;
        for (double coefficient : coefficients) {
            // The pre-increment divides the first coefficient by x + 1 and the last by x + 6.
            series += coefficient / ++y;
        }
        return (x + 0.5) * Math.log(x + 5.5) - (x + 5.5) + Math.log(2.5066282746310005 * series / x);
    }
}
