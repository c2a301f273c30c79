package com.syromex.bigdl.core.utils.permissions;

/**
 * Contains request code definitions
 */
public interface PermRequestCodes {
    int EXTERNAL_PERM = 600;
    int LOCATION_PERM = 601;
    int RECORD_AUDIO_PERM = 602;
    int CONTACT_PERM = 603;
    int CAMERA_PERM = 604;

    //Default request code
    int DEFAULT_PERM_RC = 666;
}
