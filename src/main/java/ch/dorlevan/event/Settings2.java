/*
 * Holds an enum key plus a string-keyed map of arbitrary values, which AsyncDispatcher hands to
 * dispatch along with each item.
 */
package ch.dorlevan.event;

import java.util.HashMap;

public final class Settings2 {
  private HashMap<String, Object> values;
  public Enum<?> key;

  public Settings2(Enum<?> key) {
    this.key = key;
    this.values = new HashMap<String, Object>();
  }

  public final Object get(String s) {
    return this.values.get(s);
  }

  public final void put(String s, Object t) {
    this.values.put(s, t);
  }
}
