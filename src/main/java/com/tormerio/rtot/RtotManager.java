/*
 * Keeps per-session server-assigned content for named tasks and reports task events back to the
 * same server. At each session start, a user whose percentile falls under the configured request
 * percentage, with at least one configured task, triggers one GET to the "get" endpoint. Valid
 * entries from its "data" array fill a map keyed by task name. That map is cleared at session end
 * and before each fetch. The static lookups read this map, so they see content only after a fetch
 * has completed within the current session.
 */
package com.tormerio.rtot;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.app.version.AlertGate;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.ApiConnection;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventListener;
import com.tormerio.c.session.SessionManager;
import com.tormerio.commons.utils.Event;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtotManager {
    /**
     * Eagerly built singleton; building it runs the constructor, which subscribes the session
     * listeners.
     */
    private final static RtotManager sInstance = new RtotManager();
    private static String baseUrl;

    static {
        // The server URL comes from config under libRtot/ServerURL, and only the fallback default
        // differs between debug and release builds.
        if (Logger.isDebugging()) {
            baseUrl = HSConfig.getString("http://203.0.113.10/rtot/", new String[]{"libRtot", "ServerURL"}); // debug server
        } else {
            baseUrl = HSConfig.getString("https://content.example/rtot/", new String[]{"libRtot", "ServerURL"});
        }
    }

    public static RtotManager getInstance() {
        return sInstance;
    }

    /**
     * The connection callback writes entries and the static lookups read them, so a concurrent map
     * lets these run on different threads.
     */
    private final Map<String, TaskContent> taskContents = new ConcurrentHashMap<>();
    private ApiConnection request;

    private RtotManager() {
        EventBus.subscribe("hs.diverse.session.SESSION_START", new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                // For example, a percentile of 30 with RequestPercentage 50 fetches, while 70 does
                // not; with the default of 0, a percentile of 0 or above never fetches.
                int sessionIndex = HSConfig.getUserPercentile();
                int requestPercentage = HSConfig.getInteger(0, new String[]{"libRtot", "RequestPercentage"});
                List<?> tasks = HSConfig.getList("libRtot", "Tasks");

                if (Logger.isDebugging()) {
                    Logger.debug("Rtot percentage " + sessionIndex + " < " + requestPercentage + " ?");
                    Logger.debug("Rtot config tasks " + tasks.size());
                }

                // Decide whether to send http request
                if (sessionIndex < requestPercentage && tasks.size() > 0) {
                    fetchTaskContents();
                }
            }
        });

        EventBus.subscribe("hs.diverse.session.SESSION_END", new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                clearTaskContents();
            }
        });
    }

    public void init() {
        // Intentionally empty; calling it loads the class, which registers the session listeners
    }

    /**
     * Fields shared by both the "get" and "event" requests; the app id falls back to 0 when
     * unconfigured.
     */
    private JSONObject createBaseParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("app_id", HSConfig.getInteger(0, new String[]{"libCommons", "AppID"}));
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private TaskContent getTaskContent(String taskName) {
        return taskContents != null ? taskContents.get(taskName) : null;
    }

    private JSONObject createRequestParams() {
        JSONObject params = createBaseParams();
        try {
            params.put("country", SessionManager.getInstance().getCountryCode());
            params.put("version", AlertGate.getVersion());

            JSONArray capacityArray = new JSONArray();
            // Each configured task name is sent as "capacity", and the key is left out when the
            // list is empty.
            for (String task : (List<String>) (List) HSConfig.getList("libRtot", "Tasks")) {
                capacityArray.put(task);
            }
            if (capacityArray.length() > 0) {
                params.put("capacity", capacityArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    private void clearTaskContents() {
        if (Logger.isDebugging()) {
            Logger.debug("Clear tasks content");
        }
        taskContents.clear();
    }

    private void fetchTaskContents() {
        // A later session start drops any fetch still held in this field, so only one request is
        // tracked at a time.
        if (request != null) {
            request.cancel();
            request = null;
        }

        JSONObject params = createRequestParams();

        if (Logger.isDebugging()) {
            Logger.debug("rtot", baseUrl + "get?" + params);
        }

        // Clearing before the request means lookups made while it is in flight find no content
        // rather than entries from a previous session.
        clearTaskContents();

        request = new ApiConnection(baseUrl + "get", HttpRequest.HttpMethod.GET, params);
        request.setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {
                      @Override
                      public void onConnectionFinished(HSHttpConnection connection) {
                          if (Logger.isDebugging()) {
                              Logger.debug("rtot", "get response: " + connection.getResponseJson());
                          }

                          // An entry is stored only when "task" and "test_id" are non-empty and
                          // "content" is an object with a non-empty "content_id"; a repeated task
                          // name overwrites the earlier entry.
                          if (isResponseOk(connection)) {
                              JSONObject responseObject = connection.getResponseJson();

                              JSONArray dataArray = responseObject.optJSONArray("data");
                              if (dataArray != null) {
                                  for (int i = 0; i < dataArray.length(); i++) {
                                      JSONObject taskObject = dataArray.optJSONObject(i);
                                      if (taskObject != null) {
                                          String taskName = taskObject.optString("task");
                                          String testId = taskObject.optString("test_id");
                                          JSONObject contentObject = taskObject.optJSONObject("content");

                                          if (!TextUtils.isEmpty(taskName) && !TextUtils.isEmpty(testId) && contentObject != null) {
                                              String contentId = contentObject.optString("content_id");
                                              if (!TextUtils.isEmpty(contentId)) {
                                                  TaskContent taskContent = new TaskContent(taskName, testId, contentId, contentObject);
                                                  taskContents.put(taskName, taskContent);
                                              }
                                          }
                                      }
                                  }
                              }
                          }

                          // Success and failure both broadcast this event, so listeners are told
                          // the fetch finished even when no content was stored.
                          EventBus.broadcast("rtot_get_task_content_finished");
                      }

                      @Override
                      public void onConnectionFailed(HSHttpConnection connection, HSError error) {
                          EventBus.broadcast("rtot_get_task_content_finished");

                          if (Logger.isDebugging()) {
                              Logger.debug("rtot", "get failed: " + error);
                          }
                      }
                  }

        );
        request.startAsync();
    }

    private boolean isResponseOk(HSHttpConnection connection) {
        // Both HTTP success and a "meta.code" of 200 are required; a missing code reads as 0 and
        // so counts as a failure.
        if (connection.isSuccessful()) {
            JSONObject responseObject = connection.getResponseJson();
            if (responseObject != null) {
                JSONObject meta = responseObject.optJSONObject("meta");
                if (meta != null) {
                    int code = meta.optInt("code");
                    if (code == 200) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Does nothing unless the task has stored content, so events are sent only for tasks the
     * server assigned this session.
     */
    public static void sendEvent(String taskName, String action) {
        final TaskContent taskContent = getInstance().getTaskContent(taskName);

        if (taskContent != null) {
            JSONObject params = getInstance().createBaseParams();
            try {
                params.put("task", taskContent.getTaskName());
                params.put("test_id", taskContent.getTestId());
                params.put("content_id", taskContent.getContentId());
                params.put("action", action);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (Logger.isDebugging()) {
                Logger.debug("rtot", baseUrl + "event?" + params);
            }

            final ApiConnection connection = new ApiConnection(baseUrl + "event", HttpRequest.HttpMethod.GET, params);
            // The connection starts from the main looper, whatever thread the caller is on.
            new Handler(AppContext.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connection.startAsync();
                }
            });
        }
    }

    /**
     * Returns the stored content object itself, or a new empty object when the task has none, so
     * callers never get null.
     */
    public static JSONObject getTaskContentJson(String taskName) {
        TaskContent taskContent = getInstance().getTaskContent(taskName);

        JSONObject json = null;
        if (taskContent != null) {
            json = taskContent.getContentJson();
        }

        return json != null ? json : new JSONObject();
    }
}
