// Stand-in for the Firebase REST endpoint and the Firebase Auth token service: HTTP/1.1 on 127.0.0.1.
package com.google.firebase.database;

import java.io.*;
import java.net.*;
import java.util.*;
import org.json.*;

/**
 * Unlike the real services, any non-empty refresh token sent in a POST to any path is accepted and
 * traded for a random ID token, with a user id hashed from the refresh token. Database requests
 * pass only with an ID token this server issued, and no security rules are applied. Only PUT is
 * served; other methods get 405. Each connection handles one request and is then closed, and any
 * failure comes back as 400 with the exception text.
 */
public final class RestServer {
  private static String base;
  private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());

  // Starts the server once per process (daemon threads) and returns "http://127.0.0.1:PORT".
  public static synchronized String start(String dbUrl) {
    if (base != null) return base;
    FirebaseDatabase db = FirebaseDatabase.getInstance(dbUrl);
    try {
      ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
      Thread t = new Thread(() -> {
        try { while (true) { Socket s = ss.accept(); new Thread(() -> serve(db, s)).start(); } } catch (IOException ignored) {}
      }, "RestServer");
      t.setDaemon(true);
      t.start();
      return base = "http://127.0.0.1:" + ss.getLocalPort();
    } catch (IOException e) { throw new IllegalStateException(e); }
  }

  private static void serve(FirebaseDatabase db, Socket s) {
    try (Socket c = s) {
      c.setSoTimeout(15000);
      InputStream in = new BufferedInputStream(c.getInputStream());
      String[] rq = line(in).split(" ");
      int len = 0;
      boolean chunked = false;
      for (String h; !(h = line(in).toLowerCase(Locale.ROOT)).isEmpty(); ) {
        if (h.startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
        if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      if (chunked) for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) copy(in, b, n);
      else copy(in, b, len);
      String[] r;
      try { r = handle(db, rq[0], rq[1], b.toString("UTF-8")); }
      catch (Exception e) { r = new String[] {"400 Bad Request", "{\"error\":" + JSONObject.quote(e.toString()) + "}"}; }
      byte[] out = r[1].getBytes("UTF-8");
      OutputStream o = c.getOutputStream();
      o.write(("HTTP/1.1 " + r[0] + "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
          + out.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
      o.write(out);
      o.flush();
    } catch (Exception ignored) {}
  }

  private static String[] handle(FirebaseDatabase db, String m, String target, String body) throws Exception {
    int q = target.indexOf('?');
    String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8");
    if (m.equals("POST")) { // token service: refresh token -> new ID token
      Map<String, String> f = form(body);
      String rt = f.get("refresh_token");
      if (!"refresh_token".equals(f.get("grant_type")) || rt == null || rt.isEmpty())
        return new String[] {"400 Bad Request", "{\"error\":{\"code\":400,\"message\":\"INVALID_REFRESH_TOKEN\"}}"};
      String tok = hex(UUID.randomUUID()) + hex(UUID.randomUUID());
      TOKENS.add(tok);
      return ok(new JSONObject().put("id_token", tok).put("access_token", tok).put("refresh_token", rt).put("token_type", "Bearer")
          .put("user_id", hex(UUID.nameUUIDFromBytes(rt.getBytes("UTF-8"))).substring(0, 28)).put("expires_in", "3600").toString());
    }
    if (!TOKENS.contains(form(q < 0 ? "" : target.substring(q + 1)).get("auth")) || !path.endsWith(".json"))
      return new String[] {"401 Unauthorized", "{\"error\":\"Permission denied\"}"};
    DatabaseReference ref = db.getReference(path.substring(0, path.length() - 5));
    if (m.equals("PUT")) {
      ref.setValue(fromJson(new JSONTokener(body).nextValue()));
      return ok(body);
    }
    return new String[] {"405 Method Not Allowed", "{}"};
  }

  private static String[] ok(String body) { return new String[] {"200 OK", body}; }
  private static String hex(UUID u) { return u.toString().replace("-", ""); }
  private static Object fromJson(Object j) throws JSONException {
    if (j == JSONObject.NULL) return null;
    if (j instanceof JSONArray) {
      List<Object> l = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) j).length(); i++) l.add(fromJson(((JSONArray) j).get(i)));
      return l;
    }
    if (!(j instanceof JSONObject)) return j;
    Map<String, Object> m = new HashMap<>();
    for (Iterator<String> k = ((JSONObject) j).keys(); k.hasNext(); ) {
      String key = k.next();
      m.put(key, fromJson(((JSONObject) j).get(key)));
    }
    return m;
  }
  private static Map<String, String> form(String s) throws UnsupportedEncodingException {
    Map<String, String> m = new HashMap<>();
    for (String p : s.split("&")) {
      int e = p.indexOf('=');
      if (e > 0) m.put(URLDecoder.decode(p.substring(0, e), "UTF-8"), URLDecoder.decode(p.substring(e + 1), "UTF-8"));
    }
    return m;
  }
  private static String line(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
    return b.toString("UTF-8");
  }
  private static void copy(InputStream in, OutputStream out, int n) throws IOException {
    byte[] buf = new byte[8192];
    for (int r; n > 0 && (r = in.read(buf, 0, Math.min(n, buf.length))) > 0; n -= r) out.write(buf, 0, r);
  }
}
