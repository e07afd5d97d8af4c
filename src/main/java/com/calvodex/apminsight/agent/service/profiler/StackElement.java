package com.calvodex.apminsight.agent.service.profiler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * One node of a profile tree: a method, identified by the hash of its "class.method" name, with
 * the number of samples it appeared in, the line numbers seen and the IDs of its child nodes.
 */
public class StackElement {

    private final int stackID;

    private int callCount = 0;

    private final Set<Integer> lineNumbers = new TreeSet<Integer>();

    /**
     * Null until the first child is added, so callers can tell a leaf by a null check.
     */
    private Set<Integer> children = null;

    public StackElement(int stackID) {
        this.stackID = stackID;
    }

    public void addAsChild(int childID) {
        if (children == null) {
            children = new LinkedHashSet<Integer>();
        }
        children.add(childID);
    }

    public void includeLineNumber(int lineNumber) {
        lineNumbers.add(lineNumber);
    }

    public void incrementCallCount() {
        callCount++;
    }

    public int getStackID() {
        return stackID;
    }

    public int getCallCount() {
        return callCount;
    }

    public Set<Integer> getLineNumbers() {
        return lineNumbers;
    }

    public Set<Integer> getChildren() {
        return children;
    }
}
