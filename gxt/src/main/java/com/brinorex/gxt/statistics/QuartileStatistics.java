package com.brinorex.gxt.statistics;

import com.brinorex.gxt.FeatureTypes;
import com.brinorex.gxt.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.factory.GeoTools;
import org.geotools.util.logging.Logging;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;

/**
 * calculate must run and find values before getStatistics. Each statistic reads sortedValueList,
 * and an empty list makes the lookups throw.
 */
public class QuartileStatistics {
    protected final static Logger LOGGER = Logging.getLogger(QuartileStatistics.class);

	List<Double> sortedValueList = new ArrayList<Double>();
	int valueSize = 0;

	public enum QuartileType {
		/** 极差 */
		RANGE,
		/** 四分位距  */
		InterQuartileRange,
		/** 四分位差  */
		QuartileDeviationm,
		/** 第一四分位数 */
		Q1,
		/** 第二四分位数 */
		Q2,
		/** 第三四分位数 */
		Q3,
		/** 第四四分位数 */
		Q4
    }

    /**
     * Calculate quartile statistic value.
     *
     * @param type
     * @return
     */
	public double getStatistics(QuartileType type){
		switch (type) {
		case RANGE:
			// The list is sorted ascending, so last minus first is max minus min.
			return sortedValueList.get(valueSize - 1) - sortedValueList.get(0);
		case InterQuartileRange:
			return getStatistics(QuartileType.Q3) - getStatistics(QuartileType.Q1);
		case QuartileDeviationm:
			return (getStatistics(QuartileType.Q3) - getStatistics(QuartileType.Q1)) / 2;
		case Q1:
			// Positions are (n + 1) / 4 times the quartile number, counted from 1. For n = 8, Q1 is
			// at 2.25: the second value plus a quarter of the step to the third.
			double q1 = (valueSize + 1.0) / 4;
			return seekValue(q1);
		case Q2:
			double q2 = 2 * ((valueSize + 1.0) / 4);
			return seekValue(q2);
		case Q3:
			double q3 = 3 * ((valueSize + 1.0) / 4);
			return seekValue(q3);
		case Q4:
			double q4 = sortedValueList.get(valueSize - 1);
			return q4;
		default:
			break;
		}
		return 0;
	}
	
	/**
	 * The whole part of pos picks the value at that one-based position, and a fractional part
	 * interpolates linearly toward the next value; a position below 1 takes the first value,
	 * above n the last.
	 */
	private double seekValue(Number pos) {
		double retVal = 0;
		pos = Math.min(Math.max(pos.doubleValue(), 1), valueSize);
		
		int prePos = pos.intValue();
		double postPos = pos.doubleValue() - prePos;
		prePos = prePos - 1;
		
		if(postPos == 0)
			retVal = sortedValueList.get(prePos);
		else {
			int nextPos = prePos + 1;
			retVal = sortedValueList.get(prePos) + postPos*(sortedValueList.get(nextPos) - sortedValueList.get(prePos));
		}
		
		return retVal;
	}
	
	/**
	 * 四分位数统计。
	 * 
	 * @param inputFeatures
	 * @param propertyName
	 * @return
	 */
	public boolean calculate(SimpleFeatureCollection inputFeatures, String propertyName){
		// A new list drops values from an earlier run.
		this.sortedValueList = new ArrayList<Double>();
		
		/** 验证属性存在于特征类型中 */
		if (!StringHelper.isNullOrEmpty(propertyName)) {
			propertyName = FeatureTypes.validateProperty(inputFeatures.getSchema(), propertyName);
		}
		
		if(inputFeatures.getSchema().indexOf(propertyName) == -1){
			LOGGER.warning(propertyName + " does not exist!");
			return false;	
		}

    	FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(GeoTools.getDefaultHints());
    	Expression attrExpr = ff.property(propertyName); 

    	SimpleFeatureIterator featureIter = null;
    	
		try {
			featureIter = inputFeatures.features();
			
			while (featureIter.hasNext()) {
				SimpleFeature feature = featureIter.next();

				// Values that are null after conversion, NaN or infinite are skipped, so valueSize
				// can be less than the feature count.
				Double value = attrExpr.evaluate(feature, Double.class);
				if(value != null){
					double doubleVal = value.doubleValue();
					if(Double.isNaN(doubleVal))
						continue;
					if(Double.isInfinite(doubleVal))
						continue;
					
					this.sortedValueList.add(value);
				}
			}
		} finally {
			featureIter.close();
		}

		/** 排序 */
		Collections.sort(sortedValueList);
		this.valueSize = sortedValueList.size();
		
		return true;
	}
}
