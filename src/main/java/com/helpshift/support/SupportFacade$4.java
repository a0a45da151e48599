package com.helpshift.support;

/**
 * Defers setLanguage until run; the language is fixed at construction.
 */
public final class SupportFacade$4 implements Runnable {
	final String val$language;

	@Override
	public final void run() {
		SessionRegistry.setLanguage(this.val$language);
	}

	public SupportFacade$4(String language) {
		this.val$language = language;
	}
}
