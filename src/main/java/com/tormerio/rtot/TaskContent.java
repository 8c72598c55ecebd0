/*
 * Holds one task's assignment parsed from the server's "data" array: task name, test id, content
 * id and the content object that content id was read from. All fields are set once in the
 * constructor, and toString joins them into a single line.
 */
package com.tormerio.rtot;

import org.json.JSONObject;

class TaskContent {
    private final String taskName;
    private final String testId;
    private final String contentId;
    /**
     * The whole "content" object, so it still contains the "content_id" key that is also stored
     * separately.
     */
    private final JSONObject contentJson;

    TaskContent(String taskName, String testId, String contentId, JSONObject contentJson) {
        this.taskName = taskName;
        this.testId = testId;
        this.contentId = contentId;
        this.contentJson = contentJson;
    }

    String getTaskName() {
        return taskName;
    }

    String getTestId() {
        return testId;
    }

    String getContentId() {
        return contentId;
    }

    JSONObject getContentJson() {
        return contentJson;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("taskName=").append(taskName);
        stringBuilder.append(" testId=").append(testId);
        stringBuilder.append(" contentId=").append(contentId);
        stringBuilder.append(" contentJSON=").append(contentJson);
        return stringBuilder.toString();
    }
}
