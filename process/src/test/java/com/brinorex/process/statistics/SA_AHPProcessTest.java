/*
 * Runs the SA_AHP process on a single survey whose only judgement rates factor A 4 over B, and
 * checks the normalized weights it reports.
 */
package com.brinorex.process.statistics;

import static org.junit.Assert.assertEquals;

import com.brinorex.gxt.statistics.QuestionReportList;
import com.brinorex.gxt.statistics.QuestionReportList.QuestionReport;
import com.brinorex.gxt.statistics.QuestionReportList.QuestionReport.InternalResourceFactor;
import com.brinorex.gxt.statistics.QuestionReportList.QuestionReport.InternalResourceFactor.ExternalEnvironmentFactor;

import java.util.Collections;
import java.util.List;

import org.geotools.feature.NameImpl;
import org.geotools.process.Processors;
import org.junit.Test;

public class SA_AHPProcessTest {

	@Test
	public void weightsOfAPairwiseComparisonMatrix() throws Exception {
		// A over B 4, so rows [1 4], [1/4 1]; squared [2 8], [1/2 2]: row sums 10 and 2.5.
		InternalResourceFactor a = new InternalResourceFactor("A");
		a.getItems().add(new ExternalEnvironmentFactor("B", "4"));
		QuestionReport report = new QuestionReport("survey");
		report.getItems().add(a);
		QuestionReportList matrix = new QuestionReportList();
		matrix.getItems().add(report);

		QuestionReportList result = (QuestionReportList) Processors.createProcess(new NameImpl("kopss", "SA_AHP"))
				.execute(Collections.<String, Object>singletonMap("inputMatrix", matrix), null).get("result");

		// The result fills in B as a second factor row, and the weights come back as strings: A's
		// at its second item, B's at its first.
		List<InternalResourceFactor> factors = result.getItems().get(0).getItems();
		assertEquals("B", factors.get(1).getId());
		// The row sums 10 and 2.5 total 12.5, so A gets 10 / 12.5 = 0.8 and B 2.5 / 12.5 = 0.2.
		assertEquals("0.8", factors.get(0).getItems().get(1).getValue());
		assertEquals("0.2", factors.get(1).getItems().get(0).getValue());
	}
}
