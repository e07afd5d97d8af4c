package com.calvodex.apminsight.agent.memoryleaks.actions;

import com.calvodex.apminsight.agent.memoryleaks.config.ActionHandler;

import java.util.List;

/**
 * Carries out user actions on monitored objects.
 */
public interface ObjectActions {

    void addUserAction(List<ActionHandler> actions);
}
