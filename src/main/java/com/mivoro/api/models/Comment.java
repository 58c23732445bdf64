/*
 * One comment on a mivoro as returned by the server, with its author and an optional reply mivoro.
 */
package com.mivoro.api.models;

public class Comment extends ServerResponse {

	public long mivoro_comment_id;
	public long mivoro_id;
	public long user_id;
	public String comment_body;
	public String created;
	public String modified;
	public String username;
	/**
	 * Starts as "N" until a value is assigned.
	 */
	public String is_contact = "N";
	public String user_photo;
	public String reply_mivoro_id;
	public Mivoro reply_mivoro;
		
	@Override
	public boolean equals(Object o) {
		if (o instanceof Comment) {
			Comment anotherComment = (Comment) o;
			return (anotherComment.mivoro_comment_id == mivoro_comment_id);
		}
		return false;
	}
}
