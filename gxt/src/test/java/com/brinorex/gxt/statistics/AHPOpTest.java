/*
 * Feeds one pairwise-comparison survey of three factors through AHPOp. It checks the weight
 * appended to each factor against the normalised row sums of the squared comparison matrix.
 */
package com.brinorex.gxt.statistics;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.brinorex.gxt.statistics.QuestionReportList.QuestionReport;
import com.brinorex.gxt.statistics.QuestionReportList.QuestionReport.InternalResourceFactor;
import com.brinorex.gxt.statistics.QuestionReportList.QuestionReport.InternalResourceFactor.ExternalEnvironmentFactor;

public class AHPOpTest {

	@Test
	public void weightsOfThreeFactors() {
		// A over B 3, A over C 2, B over C 1/2: rows [1 3 2], [1/3 1 1/2], [1/2 2 1].
		InternalResourceFactor a = new InternalResourceFactor("A");
		// Only the comparisons above the diagonal are given, as strings; the reciprocals below
		// follow from them.
		a.getItems().add(new ExternalEnvironmentFactor("B", "3"));
		a.getItems().add(new ExternalEnvironmentFactor("C", "2"));
		InternalResourceFactor b = new InternalResourceFactor("B");
		b.getItems().add(new ExternalEnvironmentFactor("C", "1/2"));
		QuestionReport report = new QuestionReport("survey");
		report.getItems().add(a);
		report.getItems().add(b);
		QuestionReportList list = new QuestionReportList();
		list.getItems().add(report);

		new AHPOp().execute(list);

		// Row sums of the squared matrix: 18.5, 5.583333 and 10.166667 of 34.25.
		List<InternalResourceFactor> factors = list.getItems().get(0).getItems();
		// C gets a factor of its own, although no row was added for it.
		assertEquals(3, factors.size());
		assertEquals("C", factors.get(2).getId());
		double[] expected = { 18.5 / 34.25, (67 / 12d) / 34.25, (61 / 6d) / 34.25 };
		double sum = 0;
		for (int i = 0; i < 3; i++) {
			List<ExternalEnvironmentFactor> items = factors.get(i).getItems();
			// The weight is the last item of each factor, with id AHP and its value as a string.
			ExternalEnvironmentFactor weight = items.get(items.size() - 1);
			assertEquals("AHP", weight.getId());
			assertEquals(expected[i], Double.parseDouble(weight.getValue()), 1e-12);
			sum += Double.parseDouble(weight.getValue());
		}
		// The weights are normalised, so they add up to 1.
		assertEquals(1, sum, 1e-12);
	}
}
