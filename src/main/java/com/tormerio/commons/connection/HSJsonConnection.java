package com.tormerio.commons.connection;

import com.tormerio.commons.connection.http.HttpRequest;

import org.json.JSONObject;

/**
 * An HTTP request whose body is a JSON object.
 */
public class HSJsonConnection extends HSHttpConnection {

    public HSJsonConnection(String url, HttpRequest.HttpMethod method, JSONObject body) {
        super(url, method);
        setHeader("Content-Type", "application/json; charset=utf-8");
        setBody(body.toString());
    }
}
