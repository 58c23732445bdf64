/*
 * Server response that nests a single Flag object in a field named flags.
 */
package com.mivoro.api.models;

public class Flags extends ServerResponse {

	public Flag flags;
}
