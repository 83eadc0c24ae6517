package com.ixlatra.o2o.common.entity;

/**
 * Base of the apps' broadcast action interfaces. The shared actions are used as literals by the
 * callers, so nothing is declared here.
 */
public interface BroadcastAction {

}
