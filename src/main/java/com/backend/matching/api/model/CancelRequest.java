/*
 * Model of the matching backend's request that takes a user off the queue, in the style of a Cloud Endpoints generated client.
 * Only the members the app calls.
 */
package com.backend.matching.api.model;

/**
 * Model definition for CancelRequest.
 */
public final class CancelRequest extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private java.lang.String userId;

  @com.google.api.client.util.Key
  private java.lang.Integer versionCode;

  @com.google.api.client.util.Key
  private java.lang.String signature;

  public CancelRequest setUserId(java.lang.String userId) {
    this.userId = userId;
    return this;
  }

  public CancelRequest setVersionCode(java.lang.Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public CancelRequest setSignature(java.lang.String signature) {
    this.signature = signature;
    return this;
  }

}
