package com.ixlatra.o2o.common.entity;

/**
 * Base of the apps' intent extra key interfaces. The shared keys are used as literals by the
 * callers, so nothing is declared here.
 */
public interface IntentExtraName {

}
