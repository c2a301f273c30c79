/*
 * Checks a referral code with a HEAD request to referral-code/ followed by the code.
 */
package com.syromex.bigdl.data.referafirend;

import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

public abstract class VerifyReferralCode extends BaseAuthenticatedRequest<Object> {

    public VerifyReferralCode(String referralCode) {
        super("referral-code/" + referralCode, null, Method.HEAD, Object.class);
    }
}
