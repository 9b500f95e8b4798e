/*
 * Declares a join operator with no members beyond those it inherits.
 */
package com.brinorex.geoprocessing.join;

public class JoinSpatialOp extends AbstractJoinOperator {

}
