package com.helpshift.support;

/**
 * Holds a config so setConfig applies when run, not when built.
 */
public final class SupportFacade$3 implements Runnable {
	final SessionRegistry.SupportConfigBase val$config;

	@Override
	public final void run() {
		SessionRegistry.setConfig(this.val$config);
	}

	public SupportFacade$3(SessionRegistry.SupportConfigBase config) {
		this.val$config = config;
	}
}
