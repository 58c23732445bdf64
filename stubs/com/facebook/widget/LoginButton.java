// Stand-in for the Facebook Android SDK 3.x LoginButton, for running the app here; not the real SDK.
// A click opens the active session for the account a test signed in (Session.signInForTest), or
// logs out when the session is already open. Without an account the login ends CLOSED_LOGIN_FAILED
// and the error listener gets a FacebookException. The outcome reaches the listeners set at the
// time it arrives, on the main thread.
package com.facebook.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

public class LoginButton extends Button {

	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	private List<String> readPermissions = new ArrayList<String>();
	private Session.StatusCallback sessionStatusCallback;
	private OnErrorListener onErrorListener;

	private final Session.StatusCallback outcome = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception instanceof FacebookException && onErrorListener != null)
				onErrorListener.onError((FacebookException) exception);
			if (sessionStatusCallback != null)
				sessionStatusCallback.call(session, state, exception);
		}
	};

	public LoginButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (getText() == null || getText().length() == 0)
			setText("Log in with Facebook");
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				// This logs out at once, with no confirmation dialog, and the label never switches
				// to a log-out text as the SDK's button does.
				if (session.isOpened())
					session.close(outcome);
				else
					session.open(readPermissions, outcome);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		sessionStatusCallback = callback;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}
}
