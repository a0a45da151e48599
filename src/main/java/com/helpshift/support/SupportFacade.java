/*
 * Exposes the support API as a single instance whose methods each forward directly to the static
 * SessionRegistry, holding no state of their own. Each nested Runnable task captures an activity,
 * id, metadata, config or language when it is constructed. It makes the matching SessionRegistry
 * call only when run, so the task can be posted to another thread or handler and executed later.
 */
package com.helpshift.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.helpshift.api.SupportApi;

import java.util.Map;

public final class SupportFacade
  implements SupportApi
{
  private SupportFacade() {}

  /**
   * The JVM loads the holder class on the first call to getInstance, and class initialisation
   * creates the instance lazily and once, even under concurrent calls.
   */
  public static final class FacadeHolder
  {
    private static final SupportFacade instance = new SupportFacade();

    public static SupportFacade getInstance() {
      return instance;
    }
  }

  /**
   * Adds nothing to SessionRegistry.SupportConfigBase, so an instance can be handed to
   * SetConfigTask as is.
   */
  public static final class SupportConfig extends SessionRegistry.SupportConfigBase
  {
  }

  @Override
  public final void initialize(Application app)
  {
    SessionRegistry.initialize(app);
  }

  /**
   * Arguments are passed through unchanged, with no checks here.
   */
  @Override
  public final void install(Application app, String apiKey, String domain, String appId, Map<String, Object> config)
  {
    SessionRegistry.install(app, apiKey, domain, appId, config);
  }

  @Override
  public final void setCustomMeta(String key, String value)
  {
    SessionRegistry.setCustomMeta(key, value);
  }

  @Override
  public final void showSingleFAQ(Context context, String publicId)
  {
    SessionRegistry.showSingleFAQ(context, publicId);
  }

  @Override
  public final void handleNotification(Context context,Intent intent)
  {
    SessionRegistry.handleNotification(context, intent);
  }

  public static final class ShowFaqSectionTask implements Runnable {
    final Activity activity;
    final String publicId;
    /**
     * The metadata map is stored by reference, so changes the caller makes before run are visible
     * to SessionRegistry.
     */
    final Map meta;

    @Override
    public final void run() {
      SessionRegistry.showFAQSection(this.activity, this.publicId,
          this.meta);
    }

    public ShowFaqSectionTask(Activity activity, String publicId, Map meta) {
      this.activity = activity;
      this.publicId = publicId;
      this.meta = meta;
    }
  }

  public static final class ShowConversationTask implements Runnable {
    final Activity activity;
    final Map meta;

    public ShowConversationTask(Activity activity, Map meta) {
      this.activity = activity;
      this.meta = meta;
    }

    @Override
    public final void run() {
      SessionRegistry.showConversation(this.activity, this.meta);
    }
  }

  public static final class SetConfigTask implements Runnable {
    final SessionRegistry.SupportConfigBase config;

    @Override
    public final void run() {
      SessionRegistry.setConfig(this.config);
    }

    public SetConfigTask(SessionRegistry.SupportConfigBase config) {
      this.config = config;
    }
  }

  public static final class SetLanguageTask implements Runnable {
    final String language;

    @Override
    public final void run() {
      SessionRegistry.setLanguage(this.language);
    }

    public SetLanguageTask(String language) {
      this.language = language;
    }
  }

  public static final class ShowFaqsTask implements Runnable {
    final Activity activity;
    final Map meta;

    @Override
    public final void run() {
      SessionRegistry.showFAQs(this.activity, this.meta);
    }

    public ShowFaqsTask(Activity activity, Map meta) {
      this.activity = activity;
      this.meta = meta;
    }
  }
}
