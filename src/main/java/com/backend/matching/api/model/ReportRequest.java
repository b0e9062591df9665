/*
 * Model of the matching backend's request that reports a user, in the style of a Cloud Endpoints generated client.
 * Only the members the app calls.
 */
package com.backend.matching.api.model;

/**
 * Model definition for ReportRequest.
 */
public final class ReportRequest extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private java.lang.String userId;

  @com.google.api.client.util.Key
  private java.lang.Integer versionCode;

  @com.google.api.client.util.Key
  private java.lang.String signature;

  @com.google.api.client.util.Key
  private java.lang.String reportedUser;

  public ReportRequest setUserId(java.lang.String userId) {
    this.userId = userId;
    return this;
  }

  public ReportRequest setVersionCode(java.lang.Integer versionCode) {
    this.versionCode = versionCode;
    return this;
  }

  public ReportRequest setSignature(java.lang.String signature) {
    this.signature = signature;
    return this;
  }

  public ReportRequest setReportedUser(java.lang.String reportedUser) {
    this.reportedUser = reportedUser;
    return this;
  }

}
