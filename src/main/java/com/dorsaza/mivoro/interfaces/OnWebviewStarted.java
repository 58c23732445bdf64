package com.dorsaza.mivoro.interfaces;

import android.support.v4.app.Fragment;

/**
 * Receives the page link and title to show, plus a fragment, when terms are chosen.
 */
public interface OnWebviewStarted {
	public void onTermsSelected(String htmlLink, String title, Fragment fr);
}
