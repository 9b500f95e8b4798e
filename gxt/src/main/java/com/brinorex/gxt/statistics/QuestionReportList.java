/*
 * Holds survey answers in three nested levels for XStream: a list of reports, each report a list
 * of internal factors, each internal factor a list of external factors with an id and a text
 * value. Implicit collections serialize as repeated child elements with no wrapper, and ids as
 * attributes. A report turns its factors into a square reciprocal comparison matrix through
 * toArray, which reads each text value with parseDouble; AHPOp reads that matrix and appends "AHP"
 * entries back into these same lists.
 */
package com.brinorex.gxt.statistics;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

public class QuestionReportList {
    protected final static Logger LOGGER = Logging.getLogger(QuestionReportList.class);
    /**
     * The items list of QuestionReport
     * */
    @XStreamImplicit
    List<QuestionReport> items = new ArrayList< QuestionReport >();

    public QuestionReportList() {
        super();
    }

    public List<QuestionReport> getItems() {
        return items;
    }

    public void setItems(List<QuestionReport> items) {
        this.items = items;
    }

    public static class QuestionReport {
        @XStreamAsAttribute
        String id;

        @XStreamImplicit
        List<InternalResourceFactor> items = new ArrayList< InternalResourceFactor >();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<InternalResourceFactor> getItems() {
            return items;
        }

        public void setItems(List<InternalResourceFactor> items) {
            this.items = items;
        }

        public QuestionReport() {
            super();
        }

        public QuestionReport(String id) {
            super();
            this.id = id;
        }

        /**
         * Row r's j-th entry compares factor r with row r + j + 1, filling the upper cell with the
         * value and the mirrored lower cell with its reciprocal; unfilled cells keep 1. Example:
         * two factors, the first holding "3" and "1/2" and the second "2", give a 3x3 matrix with
         * [0][1]=3, [1][0]=1/3, [0][2]=0.5, [2][0]=2, [1][2]=2, [2][1]=0.5.
         */
        public double[][] toArray(){
            if(this.items.size() == 0) return null;

            // One row more than factors, since the last row has no factor of its own and is filled
            // only by mirroring.
            int rowSize = this.items.size() + 1;
            double[][] matrix = new double[rowSize][rowSize];

            for (int row = 0; row < rowSize; row++) {
                for (int col = 0; col < rowSize; col++) {
                    matrix[row][col] = 1;
                }
            }

            for (int row = 0; row < this.items.size(); row++) {
                InternalResourceFactor intFac = this.items.get(row);
                matrix[row][row] = 1;

                for (int col = 0; col < intFac.getItems().size(); col++) {
                    InternalResourceFactor.ExternalEnvironmentFactor extFac = intFac.getItems().get(col);
                    // With n factors, row r can take at most n - r entries; one more indexes past
                    // the matrix and throws ArrayIndexOutOfBoundsException.
                    int colIndex = row + (col + 1);

                    double val = parseDouble(extFac.getValue());
                    // A parsed value of 0 gives an infinite reciprocal.
                    double reverseVal = 1/val;

                    matrix[row][colIndex] = val;
                    matrix[colIndex][row] = reverseVal;
                }
            }

            return matrix;
        }

        /**
         * Returns 1, the same value as the diagonal, for null, blank or unparseable text, so a
         * missing answer never stops the matrix from being built.
         */
        double parseDouble(String strVal){
            double doubleVal = 1;

            if(strVal == null) return doubleVal;
            // Spaces and commas are stripped first, so " 1 / 3 " matches "1/3" and "1,000" parses
            // as 1000.
            while(strVal.contains(" ")){
                strVal = strVal.replace(" ", "");
            }
            while(strVal.contains(",")){
                strVal = strVal.replace(",", "");
            }

            if(strVal == null || strVal.isEmpty()) return doubleVal;
            // The fractions 1/2 and 1/3 are matched as literal strings because Double.parseDouble
            // cannot read them; any other fraction, such as "1/4", fails to parse, is logged and
            // yields 1.
            if(strVal.equalsIgnoreCase("3")) {
                doubleVal = 3;
            }else if(strVal.equalsIgnoreCase("2")) {
                doubleVal = 2;
            }else if(strVal.equalsIgnoreCase("1")) {
                doubleVal = 1;
            }else if(strVal.equalsIgnoreCase("1/2")) {
                doubleVal = 1/2d;
            }else if(strVal.equalsIgnoreCase("1/3")) {
                doubleVal = 1/3d;
            }else {
                try{
                    doubleVal = Double.parseDouble(strVal);
                }catch (NumberFormatException e){
                    LOGGER.log(Level.WARNING, e.getLocalizedMessage(), e);
                }
            }

            return doubleVal;
        }

        public static class InternalResourceFactor {
            @XStreamAsAttribute
            String id;

            @XStreamImplicit
            List<ExternalEnvironmentFactor> items = new ArrayList< ExternalEnvironmentFactor >();

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public List<ExternalEnvironmentFactor> getItems() {
                return items;
            }

            public void setItems(List<ExternalEnvironmentFactor> items) {
                this.items = items;
            }

            public InternalResourceFactor() {
                super();
            }

            public InternalResourceFactor(String id) {
                super();
                this.id = id;
            }

            public static class ExternalEnvironmentFactor {
                @XStreamAsAttribute
                String id;

                String value;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getValue() {
                    return value;
                }

                public void setValue(String value) {
                    this.value = value;
                }

                public ExternalEnvironmentFactor() {
                    super();
                }

                public ExternalEnvironmentFactor(String id, String value) {
                    super();
                    this.id = id;
                    this.value = value;
                }
            }
        }
    }
}
