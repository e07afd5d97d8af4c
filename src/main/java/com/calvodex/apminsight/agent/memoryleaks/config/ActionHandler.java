package com.calvodex.apminsight.agent.memoryleaks.config;

/**
 * One user action on a monitored object, as the server sends it in memleak.user.action.
 */
public class ActionHandler {

    /**
     * Report the object's summary: size, growth and what it holds.
     */
    public static final int SUMMARY = 1;

    /**
     * Stop treating the object as a leak.
     */
    public static final int IGNORE_LEAK = 2;

    /**
     * Record where new objects of the object's class are created.
     */
    public static final int TRACE = 3;

    public static int[] USER_ACTION_ARR = {SUMMARY, IGNORE_LEAK, TRACE};

    private final int actionId;

    private final long objectId;

    /**
     * @param objectId the object's monitoring ID (its UUID)
     */
    public ActionHandler(int actionId, long objectId) {
        this.actionId = actionId;
        this.objectId = objectId;
    }

    public int getActionId() {
        return actionId;
    }

    public long getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {
        return "Action[" + actionId + "] on object " + objectId; //No I18N
    }
}
