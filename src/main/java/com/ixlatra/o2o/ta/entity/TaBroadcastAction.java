/*
 * Broadcast action names and extra keys for the TA module, added to the shared set. TaInfo sends
 * TA_INFO_FETCHED with NET_REQUEST_RESULT set to RESULT_OK, RESULT_FAIL or RESULT_NET_ERROR.
 */
package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.entity.BroadcastAction;

public interface TaBroadcastAction extends BroadcastAction {

	String TA_INFO_FETCHED = "ta_info_fetched";
	String ARRANGEMENT_CONTACT_TIMEOUT = "arrangement_contact_timeout";
	String ARRANGEMENT_GRAB_SUCCESSED = "arrangement_choosing_successed";
	String RESULT_OK = "ok";
	String RESULT_FAIL = "fail";
	String RESULT_NET_ERROR = "net_error";
	String PICKING_ARRANGMENT_COUNT_CHANGED = "picking_arrangement_count_changed";
	String NEW_PICKING_ARRANGEMENT_ARRIVED = "new_picking_arrangement_arrived";
	String NEW_ARRANGEMENT_INVALIDATED = "new_arrangement_invalidated";
	String NEW_SEARCH_ARRANGEMENT_ARRIVED = "new_search_arrangement_arrived";
	String SEARCH_ARRANGEMENT_COUNT_CHANGED = "search_arrangement_count_changed";
	String SEARCH_ARRANGEMENTS_FETCHED = "search_arrangements_fetched";
	String TA_SECTION_STATUS_CHANGED = "ta_section_status_changed";	
	String GRAB_TA_COUNT_CHANGED = "grab_ta_count_changed";
	String GRABPENDING_ARRANGEMENT_REMOVEE = "grabpending_removed";
	String GRABPENDING_ARRANGEMENT_FETCHD = "grabpending_fetched";
    /**
     * Extra keys read by receivers; TaInfo always fills the message extra, using an empty string
     * when there is no message.
     */
    String NET_REQUEST_RESULT = "result";
    String NET_REQUEST_RESULT_MESSAGE = "message";
}
