package com.brinorex.geoprocessing.join;

import com.brinorex.geoprocessing.AbstractOperator;

import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

/**
 * This is the abstract class of Join Operator
 */
public abstract class AbstractJoinOperator extends AbstractOperator {
    /**
     * Shared base for the join operators; it adds only its own logger.
     */
    protected static final Logger LOGGER = Logging.getLogger(AbstractJoinOperator.class);

}
