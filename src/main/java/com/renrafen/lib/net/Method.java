package com.renrafen.lib.net;

/**
 * HTTP request methods {@link NetManager} supports.
 */
public enum Method {
    /**
     * NetManager sends name() as the HTTP method, so each constant's name must be a valid method.
     */
    POST
}
