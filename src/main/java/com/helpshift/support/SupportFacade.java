package com.helpshift.support;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.helpshift.api.SupportApi;

import java.util.Map;

/**
 * Each method forwards straight to the SessionRegistry static method of the same name and adds no
 * checks of its own.
 */
public final class SupportFacade
  implements SupportApi
{
  private SupportFacade() {}

  /**
   * The instance is built when FacadeHolder is first used, and class initialization guarantees
   * this happens once.
   */
  public static final class FacadeHolder
  {
    private static final SupportFacade instance = new SupportFacade();

    public static SupportFacade getInstance() {
      return instance;
    }
  }

  /**
   * Exposes SupportConfigBase through the public facade without adding members.
   */
  public static final class SupportConfig extends SessionRegistry.SupportConfigBase
  {
  }

  @Override
  public final void initialize(Application app)
  {
    SessionRegistry.initialize(app);
  }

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
}
