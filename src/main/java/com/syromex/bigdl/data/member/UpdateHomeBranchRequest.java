package com.syromex.bigdl.data.member;

import com.syromex.bigdl.core.net.BaseAuthenticatedRequest;

/**
 * Updates the home branch for the currently authenticated user.
 */
public class UpdateHomeBranchRequest extends BaseAuthenticatedRequest<String>
{
    protected UpdateHomeBranchRequest(String branchId)
    {
        // The branch id becomes a path segment followed by a trailing slash. No params are passed,
        // and method 2 is PUT.
        super("members/me/homeBranch/" + branchId + "/", null, 2, String.class);
    }
}
