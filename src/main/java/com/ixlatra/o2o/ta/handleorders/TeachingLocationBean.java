package com.ixlatra.o2o.ta.handleorders;

import java.io.Serializable;
import java.util.List;

/**
 * fastjson bean of the teaching-location catalogue: data.results[] of districts, each with
 * optional children (schools). Data, Location and Children are non-static inner classes, so a
 * Location is created through its outer objects; every class is Serializable because a Location
 * or Children is put into a Bundle together with its outer chain.
 */
public class TeachingLocationBean implements Serializable {

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public class Data implements Serializable {

		private List<Location> results;

		public List<Location> getResults() {
			return results;
		}

		public void setResults(List<Location> results) {
			this.results = results;
		}

		/**
		 * Id 0 marks a header row built by the client.
		 */
		public class Location implements Serializable {

			private int id;
			private String name;
			private String parentName;
			private List<Children> children;

			public int getId() {
				return id;
			}

			public void setId(int id) {
				this.id = id;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getParentName() {
				return parentName;
			}

			public void setParentName(String parentName) {
				this.parentName = parentName;
			}

			public List<Children> getChildren() {
				return children;
			}

			public void setChildren(List<Children> children) {
				this.children = children;
			}

			public class Children implements Serializable {

				private int id;
				private String schoolName;
				private String schoolLocation;

				public int getId() {
					return id;
				}

				public void setId(int id) {
					this.id = id;
				}

				public String getSchoolName() {
					return schoolName;
				}

				public void setSchoolName(String schoolName) {
					this.schoolName = schoolName;
				}

				public String getSchoolLocation() {
					return schoolLocation;
				}

				public void setSchoolLocation(String schoolLocation) {
					this.schoolLocation = schoolLocation;
				}
			}
		}
	}
}
