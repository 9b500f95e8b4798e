/*
 * Derives a weight for each factor of every question report from its pairwise comparison matrix.
 * The matrix from QuestionReport.toArray is squared, each row of the square is summed, and each
 * row sum divided by the grand total becomes that row's weight. Weights are written back into the
 * same report objects as entries with id "AHP", so the returned list is the input list, changed in
 * place.
 */
package com.brinorex.gxt.statistics;

import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

public class AHPOp {
    protected final static Logger LOGGER = Logging.getLogger(AHPOp.class);

    public AHPOp() {
        super();
    }

    public QuestionReportList execute(QuestionReportList reportList){

        //统计单项权重
        for(int reportID = 0; reportID < reportList.items.size(); reportID++){
            QuestionReportList.QuestionReport report = reportList.getItems().get(reportID);
            // Null when the report has no factors; such reports are skipped and get no weights.
            double[][] matrix = report.toArray();
            if(matrix != null){
                int size = matrix[0].length;

                double[][] multiMatrix = new double[size][size];
                for (int row = 0; row < size; row++) {
                    for (int col = 0; col < size; col++) {
                        for (int k = 0; k < size; k++) {
                            multiMatrix[row][col] += matrix[row][k] * matrix[k][col];
                        }
                    }
                }

                // Example: one factor holding "3" gives [[1,3],[1/3,1]], whose square is
                // [[2,6],[2/3,2]]; row sums are 8 and 8/3, the total is 32/3, so the weights are
                // 0.75 and 0.25.
                double[] rowSum = new double[size];
                double totalSum = 0;
                for (int row = 0; row < size; row++) {
                    for (int col = 0; col < size; col++) {
                        rowSum[row] += multiMatrix[row][col];
                    }
                    totalSum += rowSum[row];
                }

                for(int row = 0; row < size-1; row++){
                    double ahpRet = rowSum[row] / totalSum;
                    QuestionReportList.QuestionReport.InternalResourceFactor.ExternalEnvironmentFactor column =
                            new QuestionReportList.QuestionReport.InternalResourceFactor.ExternalEnvironmentFactor("AHP", String.valueOf(ahpRet));
                    (report.getItems().get(row)).getItems().add(column);
                }
                // The last matrix row has no factor of its own, so a new factor is appended to the
                // report to take the last weight, reusing the id of the entry at index size-2 in
                // the first factor's list.
                String finalID = (report.getItems().get(0)).getItems().get(size - 2).getId();
                report.getItems().add(new QuestionReportList.QuestionReport.InternalResourceFactor(finalID));
                double ahpRet = rowSum[size-1] / totalSum;
                QuestionReportList.QuestionReport.InternalResourceFactor.ExternalEnvironmentFactor column =
                        new QuestionReportList.QuestionReport.InternalResourceFactor.ExternalEnvironmentFactor("AHP", String.valueOf(ahpRet));
                (report.getItems().get(report.getItems().size()-1)).getItems().add(column);
            }
        }
        return reportList;
    }
}
