/*
 * Holds the start-time choices built by the scheduling screen; each StartTimeInfo pairs an HH:mm
 * label with its start in epoch milliseconds.
 */
package com.ixlatra.o2o.ta.handleorders;

import java.util.List;

public class StartTimeBean {

	private List<StartTimeInfo> timeInfos;

	public List<StartTimeInfo> getTimeInfos() {
		return timeInfos;
	}

	public void setTimeInfos(List<StartTimeInfo> timeInfos) {
		this.timeInfos = timeInfos;
	}
	
	/**
	 * Non-static inner class, so creating one needs an enclosing StartTimeBean instance.
	 */
	public class StartTimeInfo {
	    private long startTimeLong;
        private String name;
        public long getStartTimeLong() {
            return startTimeLong;
        }
        public void setStartTimeLong(final long startTimeLong) {
            this.startTimeLong = startTimeLong;
        }
        public String getName() {
            return name;
        }
        public void setName(final String name) {
            this.name = name;
        } 
	}
	

}
