/*
 * Sorts string keys by their score in the given map, highest first, with ties broken by ascending
 * key; for example a=2.0 and b=5.0 puts b before a.
 */
package com.helpshift.support;

import java.util.Comparator;
import java.util.HashMap;

// orders keys by descending score
final class ScoreComparator
  implements Comparator
{
  HashMap<String, Double> scores;

  @Override
  public final int compare(Object opt1, Object opt2)
  {
    String k1 = (String)opt1;
    String k2 = (String)opt2;
    Double s1 = this.scores.get(k1);
    Double s2 = this.scores.get(k2);
    int c = Double.compare(s2.doubleValue(), s1.doubleValue());
    return c != 0 ? c : k1.compareTo(k2);
  }

  public ScoreComparator(HashMap<String, Double> scores) {
	this.scores = scores;
  }
}
