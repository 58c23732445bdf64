/*
 * Sends an HTTP DELETE through Apache HttpClient while still allowing a body, by extending the
 * entity-enclosing base and reporting DELETE as its method.
 */
package com.mivoro.objects;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * DELETE request that can carry a form body. HttpDelete has no entity, but the API reads the
 * user token and ids of a delete from the body.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
	public static final String METHOD_NAME = "DELETE";

	/**
	 * The url is parsed with URI.create, so an unencoded space or other illegal character throws
	 * IllegalArgumentException here, before any request is made.
	 */
	public HttpDeleteWithBody(String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		// HttpClient takes the request's verb from this, so the request goes out as DELETE even
		// though it carries an entity.
		return METHOD_NAME;
	}
}
