/*
 * Holds the decoded free-time answer in three nested levels: Data under the root, and Result under
 * Data. The static nested classes need no outer instance, so fastjson can build each level on its
 * own.
 */
package com.ixlatra.o2o.ta.handleorders;

import java.util.List;

/**
 * fastjson bean of the free-time answer: data.results[] of periods, start and end in epoch
 * milliseconds.
 */
public class GetCourseTimeBean {

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {

		private List<Result> results;

		public List<Result> getResults() {
			return results;
		}

		public void setResults(List<Result> results) {
			this.results = results;
		}

		public static class Result {

			/**
			 * A missing key leaves a bound at 0. A missing data or results leaves its getter
			 * returning null, so a caller must check before iterating.
			 */
			private long start;
			private long end;

			public long getStart() {
				return start;
			}

			public void setStart(long start) {
				this.start = start;
			}

			public long getEnd() {
				return end;
			}

			public void setEnd(long end) {
				this.end = end;
			}
		}
	}
}
