/*
 * Sends a stored support request through a session messenger whenever its handler receives any
 * message, and records the integer status from the reply back into that request. Both handlers
 * share the messenger and request fields, which must be set before the first message.
 */
package com.helpshift.support;

import android.os.Handler;
import android.os.Message;

import com.helpshift.util.ContextProvider;
import com.helpshift.support.util.RequestHandlerFactory;
import com.helpshift.support.util.SupportRequest;

import java.util.HashMap;

public final class SupportStatusTracker
{
  SupportSession messenger;
  SupportRequest request;

 /**
  * A no-argument Handler binds to the Looper of the thread that first loads TrackerHolder, so that
  * thread must have one.
  */
 Handler handler = new Handler() 
 {
  @Override
  public final void handleMessage(Message msg)
  {
    LifecycleTracker.getInstance();
    if (LifecycleTracker.isSessionStarted()) messenger.send(RequestHandlerFactory.create(ContextProvider.getContext(), request), new StatusHandler());
  }
 };

 private SupportStatusTracker() {}

 static final class TrackerHolder
 {
  static final SupportStatusTracker instance = new SupportStatusTracker();
 }

 private final class StatusHandler extends Handler
 {
  private StatusHandler() {}

  @Override
  public final void handleMessage(Message msg)
  {
    super.handleMessage(msg);
    // Replies that are not a HashMap, or that have no Integer under "status", leave request.status
    // unchanged.
    if ((msg.obj instanceof HashMap))
    {
      Object status = ((HashMap)msg.obj).get("status");
      if (status instanceof Integer)
      {
        request.status = ((Integer)status).intValue();
      }
    }
  } 
 }
}
