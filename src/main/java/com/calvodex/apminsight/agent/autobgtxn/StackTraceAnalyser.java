package com.calvodex.apminsight.agent.autobgtxn;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.InterceptorDefinitionFactory;
import com.calvodex.apminsight.agent.service.profiler.StackElement;
import com.calvodex.apminsight.agent.smart.SmartPackageFilter;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds a call tree rooted at java.lang.Thread.run from sampled stacks, finds where the work
 * splits, and passes the chosen methods to InterceptorDefinitionFactory. Each instance analyses
 * its list once.
 */
public class StackTraceAnalyser implements Runnable {

    public static boolean willAnalyseDroppedTrackers = false;

    private Map<Integer, StackElement> profileTree;
    private Map<Integer,String> stackStringIDMapper;
    private String rootElement;
    private int rootElementID;
    private int stackTracesCount;
    /**
     * Shared by all instances. It is false from init until ten minutes after run ends.
     */
    private static boolean canAcceptStackTraces = true;
    private Set<Integer> markedForInstrumentationOnBreak;
    private List<StackTraceElement[]> stackTracesForAnalysis;
    /**
     * Call percentage is the share of counted traces that pass through a node. The root is pinned
     * at this value and every other node is capped at it.
     */
    private double cpcUpperLimit = 100;

    private static final Set<String> CLASSES_TO_IGNORE = Collections.singleton("S247RunnableJob");

    private static final Pattern AGENT_CLASS_PATTERN = Pattern.compile("com\\.calvodex\\.apminsight\\.agent\\..*|com\\.calvodex\\.org\\..*");

    // If only one wrapper bucket & its Cpc is roughly the same as parent (>= this ratio of parent), skip straight to next level.
    private static final double WRAPPER_CPC_RATIO = 0.85;

    // minimum call count at any single depth to be considered for marking on CPC break.
    private static final int MIN_CALL_COUNT_TO_MARK = 1;

    // Maximum recursion depth when resolving the actual job of a branch.
    private static final int MAX_RESOLVE_DEPTH = 10;


    public StackTraceAnalyser(List<StackTraceElement[]> stackTracesList) {
        // A copy, so later changes to the caller's list don't affect this run. It is released in
        // init once the tree is built.
        stackTracesForAnalysis = new ArrayList<>(stackTracesList);
    }

    @Override
    public void run() {
        try {
            JavaAgent.logger.debug("[StackTraceAnalyzer] " +Thread.currentThread().getName() + " started.");
            init();
            constructTree(profileTree.get(rootElementID));

            // The count includes the root, so a few shallow traces are not analysed.
            if (profileTree.size() < 10) {
                JavaAgent.logger.debug("[StackTraceAnalyzer] Tree too small (" + profileTree.size() + " nodes), skipping analysis.");
                return;
            }
            markOnCpcBreakAndBranch();

            if (markedForInstrumentationOnBreak.size() > 0) {
                Map<String, String> methodsToBeInstrumented = getMarkedMethodsForInstrumentation(markedForInstrumentationOnBreak);
                InterceptorDefinitionFactory.getInstance().sanitizeInterceptorDefinitions(methodsToBeInstrumented, true);

                if(JavaAgent.getInstance().getAgentConfig().isBgSequencePrintProfileTree()) {
                    printProfileTree(profileTree, stackStringIDMapper);
                    JavaAgent.logger.debug("Marked for instrumentation on break: ");
                    for (Map.Entry<String, String> entry : methodsToBeInstrumented.entrySet()) {
                        JavaAgent.logger.debug("   " + entry.getKey() + " : " + entry.getValue());
                    }
                }
            } else {
                JavaAgent.logger.debug("[StackTraceAnalyzer] No methods marked for instrumentation on break.");
            }

        } catch (Throwable th) {
            JavaAgent.logger.warn("[StackTraceAnalyzer] Error in StackTraceAnalyser "+th.getMessage());
        } finally {
            JavaAgent.logger.debug("[StackTraceAnalyzer] " + Thread.currentThread().getName() + " ended.");

            // Clear memory
            profileTree.clear();
            markedForInstrumentationOnBreak.clear();

            // The sleep runs on the analyser thread after every outcome, including early return
            // and errors. Acceptance therefore stays off for at least 600000 ms.
            try {
                // Sleep for 10 minutes
                Thread.sleep(10 * 60 * 1000L);
            } catch (InterruptedException e) {
                JavaAgent.logger.debug("[StackTraceAnalyzer] Interrupted while sleeping. "+ e.getMessage());
            }

            // Update the state of canAcceptStackTraces
            canAcceptStackTraces = StackTraceStore.droppedStackAnalysisCount <= JavaAgent.getInstance().getAgentConfig().getMaxBgSequenceAnalysisCount();
        }
    }

    private void init() {
        // Set first, so no new traces are accepted while this one analyses.
        canAcceptStackTraces = false;
        rootElement = "java.lang.Thread.run";
        // Nodes are keyed by String.hashCode of "class.method", one node per method, not per call
        // path. A method reached from several callers keeps only the parent link from its first
        // appearance.
        rootElementID = rootElement.hashCode();
        stackStringIDMapper = new HashMap<>();
        profileTree = new HashMap<>();
        stackStringIDMapper.put(rootElementID, rootElement);
        profileTree.put(rootElementID, new StackElement(rootElementID));
        stackTracesCount = 0;
        markedForInstrumentationOnBreak = new HashSet<>();
        for(StackTraceElement[] stackTraceArray : stackTracesForAnalysis) {
            addStackTrace(stackTraceArray);
        }
        // Clear data as it is added to tree and will not be  required now
        stackTracesForAnalysis = null;
    }

    public void addStackTrace(StackTraceElement[] stackTraceElements) {
        try {
            List<StackTraceElement> stacktrace = trimStripAndFlip(stackTraceElements);
            // Empty traces and traces made only of agent frames are not counted toward
            // stackTracesCount.
            if (stacktrace == null) {
                return;
            }

            // This counter is the denominator of every call percentage.
            stackTracesCount++;
            Integer parentID = rootElementID;

            for (StackTraceElement element : stacktrace) {
                String stack = getStackNameIfNotExcluded(element);
                if (stack == null){
                    // Excluded frames are skipped without breaking the chain, so the next kept
                    // frame becomes a child of the last kept one.
                    continue;
                }
                Integer id = stack.hashCode();

                if (!stackStringIDMapper.containsKey(id) || stackStringIDMapper.get(id) == null) {
                    stackStringIDMapper.put(id, stack);
                }

                StackElement treeElement = profileTree.get(id);
                if (treeElement == null) {
                    treeElement = new StackElement(id);
                    if (treeElement == null || id == null) {
                        continue;
                    }
                    profileTree.put(id, treeElement);
                    if (id != parentID) {
                        profileTree.get(parentID).addAsChild(id);
                    }
                }

                treeElement.includeLineNumber(element.getLineNumber());
                // A method appearing twice in one trace is counted twice, which can push its
                // percentage past 100 before the cap.
                treeElement.incrementCallCount();

                parentID = id;
            }
        } catch(Exception e) {
            JavaAgent.logger.warn("Error in addStackTrace: " + e.getMessage());
        }
    }

    /**
     * Removes agent frames and reverses the trace, so the outermost caller comes first and each
     * later frame is a child of the one before.
     */
    public static List<StackTraceElement> trimStripAndFlip(StackTraceElement[] stacktrace) {
        if (stacktrace.length < 1) {
            return null;
        }
        List<StackTraceElement> stack = new ArrayList<>();
        for (StackTraceElement element : stacktrace) {
            if (!AGENT_CLASS_PATTERN.matcher(element.getClassName()).matches()) {
                stack.add(element);
            }
        }
        Collections.reverse(stack);
        return stack.size() == 0 ? null : stack;
    }

    /**
     * Returns null for an empty class name, an excluded package, or a class name ending in an
     * entry of CLASSES_TO_IGNORE.
     */
    private String getStackNameIfNotExcluded(StackTraceElement element) {
        if(element != null) {
            String className = element.getClassName();
            if (!StringUtils.isEmptyString(className)   &&
                    !SmartPackageFilter.getInstance().isExcludedPackage(className) &&
                    !CLASSES_TO_IGNORE.stream().anyMatch(className::endsWith)) {
                return className  + "." + element.getMethodName();
            }
        }
        return null;
    }

    private Map<String, Object> constructTree(StackElement node) {
        if (node == null || node.getChildren() == null) {
            return null;
        }
        List childTrees = new ArrayList<>();
        for (int id : node.getChildren()) {
            childTrees.add(constructTree(profileTree.get(id)));
        }
        return null;
    }

    private double getCallPercentage(StackElement node) {
        if (node.getStackID() == rootElementID) {
            return cpcUpperLimit;
        }
        // Example: 30 of 120 traces gives 25.0.
        double cpc = ((node.getCallCount() / (stackTracesCount * 1.0)) * 100);
        return cpc > cpcUpperLimit ? cpcUpperLimit : cpc;
    }

    public Map<String, String> getMarkedMethodsForInstrumentation(Set<Integer> marked) {
        Map<String, String> data = new HashMap<>();
        for (int stackID : marked) {
            String stack = stackStringIDMapper.get(stackID);
            // Splits at the last dot. "a.b.C.run" gives class "a/b/C" in internal form and method
            // "run". Methods of one class are joined with ", ".
            int clzMethodSeparatorIndex = stack.lastIndexOf('.');
            String clz = stack.substring(0, clzMethodSeparatorIndex).replace('.', '/');
            String method = stack.substring(clzMethodSeparatorIndex + 1);
            if (data.containsKey(clz)) {
                method = data.get(clz) + ", " + method;
            }
            data.put(clz, method);
        }
        return data;
    }


    public static String repeatString(String str, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    public void printProfileTree(Map<Integer, StackElement> profileTree, Map<Integer, String> stackStringIDMapper) {
        JavaAgent.logger.debug("Printing Profile Tree (hierarchical): " + profileTree.size());
        printNode(rootElementID, profileTree, stackStringIDMapper, 0);
    }

    private void printNode(Integer key, Map<Integer, StackElement> profileTree, Map<Integer, String> stackStringIDMapper, int level) {
        try {
            StackElement node = profileTree.get(key);
            if (node == null) return;

            // Indent based on depth
            String indent = repeatString("  ", level);

            double cpc = getCallPercentage(node);
            JavaAgent.logger.debug(indent + "- " + stackStringIDMapper.get(node.getStackID()) + " | Children: " + (node.getChildren() != null ? node.getChildren().size() : "0") + " | Cpc: " + cpc);


            // Recursively print children
            for (Integer childID : node.getChildren()) {
                printNode(childID, profileTree, stackStringIDMapper, level + 1);
            }
        } catch(Exception e) {

        }
    }

    private void markOnCpcBreakAndBranch() {
        try {
            // Base Case : no tree -> return
            StackElement current = profileTree.get(rootElementID);
            if (current == null) return;

            // Case 1 & Case 2 -
            // Traverse the tree downwards to find the FIRST branch point.
            // 1. Branch found (node with > 1 childs and aboveThreshold) - Case 1
            // 2. Branch found (node with > 1 childs, CPC break not required) - Case 2

            StackElement branchPoint = null;
            // Descends through single-child nodes. The first node with more than one child is the
            // branch point either way, so Case 1 and Case 2 give the same result.
            while (current != null) {
                double cpc = getCallPercentage(current);
                Set<Integer> children = current.getChildren();

                // If it has no children, we've hit the end of the tree without branching. Abandon this tree.
                if (children == null || children.isEmpty()) {
                    break;
                }

                // Case 1: CPC break AND a branch at the same node - branchPoint found
                if (cpc >= cpcUpperLimit && children.size() > 1) {
                    branchPoint = current;
                    break;
                }

                // Case 2: multiple children (branch) but CPC break might not be there
                if (children.size() > 1) {
                    branchPoint = current;
                    break;
                }
                // linear node(single child) — keep descending
                int firstKey = children.iterator().next();
                current = profileTree.get(firstKey);
            }

            // CASE 1 & CASE 2
            if (branchPoint != null) {
                // we now have the branchPoint. resolve each sub-branch to its actual job.
                String branchParentClass =  extractClassName(stackStringIDMapper.get(branchPoint.getStackID()));
                Set<Integer> children = branchPoint.getChildren();
                for (int childId : children) {
                    StackElement child = profileTree.get(childId);
                    if (child == null || child.getCallCount() < MIN_CALL_COUNT_TO_MARK) {
                        continue;
                    }
                    // Traverse the sub-branch downwards from childId until a single method remains.
                    resolveAndMarkActualJobs(branchParentClass, childId, 0);
                }
            }
            else {
                // no branching
                // CASE 3, CASE 4, CASE 5
                current = profileTree.get(rootElementID);
                Integer bestCandidateId = null;
                while(current != null) {
                    Set<Integer> children = current.getChildren();

                    // Stop at leaf node or at a node with multiple children
                    if(children == null || children.isEmpty() || children.size() > 1) break;

                    int childId = children.iterator().next();
                    StackElement child = profileTree.get(childId);
                    if(child == null) break;

                    // Calculate Drop
                    double parentCpc = getCallPercentage(current);
                    double childCpc = getCallPercentage(child);

                    // CASE 3 - >20% drop in Cpc in a linear node
                    if(parentCpc > 0 && (parentCpc - childCpc) > 20.0) {
                        bestCandidateId = childId;
                        break;
                    }

                    // CASE 4 - descend deeper; CASE 5 - no qualifying linear node found, bestCandidateId stays null
                    current = child;
                }
                if(bestCandidateId != null) {
                    markedForInstrumentationOnBreak.add(bestCandidateId);
                }
            }
        } catch(Throwable th) {
            JavaAgent.logger.warn("Error in markOnCpcBreakAndBranch: "+th.getMessage());
        }
    }

    /**
     * Traverses the tree starting from a given nodeId, following a single linear path
     * of called methods while the class stays the same as the branch's origin. When it
     * hits a node with multiple children, each child branch is resolved recursively.
     */
    private void resolveAndMarkActualJobs(String originClass, Integer nodeId, int depth) {
        // At the cap the node is marked without any class or percentage check.
        if(depth >= MAX_RESOLVE_DEPTH) {
            markedForInstrumentationOnBreak.add(nodeId);
            return;
        }

        StackElement node = profileTree.get(nodeId);
        if (node == null) return;

        // Stop traversing and mark the node if its class is different from the branch's origin.
        String nodeClass = extractClassName(stackStringIDMapper.get(nodeId));

        // Full class names are compared, so a nested class such as Outer$Inner counts as a
        // different class from Outer.
        if (!originClass.equals(nodeClass)) {
            markedForInstrumentationOnBreak.add(nodeId);
            return;
        }

        Set<Integer> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            markedForInstrumentationOnBreak.add(nodeId); // end of path, mark last method eg. S247RInOJobs.run()
            return;
        }

        // Case: if the current node has MULTIPLE children, it's the start of another branch.
        // Recursively resolve each child branch.
        if (children.size() > 1) {
            for (int childId : children) {
                StackElement child = profileTree.get(childId);
                if (child == null || child.getCallCount() < MIN_CALL_COUNT_TO_MARK) {
                    continue;
                }
                resolveAndMarkActualJobs(originClass, childId, depth + 1);
            }
            return;
        }

        // Case:  If the node has exactly ONE child, we keep traversing down the same linear path.
        // continue to traverse only if child is bucket.
        int onlyChildId = children.iterator().next();
        StackElement onlyChild = profileTree.get(onlyChildId);
        if (onlyChild == null) {
            markedForInstrumentationOnBreak.add(nodeId);
            return;
        }

        double parentCpc = getCallPercentage(node);
        double childCpc = getCallPercentage(onlyChild);

        // If there's a single child but the CPC drops significantly, mark the current parent node as a job.
        if (!(parentCpc > 0 && childCpc / parentCpc >= WRAPPER_CPC_RATIO)) {
            markedForInstrumentationOnBreak.add(nodeId);
            return;
        }

        // Case: If the single child has the same class as the origin, mark this parent node as a job.
        // OTHERWISE, continue to traverse down the same linear path.
        String onlyChildClass = extractClassName(stackStringIDMapper.get(onlyChildId));
        // A different-class child is recursed into and then marked at the origin-class check. In
        // effect the callee is marked instead of the wrapper.
        if (originClass.equals(onlyChildClass)) {
            markedForInstrumentationOnBreak.add(nodeId);
        } else {
            resolveAndMarkActualJobs(originClass, onlyChildId, depth + 1); // skip to next linear node to avoid marking wrapper
        }
    }

    /**
     * "pkg.Cls.m" gives "pkg.Cls". Null gives "", and a name without an inner dot is returned
     * unchanged.
     */
    private String extractClassName(String fullyQualifiedMethod) {
        if (fullyQualifiedMethod == null) {
            return "";
        }
        int lastDot = fullyQualifiedMethod.lastIndexOf('.');
        return lastDot > 0 ? fullyQualifiedMethod.substring(0, lastDot) : fullyQualifiedMethod;
    }

    /**
     * After a run this becomes true again only if droppedStackAnalysisCount is within the
     * configured maximum.
     */
    public static boolean canAcceptStackTraces() {
        return canAcceptStackTraces;
    }
}
