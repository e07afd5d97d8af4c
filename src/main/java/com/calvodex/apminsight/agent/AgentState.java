/*
 * Lists the agent's lifecycle states, each carrying a text form equal to its constant name, and
 * maps text back to a state.
 */
package com.calvodex.apminsight.agent;

public enum AgentState {
    MANAGED("MANAGED"),
    UNMANAGED("UNMANAGED"),
    DELETED("DELETED"),
    MARKED_FOR_DELETE("MARKED_FOR_DELETE"),
    MAINTENANCE("MAINTENANCE");

    String stringForm;

    AgentState(String stringForm) {
        this.stringForm=stringForm;
    }

    @Override
    public String toString() {
        return stringForm;
    }

    /**
     * Matching ignores case, so "managed" yields MANAGED; null or any unmatched text falls through
     * to the throw.
     */
    public static AgentState getValueOf(String str) throws IllegalArgumentException {
        for(AgentState state: AgentState.values()) {
            if(state.stringForm.equalsIgnoreCase(str)) {
                return state;
            }
        }
        throw new IllegalArgumentException();
    }
}
