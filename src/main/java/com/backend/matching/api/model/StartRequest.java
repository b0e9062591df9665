/*
 * Model of the matching backend's request that queues a user for a match, in the style of a Cloud Endpoints generated client.
 * Only the members the app calls.
 */
package com.backend.matching.api.model;

/**
 * Model definition for StartRequest.
 */
public final class StartRequest extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private java.lang.String token;

  @com.google.api.client.util.Key
  private java.lang.String deviceModel;

  @com.google.api.client.util.Key
  private java.lang.String userId;

  @com.google.api.client.util.Key
  private java.lang.String deviceId;

  @com.google.api.client.util.Key
  private java.lang.String client;

  @com.google.api.client.util.Key
  private java.lang.Integer versionCode;

  @com.google.api.client.util.Key
  private java.lang.String signature;

  public StartRequest setToken(java.lang.String token) {
    this.token = token;
    return this;
  }

  public StartRequest setDeviceModel(java.lang.String deviceModel) {
    this.deviceModel = deviceModel;
    return this;
  }

  public StartRequest setUserId(java.lang.String userId) {
    this.userId = userId;
    return this;
  }

  public java.lang.String getDeviceId() {
    return deviceId;
  }

  public StartRequest setDeviceId(java.lang.String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public StartRequest setClient(java.lang.String client) {
    this.client = client;
    return this;
  }

  public StartRequest setVersionCode(java.lang.Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public StartRequest setSignature(java.lang.String signature) {
    this.signature = signature;
    return this;
  }

}
