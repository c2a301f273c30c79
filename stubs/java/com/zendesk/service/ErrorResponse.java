// Stand-in for com.zendesk.service.ErrorResponse from the Zendesk Support SDK 1.x (com.zendesk:sdk).
// This is a stand-in: the real library is not served by any registry here.
package com.zendesk.service;

/** Why a Zendesk call failed. */
public interface ErrorResponse {

    String getReason();
}
