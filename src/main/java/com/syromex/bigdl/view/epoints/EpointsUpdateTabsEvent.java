package com.syromex.bigdl.view.epoints;

/**
 * Event posted once the epoints account has been set up from EpointsJoinActivity,
 * so the tabs can be updated.
 */
public class EpointsUpdateTabsEvent {
}
