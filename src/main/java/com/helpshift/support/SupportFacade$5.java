package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

/**
 * Captures activity and meta so showFAQs happens when this Runnable runs, not at construction.
 */
public final class SupportFacade$5 implements Runnable {
	final Activity val$activity;
	final Map val$meta;

	@Override
	public final void run() {
		SessionRegistry.showFAQs(this.val$activity, this.val$meta);
	}

	public SupportFacade$5(Activity activity, Map meta) {
		this.val$activity = activity;
		this.val$meta = meta;
	}
}
