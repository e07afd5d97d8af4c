package com.calvodex.apminsight.testapp;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.calvodex.apminsight.agent.api.ApmTracker;

/**
 * Loops that ClassTransformerLoopTest weaves with loop tracking on. Each root method is a background
 * transaction whose loops call the traced {@link #item}.
 */
public class LoopJob {

    private final long itemMillis;

    public LoopJob(long itemMillis) {
        this.itemMillis = itemMillis;
    }

    @ApmRootTracker(txnName = "loopJob")
    public int sum(int n) throws InterruptedException {
        int total = 0;
        for (int i = 0; i < n; i++) {
            total += item(i);
        }
        return total;
    }

    /**
     * Loops left by a labelled continue and break out of a nested loop, by an exception caught inside
     * the loop and one caught outside it, by falling through the end of a do-while, and by a return,
     * also in a traced method called in a loop.
     */
    @ApmRootTracker(txnName = "loopShapes")
    public int shapes(int n) throws InterruptedException {
        int total = 0;
        outer:
        for (int i = 0; i < n; i++) {
            for (int j = 0; ; j++) {
                total += item(j);
                if (j >= i) {
                    continue outer;
                }
                if (i == 3) {
                    break outer;
                }
            }
        }
        for (int k : new int[]{1, 2, 3}) {
            try {
                if (k == 2) {
                    throw new IllegalStateException();
                }
                total += item(k);
            } catch (IllegalStateException e) {
                total += 10;
            }
        }
        try {
            while (true) {
                if (total > 50) {
                    throw new IllegalArgumentException();
                }
                total += item(1);
            }
        } catch (IllegalArgumentException e) {
            total += 100;
        }
        int m = 0;
        do {
            total += item(m);
        } while (++m < 2);
        for (int i = 0; ; i++) {
            if (i == 2) {
                return total + find(i);
            }
            total += item(i);
        }
    }

    /** Throws out of a loop and out of the transaction. */
    @ApmRootTracker(txnName = "loopFails")
    public void fail(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (item(i) == 1) {
                throw new IllegalStateException("item 1");
            }
        }
    }

    @ApmTracker
    public int find(int n) throws InterruptedException {
        int i = 0;
        do {
            if (item(i) == n) {
                return i;
            }
        } while (++i < 10);
        return -1;
    }

    @ApmTracker
    public int item(int i) throws InterruptedException {
        if (itemMillis > 0) {
            Thread.sleep(itemMillis);
        }
        return i;
    }
}
