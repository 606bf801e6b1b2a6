package com.evtetec.datg.rocket;

/**
 * Represents the HTTP type (GET, POST, PUT, DELETE, or HEAD) to use in an HTTP request
 */
public enum HttpType {
    /**
     * Constant names are the HTTP method names in uppercase.
     */
    GET,
    POST,
    PUT,
    DELETE,
    HEAD
}
