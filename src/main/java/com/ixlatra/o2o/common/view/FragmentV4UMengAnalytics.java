package com.ixlatra.o2o.common.view;

/**
 * Base of the app's fragments. It adds nothing to O2OFragment; the app does no analytics.
 */
public class FragmentV4UMengAnalytics extends O2OFragment {
}
