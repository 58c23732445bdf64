/*
 * Starts StandInServers before MivoroApplication.onCreate, so whatever the app sets up at launch
 * already finds the servers running.
 */
package com.dorsaza.mivoro;

import com.mivoro.stubs.StandInServers;

/**
 * The application under test (robolectric.properties): the stand-in servers run before the app
 * starts, as servers do on a phone, so twitter4j's default configuration points at them too.
 */
public class TestMivoroApplication extends MivoroApplication {

	@Override
	public void onCreate() {
		StandInServers.start();
		super.onCreate();
	}
}
