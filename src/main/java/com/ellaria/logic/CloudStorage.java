/*
 * Synchronises unlocked puzzle packs and saved ".sta" puzzle files between local storage and a
 * Parse REST backend, after getting the player's Facebook login data. connect starts a chain of
 * asynchronous HTTP requests in which each response listener starts the next step: log in, find or
 * create the UserInfo record, page through Saves, push local changes, then pull newer cloud files.
 * The steps share state through static fields (session token, object ids, the cached cloud record
 * and the saves list). inProgress stops a second cycle from starting while one runs, and most
 * paths end in finishCycle, which clears it and posts a UI refresh.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Base64Coder;
import com.ellaria.core.AppConstants;
import com.ellaria.core.Pack;
import com.ellaria.core.Prefs;
import com.ellaria.social.FacebookGetUserInfoCallback;
import com.ellaria.ui.PackTable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStorage {
  /**
   * The base URL can be overridden with the "logic.cloudUrl" system property; the other endpoints
   * are appended to it directly, so it must end with a slash.
   */
  private static final String PARSE_URL = System.getProperty("logic.cloudUrl", "https://api.parse.com/1/");
  private static final String BATCH_URL = PARSE_URL + "batch";
  private static final String CLASS_URL = PARSE_URL + "classes/UserInfo";
  private static final String SAVES_URL = PARSE_URL + "classes/Saves";

  /**
   * Prefs key under which recordTime stores the formatted time of the last completed sync.
   */
  public static final String lastCloudSync = "lastCloudSync";
  /**
   * Prefs key for a boolean flag; while it is true, pushToCloud deletes every cloud save instead
   * of uploading, then clears the flag.
   */
  public static final String eraseCloud = "eraseCloud";
  /**
   * Told once whether login succeeded, then set to null so later steps do not notify it again.
   */
  private static CloudConnectCallback callback;
  private static boolean inProgress;
  /**
   * Pages of Saves records (objectId, Filename, Timestamp) gathered during a cycle; finishCycle
   * resets it to null.
   */
  private static JSONArray cloudSaves;
  private static JSONObject cloudUser;
  private static String sessionToken;
  /**
   * The logged-in user's object id from the login response, used as the User value of the UserInfo
   * record and as the ACL key.
   */
  private static String parseID;
  private static String userName;
  /**
   * The Facebook id; disconnect sets it to null, and each step checks it and ends the cycle when
   * it is null.
   */
  private static String userID;

  /**
   * A call made while a cycle is in progress does nothing, not even invoking the callback;
   * notifyOnFailure is passed through to App.facebookGetUserInfo.
   */
  public static void connect(final CloudConnectCallback callback, boolean notifyOnFailure) {
    if (!inProgress) {
      inProgress = true;
      CloudStorage.callback = callback;

      // A false return means the Facebook request never started, so state is reset and failure is
      // reported at once; otherwise the anonymous callback continues the cycle.
      if (!App.facebookGetUserInfo(new FacebookGetUserInfoCallback() {
        @Override
        public void callback(boolean success, String name, String id, String accessToken, String expiration) {
          if (success) {
            userName = name;
            userID = id;
            String content = "{\"authData\":{\"facebook\":{\"id\":\"" + id + "\","
                    + "\"access_token\":\"" + accessToken + "\","
                    + "\"expiration_date\":\"" + expiration + "\"}}}";
            // No session token exists yet, so buildPOST omits that header; the response supplies
            // the token and object id.
            HttpRequest request = buildPOST(PARSE_URL + "users", content, null);
            Gdx.net.sendHttpRequest(request, new ConnectResponse());
          } else {
            finishCycle(false);
            if (CloudStorage.callback != null) {
              CloudStorage.callback.callback(false);
              CloudStorage.callback = null;
            }
          }
        }
      }, notifyOnFailure)) {
        CloudStorage.callback = null;
        inProgress = false;
        if (callback != null)
          callback.callback(false);
      }
    }
  }

  /**
   * Reports the login result to the callback before fetching the cloud record, so the caller
   * learns whether login worked, not whether the whole sync finished.
   */
  private static class ConnectResponse implements HttpResponseListener {
    @Override
    public void handleHttpResponse(HttpResponse httpResponse) {
      boolean success = false;
      try {
        int code = httpResponse.getStatus().getStatusCode();
        if (callback != null) {
          // Both 200 and 201 count as a successful login.
          success = code == 200 || code == 201;
          callback.callback(success);
          callback = null;
        }
        if (code == 200 || code == 201) {
          // Posts a UI refresh right after login, before the rest of the sync runs.
          refreshUI(false);
          String response = httpResponse.getResultAsString();
          JSONObject json = new JSONObject(response);
          // getString throws when a key is missing, which exceptionHandler catches and turns into
          // the end of the cycle.
          sessionToken = json.getString("sessionToken");
          parseID = json.getString("objectId");
          findUserObject();
        } else {
          finishCycle(false);
        }
      } catch (Exception ex) {
        exceptionHandler(ex);
      }
    }

    @Override
    public void failed(Throwable t) {
      finishCycle(false);
      if (callback != null) {
        callback.callback(false);
        callback = null;
      }
    }

    @Override
    public void cancelled() {
      finishCycle(false);
      if (callback != null) {
        callback.callback(false);
        callback = null;
      }
    }
  }

  /**
   * Asks UserInfo for the record whose User field equals parseID, returning only the User and
   * Packs keys.
   */
  private static void findUserObject() {
    if (userID == null) {
      finishCycle(false);
    } else {
      String content = "where={\"User\":\"" + parseID + "\"};keys=User,Packs";
      // For a GET, libGDX appends the content to the URL as the query string.
      HttpRequest request = buildGET(CLASS_URL, content, sessionToken);
      Gdx.net.sendHttpRequest(request, new FindUserObjectResponse());
    }
  }

  private static class FindUserObjectResponse implements HttpResponseListener {
    @Override
    public void handleHttpResponse(HttpResponse httpResponse) {
      try {
        int code = httpResponse.getStatus().getStatusCode();
        if (code == 200 || code == 201) {
          String response = httpResponse.getResultAsString();
          JSONArray resultsArray = new JSONObject(response).getJSONArray("results");
          // After a record is created, findUserObject runs again, so cloudUser always comes from
          // the server's copy.
          if (resultsArray.length() == 0) {
            // the user record does not exist
            // on the cloud. Create one
            createUserObject();
          } else {
            // there is a user record on the cloud
            cloudUser = resultsArray.getJSONObject(0);
            // Starts paging through saves from the first record.
            cloudQuery(0);
          }
        } else {
          finishCycle(false);
        }
      } catch (Exception ex) {
        exceptionHandler(ex);
      }
    }

    @Override
    public void failed(Throwable t) {
      finishCycle(false);
    }

    @Override
    public void cancelled() {
      finishCycle(false);
    }
  }

  /**
   * Creates a UserInfo record with an empty Packs list and an ACL that grants read and write only
   * to parseID.
   */
  private static void createUserObject() {
    if (userID == null) {
      finishCycle(false);
    } else {
      String content = "{\"User\":\"" + parseID + "\",\"ACL\":{\"" + parseID
              + "\":{\"read\":true,\"write\":true}},\"Packs\":[]}";
      HttpRequest request = buildPOST(CLASS_URL, content, sessionToken);
      Gdx.net.sendHttpRequest(request, new CreateUserObjectResponse());
    }
  }

  /**
   * On success, loops back to findUserObject to load the new record.
   */
  private static class CreateUserObjectResponse implements HttpResponseListener {
    @Override
    public void handleHttpResponse(HttpResponse httpResponse) {
      int code = httpResponse.getStatus().getStatusCode();
      if (code == 200 || code == 201)
        findUserObject();
      else
        finishCycle(false);
    }

    @Override
    public void failed(Throwable t) {
      finishCycle(false);
    }

    @Override
    public void cancelled() {
      finishCycle(false);
    }
  }

  /**
   * Fetches one page of up to 1000 Saves records whose User equals userID, the same value
   * pushToCloud stores as User when uploading.
   */
  private static void cloudQuery(int skip) {
    if (userID == null) {
      finishCycle(false);
    } else {
      String content = "where={\"User\":\"" + userID + "\"};keys=Timestamp,Filename;limit=1000;skip=" + skip;
      HttpRequest request = buildGET(SAVES_URL, content, sessionToken);
      Gdx.net.sendHttpRequest(request, new CloudQueryResponse());
    }
  }

  private static class CloudQueryResponse implements HttpResponseListener {
    @Override
    public void handleHttpResponse(HttpResponse httpResponse) {
      try {
        int code = httpResponse.getStatus().getStatusCode();
        if (code == 200 || code == 201) {
          String response = httpResponse.getResultAsString();
          // The first page becomes the list; later pages are appended to it.
          if (cloudSaves == null) {
            cloudSaves = new JSONObject(response).getJSONArray("results");
          } else {
            JSONArray tmp = new JSONObject(response).getJSONArray("results");
            for (int i = 0; i < tmp.length(); ++i)
              cloudSaves.put(tmp.getJSONObject(i));
          }
          // A page count that is a non-zero multiple of 1000 means more records may exist, so the
          // next request skips the number already fetched, e.g. skip=2000 after two full pages.
          if (cloudSaves.length() > 0 && cloudSaves.length() % 1000 == 0) {
            cloudQuery(cloudSaves.length());
          } else {
            pushToCloud();
          }
        } else {
          finishCycle(false);
        }
      } catch (Exception ex) {
        exceptionHandler(ex);
      }
    }

    @Override
    public void failed(Throwable t) {
      finishCycle(false);
    }

    @Override
    public void cancelled() {
      finishCycle(false);
    }
  }

  /**
   * Merges locally playable packs into the cloud Packs list, then compares local ".sta" files with
   * cloudSaves to choose uploads and deletions, and sends them as batch requests.
   */
  private static void pushToCloud() {
    if (userID == null) {
      finishCycle(false);
    } else {
      try {
        // push any packs we unlocked
        boolean dataToPush = false;
        JSONObject updateJSON = new JSONObject();
        updateJSON.put("FacebookName", userName);
        JSONArray packsJSON = cloudUser.getJSONArray("Packs");
        // Daily volumes are not recorded; the cast requires every pack from canPlay to be a
        // LogicPack, and any other type throws into exceptionHandler.
        for (Pack pack : Packs.get().canPlay()) {
          if (((LogicPack) pack).dailyVolume())
            continue;
          String id = pack.file();
          boolean exists = false;
          for (int j = 0; j < packsJSON.length(); ++j) {
            if (id.compareTo(packsJSON.getString(j)) == 0) {
              exists = true;
              break;
            }
          }
          if (!exists) {
            // packsJSON is the array inside cloudUser, so appending also updates the cached record
            // that pullFromCloud reads later.
            packsJSON.put(id);
            dataToPush = true;
          }
        }
        if (dataToPush) {
          updateJSON.put("Packs", packsJSON);
          HttpRequest request = buildPUT(CLASS_URL + "/" + cloudUser.getString("objectId"),
                  updateJSON.toString(), sessionToken);
          // Sent without a listener; its result is not checked and the sync goes on without
          // waiting for it.
          Gdx.net.sendHttpRequest(request, null);
        }

        // look for local files to push
        int i;
        FileHandle[] files = Gdx.files.local(".").list(".sta");
        ArrayList<FileHandle> filesToPush = new ArrayList<FileHandle>();
        ArrayList<String> objectsToDelete = new ArrayList<String>();
        if (!Prefs.readBoolean(eraseCloud, false)) {
          // At most 50 files are chosen per pass; PushFilesResponse starts another pass when the
          // cap is reached.
          for (int fileIndex = 0; fileIndex < files.length && filesToPush.size() < 50; ++fileIndex) {
            String name = files[fileIndex].nameWithoutExtension();
            boolean found = false;
            for (i = 0; i < cloudSaves.length(); ++i) {
              if (name.compareTo(cloudSaves.getJSONObject(i).getString("Filename")) == 0) {
                // A local file newer than its cloud copy queues the cloud object for deletion and
                // stays unfound, so it is uploaded again; e.g. local 2000 against cloud 1500 gives
                // delete plus upload, and local 1500 against cloud 2000 is skipped.
                if (files[fileIndex].lastModified() > cloudSaves.getJSONObject(i).getLong("Timestamp")) {
                  objectsToDelete.add(cloudSaves.getJSONObject(i).getString("objectId"));
                } else {
                  found = true;
                }
                break;
              }
            }
            if (!found) {
              filesToPush.add(files[fileIndex]);
            }
          }
        } else {
          // In erase mode, every cloud save is queued for deletion and nothing is uploaded.
          for (i = 0; i < cloudSaves.length(); ++i)
            objectsToDelete.add(cloudSaves.getJSONObject(i).getString("objectId"));
        }

        // delete any outdated objects
        JSONArray array;
        JSONObject request, paths;
        // Each batch takes at most 50 ids from the head of the list. The batches have no listener,
        // so uploads may be sent before the deletes finish.
        while (objectsToDelete.size() > 0) {
          array = new JSONArray();
          for (i = 0; i < objectsToDelete.size() && i < 50; ++i) {
            request = new JSONObject();
            request.put("method", "DELETE");
            request.put("path", SAVES_URL + "/" + objectsToDelete.get(0));
            array.put(request);
            objectsToDelete.remove(0);
          }

          JSONObject batchJSON = new JSONObject();
          batchJSON.put("requests", array);
          HttpRequest postRequest = buildPOST(BATCH_URL, batchJSON.toString(), sessionToken);
          Gdx.net.sendHttpRequest(postRequest, null);
        }

        // push up to 50 new or updated files
        if (filesToPush.size() > 0) {
          // One batch holds a create request per file, whose body carries the Facebook id, the
          // file name, its local modified time, its Base64 contents and an ACL for parseID.
          array = new JSONArray();
          for (i = 0; i < filesToPush.size(); ++i) {
            FileHandle file = filesToPush.get(i);
            request = new JSONObject();
            request.put("method", "POST");
            request.put("path", SAVES_URL);
            JSONObject body = new JSONObject();
            body.put("User", userID);
            body.put("Filename", file.nameWithoutExtension());
            body.put("Timestamp", file.lastModified());
            // Reads under App.getFileSync(), the same lock PullFilesResponse holds while writing
            // save files.
            synchronized (App.getFileSync()) {
              body.put("Data", new String(Base64Coder.encode(file.readBytes())));
            }

            JSONObject acl = new JSONObject();
            paths = new JSONObject();
            paths.put("read", true);
            paths.put("write", true);
            acl.put(parseID, paths);
            body.put("ACL", acl);
            request.put("body", body);
            array.put(request);
          }

          JSONObject batchJSON = new JSONObject();
          batchJSON.put("requests", array);
          HttpRequest postRequest = buildPOST(BATCH_URL, batchJSON.toString(), sessionToken);
          // Only this batch has a listener; the cycle continues in PushFilesResponse.
          Gdx.net.sendHttpRequest(postRequest, new PushFilesResponse());
        } else if (!Prefs.readBoolean(eraseCloud, false)) {
          pullFromCloud();
        } else {
          Prefs.writeBoolean(eraseCloud, false);
          recordTime();
          finishCycle(false);
        }
      } catch (Exception ex) {
        exceptionHandler(ex);
      }
    }
  }

  /**
   * The batch reply holds one entry per request; exactly 50 entries means the upload cap was hit,
   * so the saves list is reset and the query-and-push pass repeats for the remaining files, while
   * fewer leads to the pull step.
   */
  private static class PushFilesResponse implements HttpResponseListener {
    @Override
    public void handleHttpResponse(HttpResponse httpResponse) {
      try {
        int code = httpResponse.getStatus().getStatusCode();
        if (code == 200 || code == 201) {
          String response = httpResponse.getResultAsString();
          JSONArray json = new JSONArray(response);
          if (json.length() == 50) {
            cloudSaves = null;
            cloudQuery(0);
          } else {
            pullFromCloud();
          }
        } else {
          finishCycle(false);
        }
      } catch (Exception ex) {
        exceptionHandler(ex);
      }
    }

    @Override
    public void failed(Throwable t) {
      finishCycle(false);
    }

    @Override
    public void cancelled() {
      finishCycle(false);
    }
  }

  /**
   * Unlocks any for-sale pack that the cloud Packs list names, then collects up to 1000 cloud
   * saves that are missing locally or newer than the local file, and fetches their data in a
   * single query.
   */
  private static void pullFromCloud() {
    if (userID == null) {
      finishCycle(false);
    } else {
      boolean newPacks = false;
      try {
        // unlock any locked packs that the cloud record lists
        JSONArray packsJSON = cloudUser.getJSONArray("Packs");
        int i;
        Pack[] locked = Packs.get().forSale();
        for (i = 0; i < packsJSON.length(); ++i) {
          for (int j = 0; j < locked.length; ++j) {
            if (locked[j].file().compareTo(packsJSON.getString(i)) == 0) {
              // Only a true return from enablePuzzlePack counts as a new pack; a matching pack
              // that is not enabled keeps the inner search going.
              if (App.enablePuzzlePack(locked[j].id(), false)) {
                newPacks = true;
                break;
              }
            }
          }
        }

        // get a list of saved puzzles on the cloud that are missing or older locally
        FileHandle[] files = Gdx.files.local(".").list(".sta");
        JSONArray objectsToPull = new JSONArray();
        for (i = 0; i < cloudSaves.length() && objectsToPull.length() < 1000; ++i) {
          String name = cloudSaves.getJSONObject(i).getString("Filename");
          long timestamp = cloudSaves.getJSONObject(i).getLong("Timestamp");
          boolean found = false;
          for (int j = 0; j < files.length; ++j) {
            if (name.compareTo(files[j].nameWithoutExtension()) == 0) {
              // A local file as new as the cloud copy or newer is kept; e.g. cloud 1500 against
              // local 2000 is skipped, while cloud 2500 is pulled.
              if (timestamp <= files[j].lastModified())
                found = true;
              break;
            }
          }
          if (found)
            continue;
          objectsToPull.put(cloudSaves.getJSONObject(i).getString("objectId"));
        }

        if (objectsToPull.length() > 0) {
          // get the actual data for the files
          String subquery = objectsToPull.toString();
          // The $in filter matches the collected object ids, and the limit equals the 1000 cap
          // used when collecting them.
          String content =
                  "where={\"objectId\":{\"$in\":" + subquery + "}};" + "limit=1000";
          HttpRequest getRequest = buildGET(SAVES_URL, content, sessionToken);
          Gdx.net.sendHttpRequest(getRequest, new PullFilesResponse());
        } else {
          // Nothing to pull, so the cycle ends, reporting an update only if packs were unlocked.
          recordTime();
          finishCycle(newPacks);
        }
      } catch (Exception ex) {
        exceptionHandler(ex);
      }
    }
  }

  /**
   * Writes each returned save to its local ".sta" file and sets the file's modified time to the
   * cloud Timestamp, so the next comparison finds the two equal and syncs the file in neither
   * direction.
   */
  private static class PullFilesResponse implements HttpResponseListener {
    @Override
    public void handleHttpResponse(HttpResponse httpResponse) {
      try {
        int code = httpResponse.getStatus().getStatusCode();
        if (code == 200 || code == 201) { // success
          String response = httpResponse.getResultAsString();
          JSONArray resultsArray = new JSONObject(response).getJSONArray("results");
          FileHandle f;
          String filename;
          byte[] data;
          resultsArray.length();
          for (int i = 0; i < resultsArray.length(); ++i) {
            String name = resultsArray.getJSONObject(i).getString("Filename");
            filename = name + ".sta";
            f = Gdx.files.local(filename);
            // Skips any cloud name whose file would not sit directly in the local root, such as a
            // name containing path separators.
            if (!isInLocalFolder(f))
              continue;
            data = Base64Coder.decode(resultsArray.getJSONObject(i).getString("Data"));
            synchronized (App.getFileSync()) {
              f.writeBytes(data, false);
              f.file().setLastModified(resultsArray.getJSONObject(i).getLong("Timestamp"));
            }
          }
          // A full reply of 1000 leads to another pull; the files just written now carry the cloud
          // timestamps, so they are no longer selected and the next list holds only the remainder.
          if (resultsArray.length() == 1000)
            pullFromCloud();
          else {
            // Clears PackTable.Cache before the final refresh, which reports that updates were
            // pulled.
            PackTable.Cache.clearAll();
            recordTime();
            finishCycle(true);
          }
        } else {
          finishCycle(false);
        }
      } catch (Exception ex) {
        exceptionHandler(ex);
      }
    }

    @Override
    public void failed(Throwable t) {
      finishCycle(false);
    }

    @Override
    public void cancelled() {
      finishCycle(false);
    }
  }

  /**
   * Does not cancel requests already sent; the next step to run sees the null userID and ends the
   * cycle.
   */
  public static void disconnect() {
    // just disconnect on this end. If the cloud user is revoked, that will happen there
    userID = null;
    finishCycle(false);
  }

  /*== generic helper functions ===========================================*/

  private static boolean isInLocalFolder(FileHandle f) throws IOException {
    // Compares canonical paths, so "." and ".." segments and links are resolved before the parent
    // is checked against the local root.
    File base = Gdx.files.local(".").file().getCanonicalFile();
    File parent = f.file().getCanonicalFile().getParentFile();
    return base.equals(parent);
  }

  /**
   * Adds the JSON content type and the app id and REST key headers; the session token header is
   * set only when a token is passed, which the login request does not do.
   */
  private static Net.HttpRequest buildPOST(String loc, String jsonString, String sessionToken) {
    Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.POST);
    request.setUrl(loc);
    request.setHeader("Content-Type", "application/json");
    request.setHeader("X-Parse-Application-ID", AppConstants.PARSE_APP_ID);
    request.setHeader("X-Parse-REST-API-Key", AppConstants.PARSE_REST_ID);
    if (sessionToken != null)
      request.setHeader("X-Parse-Session-Token", sessionToken);
    request.setContent(jsonString);
    return request;
  }

  /**
   * Same headers as buildPOST, for a PUT request.
   */
  private static Net.HttpRequest buildPUT(String loc, String jsonString, String sessionToken) {
    Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.PUT);
    request.setUrl(loc);
    request.setHeader("Content-Type", "application/json");
    request.setHeader("X-Parse-Application-ID", AppConstants.PARSE_APP_ID);
    request.setHeader("X-Parse-REST-API-Key", AppConstants.PARSE_REST_ID);
    if (sessionToken != null)
      request.setHeader("X-Parse-Session-Token", sessionToken);
    request.setContent(jsonString);
    return request;
  }

  /**
   * No Content-Type header is set; the content becomes the query string of the GET.
   */
  private static Net.HttpRequest buildGET(String loc, String content, String sessionToken) {
    Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
    request.setUrl(loc);
    request.setHeader("X-Parse-Application-ID", AppConstants.PARSE_APP_ID);
    request.setHeader("X-Parse-REST-API-Key", AppConstants.PARSE_REST_ID);
    if (sessionToken != null)
      request.setHeader("X-Parse-Session-Token", sessionToken);
    request.setContent(content);
    return request;
  }

  /**
   * updatesPulled tells App.refreshFromCloud whether local data changed during the cycle.
   */
  private static void finishCycle(boolean updatesPulled) {
    inProgress = false;
    cloudSaves = null; // release this in case it's using a lot of memory
    refreshUI(updatesPulled);
  }

  /**
   * SimpleDateFormat with the default pattern and locale, so the stored value is a display string.
   */
  private static void recordTime() {
    SimpleDateFormat format = new SimpleDateFormat();
    Prefs.writeString(lastCloudSync, format.format(System.currentTimeMillis()));
  }

  /**
   * libGDX delivers HTTP results on a thread other than the render thread, so the refresh is
   * posted to run there.
   */
  private static void refreshUI(final boolean updatesPulled) {
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        App.refreshFromCloud(updatesPulled);
      }
    });
  }

  /**
   * Logs the exception text plus its top 10 stack frames under "cloudStorageException", then ends
   * the cycle with no update.
   */
  private static void exceptionHandler(Exception ex) {
    StringBuilder text = new StringBuilder(ex.toString());
    text.append("\n\n");

    StackTraceElement[] trace = ex.getStackTrace();
    for (int i = 0; i < Math.min(trace.length, 10); ++i) {
      text.append(trace[i].getClassName());
      text.append('.');
      text.append(trace[i].getMethodName());
      text.append('(');
      text.append(trace[i].getFileName());
      text.append(':');
      text.append(trace[i].getLineNumber());
      text.append(")\n");
    }

    inProgress = false;
    App.logError("cloudStorageException", text.toString(), ex.getClass().getName());
    finishCycle(false);
  }

  public static boolean updateInProgress() {
    return inProgress;
  }

  public static String getUserName() {
    // Returns an empty string until a Facebook login has succeeded.
    return userName == null ? "" : userName;
  }
}
