/*
 * Reads the Integer under "status" from the message's HashMap, clears the "is_reporting_issue"
 * flag and passes the status to the listener.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;

import com.helpshift.support.storage.KeyValueStorage.MetricsStore;

import java.util.HashMap;

public final class IssueStatusHandler extends Handler {
    /**
     * Receives the status carried by the handled message
     */
	private StatusListener listener;

	IssueStatusHandler(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		HashMap data = (HashMap) msg.obj;
		// The Integer is unboxed for onStatus(int), so a missing "status" entry throws
		// NullPointerException.
		Integer status = (Integer) data.get("status");
		MetricsStore.getInstance().set("is_reporting_issue", false);
		listener.onStatus(status);
	}

	interface StatusListener {
		void onStatus(int status);
	}
}
