/*
 * The app's own client for its matching backend, in the style of a Cloud Endpoints generated client
 * (google-api-client). Only the methods the app calls.
 */
package com.backend.matching.api;

/**
 * Service definition for Matching (v1).
 *
 * <p>The root URL is the app's string resource {@code matching_api_root_url}. The Builder gets no Context,
 * so it reads the resource through the application context that the default FirebaseApp holds
 * (FirebaseInitProvider creates that app when the application starts).</p>
 */
@SuppressWarnings("javadoc")
public class MatchingApi extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  /** The default encoded service path of the service. */
  public static final String DEFAULT_SERVICE_PATH = "matching/v1/";

  /** The default root URL: the string resource {@code matching_api_root_url}. */
  static String defaultRootUrl() {
    return com.google.firebase.FirebaseApp.getInstance().getApplicationContext()
        .getString(com.colntok.voicecall.R.string.matching_api_root_url);
  }

  MatchingApi(Builder builder) {
    super(builder);
  }

  /**
   * Queues the user for a match, or pairs it with a waiting user. Returns null when the server has no
   * content for the request (no token).
   */
  public Start start(com.backend.matching.api.model.StartRequest content) throws java.io.IOException {
    Start result = new Start(content);
    initialize(result);
    return result;
  }

  public class Start extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<com.backend.matching.api.model.MatchResponse> {

    private static final String REST_PATH = "start";

    protected Start(com.backend.matching.api.model.StartRequest content) {
      super(MatchingApi.this, "POST", REST_PATH, content, com.backend.matching.api.model.MatchResponse.class);
    }
  }

  /** Takes the user off the queue. */
  public Cancel cancel(com.backend.matching.api.model.CancelRequest content) throws java.io.IOException {
    Cancel result = new Cancel(content);
    initialize(result);
    return result;
  }

  public class Cancel extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<Void> {

    private static final String REST_PATH = "cancel";

    protected Cancel(com.backend.matching.api.model.CancelRequest content) {
      super(MatchingApi.this, "POST", REST_PATH, content, Void.class);
    }
  }

  /** Reports a user. */
  public Report report(com.backend.matching.api.model.ReportRequest content) throws java.io.IOException {
    Report result = new Report(content);
    initialize(result);
    return result;
  }

  public class Report extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<Void> {

    private static final String REST_PATH = "report";

    protected Report(com.backend.matching.api.model.ReportRequest content) {
      super(MatchingApi.this, "POST", REST_PATH, content, Void.class);
    }
  }

  /**
   * Builder for {@link MatchingApi}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, defaultRootUrl(), DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
    }

    @Override
    public MatchingApi build() {
      return new MatchingApi(this);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }
  }
}
