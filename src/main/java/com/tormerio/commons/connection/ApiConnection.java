package com.tormerio.commons.connection;

import com.tormerio.commons.connection.http.HttpRequest;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * An HTTP request to the maker's API: the fields of a JSON object are sent as request parameters.
 */
public class ApiConnection extends HSHttpConnection {

    public ApiConnection(String url, HttpRequest.HttpMethod method, JSONObject params) {
        super(url, method);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            addParam(key, String.valueOf(params.opt(key)));
        }
    }
}
