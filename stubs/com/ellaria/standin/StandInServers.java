/*
 * Each connection gets its own thread, which reads one request, routes it by path alone and closes
 * the connection after the answer. Cloud objects live only in memory.
 */
package com.ellaria.standin;

// Stand-in for the three servers the game talks to, on one loopback port and in memory: the cloud
// REST backend of CloudStorage (users, classes and batch requests), the data-pack host of Updater
// and AppVersionNag (dataVersion.json and an unencrypted data.zip built from a data folder) and
// the hint server of PuzzleGrid (a hint for a clear cell of the posted board, from the puzzles of
// that data folder). The game reaches it through the system properties logic.cloudUrl,
// logic.packsUrl and logic.hintUrl; main prints them.

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServers {
  private final ServerSocket socket;
  private final File data;
  /** Cloud objects: class name to objectId to object, in the order they were made. */
  private final Map<String, Map<String, JSONObject>> classes = new HashMap<String, Map<String, JSONObject>>();

  /** Serves on this loopback port (0 picks a free one) the pack host and hints from this data folder. */
  public StandInServers(int port, File data) throws IOException {
    this.data = data;
    socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          while (true) {
            final Socket client = socket.accept();
            new Thread(new Runnable() {
              @Override
              public void run() {
                serve(client);
              }
            }).start();
          }
        } catch (IOException closed) {
        }
      }
    }, "stand-in servers");
    accept.start();
  }

  public static void main(String[] args) throws IOException {
    StandInServers servers = new StandInServers(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                                                new File(args.length > 1 ? args[1] : "assets/data"));
    System.out.println("-Dlogic.cloudUrl=" + servers.cloudUrl() + " -Dlogic.packsUrl=" + servers.packsUrl()
                       + " -Dlogic.hintUrl=" + servers.hintUrl());
  }

  public String cloudUrl() {
    return "http://127.0.0.1:" + socket.getLocalPort() + "/1/";
  }

  public String packsUrl() {
    return "http://127.0.0.1:" + socket.getLocalPort() + "/1/com.example.logicpuzzles/";
  }

  public String hintUrl() {
    return "http://127.0.0.1:" + socket.getLocalPort() + "/hints/solve-app.php";
  }

  public void close() throws IOException {
    socket.close();
  }

  /** The objects of a cloud class. */
  public synchronized List<JSONObject> objects(String className) {
    return new ArrayList<JSONObject>(table(className).values());
  }

  private Map<String, JSONObject> table(String className) {
    Map<String, JSONObject> table = classes.get(className);
    if (table == null) {
      table = new LinkedHashMap<String, JSONObject>();
      classes.put(className, table);
    }
    return table;
  }

  /** Reads one request, answers it and closes the connection. */
  private void serve(Socket client) {
    try {
      InputStream in = client.getInputStream();
      String[] requestLine = readLine(in).split(" ");
      int length = 0;
      // Only Content-Length is read from the headers. A chunked body (Transfer-Encoding: chunked),
      // which HTTP/1.1 servers accept, is read here as empty.
      for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
        if (header.toLowerCase().startsWith("content-length:"))
          length = Integer.parseInt(header.substring(15).trim());
      }
      byte[] body = new byte[length];
      for (int read = 0; read < length; ) {
        int n = in.read(body, read, length - read);
        if (n < 0)
          break;
        read += n;
      }
      String target = requestLine[1];
      int query = target.indexOf('?');
      Reply reply = handle(requestLine[0], query < 0 ? target : target.substring(0, query),
                           query < 0 ? "" : target.substring(query + 1), new String(body, StandardCharsets.UTF_8));
      OutputStream out = client.getOutputStream();
      // Every status is sent with the reason phrase OK, so a 404 goes out as "404 OK". A standard
      // HTTP server sends a phrase that matches the status, such as Not Found; clients that go by
      // the number are unaffected.
      out.write(("HTTP/1.1 " + reply.status + " OK\r\nContent-Type: " + reply.type + "\r\nContent-Length: "
                 + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(reply.body);
      out.flush();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        client.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
      if (c != '\r')
        line.append((char) c);
    }
    return line.toString();
  }

  private static class Reply {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    Reply(int status, Object json) {
      this(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  private Reply handle(String method, String path, String query, String body) throws IOException {
    if (path.startsWith("/hints/"))
      return hint(form(body, "&"));
    if (path.endsWith("/dataVersion.json"))
      return new Reply(200, "application/json", Files.readAllBytes(new File(data, "dataVersion.json").toPath()));
    if (path.endsWith("/data.zip"))
      return new Reply(200, "application/zip", zip());
    if (path.equals("/1/batch")) {
      JSONArray requests = new JSONObject(body).getJSONArray("requests");
      JSONArray replies = new JSONArray();
      for (int i = 0; i < requests.length(); i++) {
        JSONObject request = requests.getJSONObject(i);
        Reply reply = cloud(request.getString("method"), new URL(request.getString("path")).getPath(), "",
                            request.optJSONObject("body"));
        JSONObject result = new JSONObject(new String(reply.body, StandardCharsets.UTF_8));
        replies.put(new JSONObject().put(reply.status < 300 ? "success" : "error", result));
      }
      return new Reply(200, replies);
    }
    return cloud(method, path, query, body.length() > 0 ? new JSONObject(body) : null);
  }

  /*== cloud backend ======================================================*/

  private synchronized Reply cloud(String method, String path, String query, JSONObject body) {
    if (path.equals("/1/users") && method.equals("POST")) {
      // One user for each Facebook id; each login gets a new session token.
      String facebookID = body.getJSONObject("authData").getJSONObject("facebook").getString("id");
      JSONObject user = null;
      for (JSONObject u : table("_User").values()) {
        if (u.getString("facebookID").equals(facebookID))
          user = u;
      }
      int status = 200;
      if (user == null) {
        user = create("_User", new JSONObject().put("facebookID", facebookID));
        status = 201;
      }
      user.put("sessionToken", UUID.randomUUID().toString());
      return new Reply(status, user);
    }
    if (!path.startsWith("/1/classes/"))
      return new Reply(404, new JSONObject().put("error", "unknown path " + path));
    String[] parts = path.substring("/1/classes/".length()).split("/");
    Map<String, JSONObject> table = table(parts[0]);
    if (parts.length == 1 && method.equals("GET"))
      return new Reply(200, new JSONObject().put("results", find(table, form(query, ";"))));
    if (parts.length == 1 && method.equals("POST")) {
      JSONObject object = create(parts[0], body);
      return new Reply(201, new JSONObject().put("objectId", object.getString("objectId")));
    }
    JSONObject object = parts.length == 2 ? table.get(parts[1]) : null;
    if (object == null)
      return new Reply(404, new JSONObject().put("code", 101).put("error", "object not found"));
    if (method.equals("PUT")) {
      for (String key : JSONObject.getNames(body))
        object.put(key, body.get(key));
      return new Reply(200, new JSONObject());
    }
    if (method.equals("DELETE")) {
      table.remove(parts[1]);
      return new Reply(200, new JSONObject());
    }
    return new Reply(200, object);
  }

  private JSONObject create(String className, JSONObject object) {
    String id = UUID.randomUUID().toString().substring(0, 10);
    object.put("objectId", id);
    table(className).put(id, object);
    return object;
  }

  /** The objects that match a where={...} query, as limit, skip and keys ask. */
  private static JSONArray find(Map<String, JSONObject> table, Map<String, String> query) {
    JSONObject where = new JSONObject(query.containsKey("where") ? query.get("where") : "{}");
    int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
    int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
    JSONArray results = new JSONArray();
    for (JSONObject object : table.values()) {
      boolean match = true;
      for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object wanted = where.get(key);
        if (wanted instanceof JSONObject && ((JSONObject) wanted).has("$in")) {
          match &= ((JSONObject) wanted).getJSONArray("$in").toList().contains(object.opt(key));
        } else {
          match &= String.valueOf(wanted).equals(String.valueOf(object.opt(key)));
        }
      }
      if (match && skip-- <= 0 && results.length() < limit) {
        JSONObject result = object;
        if (query.containsKey("keys")) {
          result = new JSONObject().put("objectId", object.get("objectId"));
          for (String key : query.get("keys").split(","))
            result.putOpt(key, object.opt(key));
        }
        results.put(result);
      }
    }
    return results;
  }

  /**
   * Names and values are kept as they arrive, with no percent-decoding. A standard form or query
   * parser decodes them, so a percent-encoded value stays encoded here.
   */
  private static Map<String, String> form(String text, String separator) {
    Map<String, String> fields = new HashMap<String, String>();
    for (String field : text.split(separator)) {
      int equals = field.indexOf('=');
      if (equals > 0)
        fields.put(field.substring(0, equals), field.substring(equals + 1));
    }
    return fields;
  }

  /*== data-pack host =====================================================*/

  /** The data folder as a zip with its contents at the root. */
  private byte[] zip() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    addToZip(zip, data, "");
    zip.close();
    return bytes.toByteArray();
  }

  private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
    File[] files = folder.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        addToZip(zip, files[i], prefix + files[i].getName() + "/");
      } else {
        zip.putNextEntry(new ZipEntry(prefix + files[i].getName()));
        zip.write(Files.readAllBytes(files[i].toPath()));
        zip.closeEntry();
      }
    }
  }

  /*== hint server ========================================================*/

  /**
   * Answers "|cell|1 or 9|message" for the first clear cell of the posted board (json={cell:1|9})
   * of puzzle pid, preferring a cell that holds an O in the solution.
   */
  private Reply hint(Map<String, String> form) throws IOException {
    JSONObject puzzle = findPuzzle(data, form.get("pid"));
    if (puzzle == null)
      return new Reply(404, "text/plain", "unknown puzzle".getBytes(StandardCharsets.UTF_8));
    JSONObject board = new JSONObject(form.get("json"));
    List<Object> trues = puzzle.getJSONArray("alltrues").toList();
    int options = puzzle.getJSONArray("labels1").length();
    String best = null;
    for (Object cellID : trues) {
      String cell = (String) cellID;
      for (int i = 1; i <= options; i++) {
        for (int j = 1; j <= options; j++) {
          String id = "" + cell.charAt(0) + i + cell.charAt(2) + j;
          if (!board.has(id) && (best == null || trues.contains(id) && !trues.contains(best)))
            best = id;
        }
      }
    }
    if (best == null)
      return new Reply(404, "text/plain", "no clear cell".getBytes(StandardCharsets.UTF_8));
    boolean o = trues.contains(best);
    String message = label(puzzle, best.charAt(0), best.charAt(1)) + (o ? " goes with " : " does not go with ")
                     + label(puzzle, best.charAt(2), best.charAt(3)) + ".";
    return new Reply(200, "text/plain", ("|" + best + "|" + (o ? 9 : 1) + "|" + message).getBytes(StandardCharsets.UTF_8));
  }

  private static String label(JSONObject puzzle, char category, char option) {
    return puzzle.getJSONArray("labels" + (category - 'A' + 1)).getString(option - '1');
  }

  /** The puzzle of this id in the pack files of a folder: arrays of puzzles or of categories with levels. */
  private static JSONObject findPuzzle(File folder, String id) throws IOException {
    File[] files = folder.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      JSONObject found = null;
      if (files[i].isDirectory()) {
        found = findPuzzle(files[i], id);
      } else if (files[i].getName().endsWith(".json") && !files[i].getName().equals("manifest.json")) {
        String text = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8).trim();
        JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONArray();
        for (int j = 0; j < array.length() && found == null; j++) {
          JSONObject item = array.getJSONObject(j);
          JSONArray levels = item.has("levels") ? item.getJSONArray("levels") : new JSONArray().put(item);
          for (int k = 0; k < levels.length(); k++) {
            if (id.equals(levels.getJSONObject(k).optString("id")))
              found = levels.getJSONObject(k);
          }
        }
      }
      if (found != null)
        return found;
    }
    return null;
  }
}
