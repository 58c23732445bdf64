// Stand-in for the ActionBar-PullToRefresh library's OnRefreshListener, for running the app here;
// not the real library.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/** view: the pulled child of the PullToRefreshLayout. */
	void onRefreshStarted(View view);
}
