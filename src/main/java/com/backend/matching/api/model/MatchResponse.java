/*
 * Model of the matching backend's answer to a start request, in the style of a Cloud Endpoints generated client.
 * Only the members the app calls.
 */
package com.backend.matching.api.model;

/**
 * Model definition for MatchResponse.
 */
public final class MatchResponse extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private java.lang.String status;

  @com.google.api.client.util.Key
  private java.lang.String remoteUserId;

  @com.google.api.client.util.Key
  private java.lang.String remoteName;

  @com.google.api.client.util.Key
  private java.lang.String remoteImage;

  @com.google.api.client.util.Key
  private java.lang.String sessionId;

  @com.google.api.client.util.Key
  private java.lang.String sessionKey;

  @com.google.api.client.util.Key
  private java.lang.String message;

  @com.google.api.client.util.Key
  private java.lang.String callToken;

  public java.lang.String getStatus() {
    return status;
  }

  public java.lang.String getRemoteUserId() {
    return remoteUserId;
  }

  public java.lang.String getRemoteName() {
    return remoteName;
  }

  public java.lang.String getRemoteImage() {
    return remoteImage;
  }

  public java.lang.String getSessionId() {
    return sessionId;
  }

  public java.lang.String getSessionKey() {
    return sessionKey;
  }

  public java.lang.String getMessage() {
    return message;
  }

  public java.lang.String getCallToken() {
    return callToken;
  }

}
