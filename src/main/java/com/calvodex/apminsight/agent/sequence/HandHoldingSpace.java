/*
 * Gives each thread its own pair of weak-keyed maps. One keeps values by ID until close; the other
 * hands each value out once and is wiped whenever it already holds five entries.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.Map;
import java.util.WeakHashMap;

/*
 * For information regarding TH context, keep it strongly reachable throughout the context
 */
public class HandHoldingSpace {
  public static final ThreadLocal<HandHoldingSpace> SPACE =
      new ThreadLocal<HandHoldingSpace>() {

        @Override
        protected HandHoldingSpace initialValue() {
          return new HandHoldingSpace();
        }
      };

  private Map<Object, Object> idHolder = new WeakHashMap<Object, Object>();
  /**
   * Keys are weak in both maps, so an entry can disappear once its key is collected, even before
   * consume or close.
   */
  private Map<Object, Object> untilConsumed = new WeakHashMap<>();
  private static final int MAX_SIZE = 5;

  private HandHoldingSpace() {}

  public void storeWithID(Object id, Object obj) {
    idHolder.put(id, obj);
  }

  public void storeUntilConsumed(Object id, Object obj) {
    // When a sixth entry arrives, all five earlier ones are dropped first, so unconsumed values
    // can be lost.
    if (untilConsumed.size() == MAX_SIZE) {
      JavaAgent.logger.debug("Handholding space exhausted, clearing values: " + untilConsumed.keySet());
      untilConsumed.clear();
    }
    untilConsumed.put(id, obj);
  }

  public Object getObjectWithID(Object id) {
    return idHolder.get(id);
  }

  public Object consumeObject(Object id) {
    return untilConsumed.remove(id);
  }

  /**
   * Only idHolder is cleared here; untilConsumed keeps its entries.
   */
  public void close() {
    idHolder.clear();
  }
}
