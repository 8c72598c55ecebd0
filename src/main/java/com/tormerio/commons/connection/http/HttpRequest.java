package com.tormerio.commons.connection.http;

/**
 * The request kinds an {@link com.tormerio.commons.connection.HSHttpConnection} can send.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET,
        POST
    }
}
