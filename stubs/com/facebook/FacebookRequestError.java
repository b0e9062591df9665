/*
 * Stand-in for com.facebook.FacebookRequestError of the Facebook SDK (a sign-in service, not served):
 * the error of a Graph request that the stand-in could not answer.
 */
package com.facebook;

public final class FacebookRequestError {
}
