package com.helpshift.support;

import android.app.Activity;

import java.util.Map;

/**
 * Defers showFAQSection until run; the activity, publicId and meta are fixed at construction.
 */
public final class SupportFacade$1 implements Runnable {
	final Activity val$activity;
	final String val$publicId;
	final Map val$meta;

	@Override
	public final void run() {
		SessionRegistry.showFAQSection(this.val$activity, this.val$publicId,
				this.val$meta);
	}

	public SupportFacade$1(Activity activity, String publicId, Map meta) {
		this.val$activity = activity;
		this.val$publicId = publicId;
		this.val$meta = meta;
	}
}
