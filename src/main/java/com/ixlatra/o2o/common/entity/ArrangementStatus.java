package com.ixlatra.o2o.common.entity;

import org.json.JSONObject;

/**
 * Status of an arrangement. The value is the word the server uses, both in arrangement data and
 * as the type of IM messages. INVALID is the client's fallback for a missing or unknown status.
 */
public enum ArrangementStatus {
	NEW(1, "new"),
	DISPATCHING(2, "dispatching"),
	PICKING(3, "picking"),
	PICKING_FAILED(4, "picking_failed"),
	CHOOSING(5, "choosing"),
	CHOOSING_SUCCESS(6, "choosing_success"),
	CONTACTING(7, "contacting"),
	CONTACT_TIMEOUT(8, "contact_timeout"),
	NEGOTIATION_FAILDED(9, "negotiation_failded"),
	SUCCESS(10, "success"),
	CANCEL(11, "cancel"),
	INVALID(12, "invalid");

	private final int mId;
	private final String mValue;

	private ArrangementStatus(int id, String value) {
		mId = id;
		mValue = value;
	}

	public int getId() {
		return mId;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * Never null: a null or unknown value gives INVALID.
	 */
	public static ArrangementStatus fromString(String value) {
		if (value != null) {
			for (ArrangementStatus status : values()) {
				if (status.mValue.equals(value)) {
					return status;
				}
			}
		}
		return INVALID;
	}

	/**
	 * Reads a status object such as {"id": 6, "value": "choosing_success"}. The "value" word is
	 * matched first and the "id" only when the word is missing or unknown. Never null: a null
	 * object or an unknown status gives INVALID.
	 */
	public static ArrangementStatus fromJSONObject(JSONObject jsonObject) {
		if (jsonObject == null) {
			return INVALID;
		}

		ArrangementStatus status = fromString(jsonObject.optString("value", null));
		if (status != INVALID) {
			return status;
		}

		int id = jsonObject.optInt("id");
		for (ArrangementStatus s : values()) {
			if (s.mId == id) {
				return s;
			}
		}
		return INVALID;
	}
}
