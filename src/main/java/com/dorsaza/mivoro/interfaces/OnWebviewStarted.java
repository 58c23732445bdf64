package com.dorsaza.mivoro.interfaces;

import android.support.v4.app.Fragment;

/**
 * Receives the page link and title to show, plus the fragment they were chosen from.
 */
public interface OnWebviewStarted {
	public void onTermsSelected(String htmlLink, String title, Fragment fromFragment);
}
