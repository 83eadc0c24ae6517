/*
 * Intent extra key names for the TA module, added to the shared set.
 */
package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.entity.IntentExtraName;

public interface TaIntentExtraName extends IntentExtraName {
	
	String TA_COUNT = "taCount";
	String GRAB_NEXT = "grabNext";
	String CHOOSE_OTHTER = "chooseOther";
	
}
