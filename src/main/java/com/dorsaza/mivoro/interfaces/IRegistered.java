/*
 * Callback interface declaring a single no-argument method, onRegistered.
 */
package com.dorsaza.mivoro.interfaces;

public interface IRegistered {
	public void onRegistered();
}
