package com.zoho.reports.analytics.visualization.chart.threshold;

import java.util.HashMap;
import java.util.List;

/**
 * The values of one measure column by category, from which per-cell thresholds are drawn. Each
 * category maps to a double[3][2]: [0] the least and greatest value, [1] the count of values and
 * their average, [2] their standard deviation and their sum.
 */
public class ThresholdObject
{
	public HashMap<Object, double[][]> tholdMap = new HashMap<Object, double[][]>();

	/** Gathers the numeric values of column valIdx of the rows under the value of column catIdx. */
	public ThresholdObject(List<Object[]> data, int catIdx, int valIdx)
	{
		HashMap<Object, double[]> sumOfSquares = new HashMap<Object, double[]>();
		for (Object[] row : data)
		{
			if (row == null || !(row[valIdx] instanceof Number))
			{
				continue;
			}
			double val = ((Number) row[valIdx]).doubleValue();
			Object key = catIdx == -1 ? null : row[catIdx];
			double[][] tVal = tholdMap.get(key);
			if (tVal == null)
			{
				tVal = new double[][] { { val, val }, { 0, 0 }, { 0, 0 } };
				tholdMap.put(key, tVal);
				sumOfSquares.put(key, new double[1]);
			}
			tVal[0][0] = Math.min(tVal[0][0], val);
			tVal[0][1] = Math.max(tVal[0][1], val);
			tVal[1][0]++;
			tVal[2][1] += val;
			sumOfSquares.get(key)[0] += val * val;
		}
		for (Object key : tholdMap.keySet())
		{
			double[][] tVal = tholdMap.get(key);
			double count = tVal[1][0];
			tVal[1][1] = tVal[2][1] / count;
			double variance = sumOfSquares.get(key)[0] / count - tVal[1][1] * tVal[1][1];
			tVal[2][0] = Math.sqrt(Math.max(variance, 0));
		}
	}
}
