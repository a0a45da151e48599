/*
 * Drains a process-wide queue of event maps in batches. pollBatch removes entries from the head
 * while holding a shared lock, so concurrent callers never receive the same entry.
 */
package com.helpshift.support;

import android.util.Log;

import com.helpshift.threading.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public final class EventQueue
{
  private static final Object lock = new Object();
  private static LinkedList<HashMap> queue = new LinkedList();
  private static LogWriter logger = new LogWriter();

  public static ArrayList<HashMap> pollBatch(int limit)
  {
    ArrayList batch = new ArrayList();
    synchronized (lock)
    {
      int size = queue.size();
      // Takes at most limit entries, fewer if the queue is shorter, and a zero or negative limit
      // yields an empty list; a failed removal is logged rather than thrown.
      for (int i = 0; (i < size) && (i < limit); i++) 
      try
      {
        batch.add(queue.removeFirst());
      } 
      catch (NoSuchElementException e)
      {
        Log.d("HelpshiftDebug", "Exception No Such Element", e);
      }
    }
    return batch;
  }
}
