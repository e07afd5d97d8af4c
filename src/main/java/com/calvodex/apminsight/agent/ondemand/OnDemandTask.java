package com.calvodex.apminsight.agent.ondemand;

/**
 * A task the agent runs once, on request, through {@link OnDemandTasksHandler}. Each task runs on
 * a worker thread of its own, so a task may block that thread as long as it needs.
 */
public abstract class OnDemandTask {

    /**
     * LITE tasks end by themselves in a short time. HEAVY tasks run for minutes and are aborted
     * when the handler shuts down.
     */
    public static enum TaskWeightage {
        LITE, HEAVY
    }

    private final String taskName;
    private final TaskWeightage weightage;

    protected OnDemandTask(String taskName, TaskWeightage weightage) {
        this.taskName = taskName;
        this.weightage = weightage;
    }

    /**
     * Does the work of the task on the calling thread.
     */
    public abstract void runTask();

    /**
     * Stops a running task.
     *
     * @return true when the task was stopped
     */
    public abstract boolean abortTask();

    public String getTaskName() {
        return taskName;
    }

    public TaskWeightage getWeightage() {
        return weightage;
    }

    @Override
    public String toString() {
        return taskName + "(" + weightage + ")";
    }
}
