/*
 * Loads one URL into a WebView and shows a given title in the host's action bar while it lives.
 * newInstance packs the URL and title into arguments, and onCreate saves the current action-bar
 * title before setting the new one. onCreateView loads the page, and onDestroy puts the saved
 * title back. The host must be an ActionBarActivity, since onCreate casts it.
 */
package com.dorsaza.mivoro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.Utils;

/**
 * Shows one web page (terms, privacy, about, the forgot-password form) inside the app, with the
 * page's title in the action bar. The host adds it on the back stack and pops it on Back.
 */
public class WebviewFragment extends Fragment {

	private String url;
	private String oldTitle;
	private ActionBarActivity mainActivity;

	/**
	 * Both values go into the arguments, so a recreated fragment loads the same page and title.
	 */
	public static WebviewFragment newInstance(String url, String title) {
		WebviewFragment myFragment = new WebviewFragment();

		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("title", title);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("url");
		String title = getArguments().getString("title");

		// The host's title is kept so onDestroy can put it back on the page shown again after the
		// pop; a hidden fragment that is shown again does not set its title a second time.
		mainActivity = (ActionBarActivity) getActivity();
		// With no current title, oldTitle stays null and onDestroy leaves the bar as it is.
		if (mainActivity.getSupportActionBar().getTitle() != null)
			oldTitle = mainActivity.getSupportActionBar().getTitle().toString();
		mainActivity.getSupportActionBar().setTitle(Utils.setFont(mainActivity, title, "medium"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		WebView webView = (WebView) v.findViewById(R.id.webView);
		// The forgot-password page is a form of the server, so scripts stay on, and links and form
		// posts load in this view instead of the browser.
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, links and form posts would be handed to an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		return v;
	}

	@Override
	public void onDestroy() {
		// The title is restored only when one was saved; the saved text is styled again with the
		// medium font.
		if (oldTitle != null)
			mainActivity.getSupportActionBar().setTitle(Utils.setFont(mainActivity, oldTitle, "medium"));
		super.onDestroy();
	}
}
