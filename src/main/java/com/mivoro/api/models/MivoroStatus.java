package com.mivoro.api.models;

/**
 * Response after creating a mivoro. Its id arrives as a string here.
 */
public class MivoroStatus extends ServerResponse {

	public String mivoro_share_image;
	public String mivoro_id;
	public String mivoro_url;
	public String mivoro_url_friendly;
}
