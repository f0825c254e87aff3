// Stand-in for Firebase Cloud Messaging RemoteMessage (data payload only).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The Builder ignores its destination, and only data entries are kept.
 */
public final class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();

  private RemoteMessage() {}
  public Map<String, String> getData() { return data; }

  public static final class Builder {
    private final RemoteMessage m = new RemoteMessage();
    public Builder(String to) {}
    public Builder addData(String key, String value) { m.data.put(key, value); return this; }
    public RemoteMessage build() { return m; }
  }
}
