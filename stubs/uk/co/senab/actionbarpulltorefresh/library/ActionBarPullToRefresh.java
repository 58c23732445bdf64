// Stand-in for the ActionBar-PullToRefresh library's setup builder, for running the app here; not
// the real library. Every direct child of the layout can be pulled.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		// activity is ignored; the real builder uses it to show its header.
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener listener;

		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setOnRefreshListener(listener);
		}
	}
}
