/*
 * Server response holding a list of Mivoro objects in the rithms field.
 */
package com.mivoro.api.models;

import java.util.ArrayList;

public class Rithms extends ServerResponse{
	
	public ArrayList<Mivoro> rithms;

}
