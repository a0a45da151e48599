package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

/**
 * Captures activity and meta so showConversation happens when this Runnable runs.
 */
public final class SupportFacade$2 implements Runnable {
	final Activity val$activity;
	final Map val$meta;

	public SupportFacade$2(Activity activity, Map meta) {
		this.val$activity = activity;
		this.val$meta = meta;
	}

	@Override
	public final void run() {
		SessionRegistry.showConversation(this.val$activity, this.val$meta);
	}
}
