package com.ixlatra.o2o.ta.handleorders;

/**
 * fastjson bean of the create-lesson answer. Status 1 means success; otherwise the message says why.
 */
public class CreateLessonBean {

	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
