/*
 * Checked exception whose message names the list; for "track" it reads "Your track list is
 * empty..." and asks for at least 1 track.
 */
package com.mivoro.exceptions;

public class EmptyList extends Exception {

	private static final long serialVersionUID = 1L;
	
	public  EmptyList(String parameter){
		super("Your " + parameter + " list is empty. In order to make this API call you will need to enter at least 1 " + parameter);
    }

}
