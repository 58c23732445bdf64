/*
 * Checked exception whose message appends the given parameter name to a fixed mandatory-parameter
 * notice.
 */
package com.mivoro.exceptions;

public class MissingManatoryParameter extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public  MissingManatoryParameter(String parameter){
		super("API call is missing the following mandatory parameter: " + parameter);
    }

}
