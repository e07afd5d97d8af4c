/*
 * Accumulates sampled thread stacks into a call tree keyed by the hash code of each "class.method"
 * name, rooted at a fixed java.lang.Thread.run node, and serializes it as JSON. addStackTrace
 * filters and reverses each sample through trimStripAndFlip, then walks it from the root, creating
 * nodes and raising call counts. writeJSONString builds the nested tree through constructTree,
 * which also records nodes above 20 percent; getMarkedClassesForInstrumentation reads that record,
 * so it has results only after serialization. Both thread lists must be set before serialization,
 * since getTopNThreadsInfo iterates them directly, and saved dump files are tracked separately up
 * to a cap.
 */
package com.calvodex.apminsight.agent.service.profiler;

import com.calvodex.apminsight.agent.jvm.monitor.ThreadMxBeanUtil;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.smart.SmartPackageFilter;
import com.calvodex.apminsight.agent.tracing.StackTrace;
import com.calvodex.org.json.simple.JSONStreamAware;
import com.calvodex.org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Data structure for the ThreadProfiler task. Will contain samples and methods to format and load them.
 * Will be used for the transmitting data to server over HTTP.
 */
public class ProfilerDatav2 implements JSONStreamAware, MetricConstants {

	/**
	 * Cap on dump files kept; isDumpSpaceAvailable turns false once five are saved.
	 */
	private static final int MAX_DUMP_FILE_SPACE = 5;

	/**
	 * Maps each node ID back to its "class.method" text; the serialized tree and the marking step
	 * both read names from here.
	 */
	private Map<Integer, String> stackStringIDMapper = new HashMap<>();

	/*
	 * StackElement object stored against element's ID(usually elementName's
	 * hashCode() is ID).
	 */
	private Map<Integer, StackElement> profileTree = new HashMap<>();

	private List<File> savedDumps = new ArrayList<>();

	private final int rootElementID;

	/**
	 * Counts accepted samples, not frames; it is the denominator of every call percentage.
	 */
	private int totalCallCount = 0;

	private List<ThreadInfo> highCPUThreads;

	private List<ThreadInfo> highMemoryThreads;

	/**
	 * Node IDs filled in by constructTree during serialization and read by
	 * getMarkedClassesForInstrumentation.
	 */
	private Set<Integer> markedForInstrumentation = new HashSet<>();

	/**
	 * Start of the profile window, written as the first element of the JSON array.
	 */
	private long starttime;

	private int profilingStacktraceDepth;

	private int topNCount;

	/**
	 * Seeds the tree with the root node so every sample has a parent to attach to, and records the
	 * start time.
	 */
	public ProfilerDatav2(int profilingStackDepth, int topNCount) {
		String rootElement = "java.lang.Thread.run";
		rootElementID = rootElement.hashCode();
		stackStringIDMapper.put(rootElementID, rootElement);
		profileTree.put(rootElementID, new StackElement(rootElementID));
		this.profilingStacktraceDepth = profilingStackDepth;
		this.topNCount = topNCount;
		this.starttime = System.currentTimeMillis();
	}

	/**
	 * Merges one sample into the tree. Because nodes are keyed by method name alone, a method
	 * reached through different callers shares one node, and only the caller that first created it
	 * lists it as a child; later paths only add to its count and line set.
	 */
	public void addStackTrace(StackTraceElement[] stackTraceElements) {
		List<StackTraceElement> stacktrace = trimStripAndFlip(stackTraceElements);
		if (stacktrace == null) {
			return;
		}
		totalCallCount++;
		Integer parentID = rootElementID;
		for (StackTraceElement element : stacktrace) {
			String stack = getStackName(element);
			Integer id = stack.hashCode();
			if (!stackStringIDMapper.containsKey(id)) {
				stackStringIDMapper.put(id, stack);
			}
			StackElement treeElement = profileTree.get(id);

			if (treeElement == null) {
				treeElement = new StackElement(id);
				profileTree.put(id, treeElement);
				// A directly recursive frame hashes to its parent's ID; skipping it keeps a node
				// from listing itself as a child.
				if (id != parentID) {
					profileTree.get(parentID).addAsChild(id);
				}
			}
			treeElement.includeLineNumber(element.getLineNumber());
			treeElement.incrementCallCount();
			parentID = id;
		}
	}

	/*
	 * A StackTraceElements array where top frame starts at 0th index. Process:
	 * -remove agent classes -limit for N elements -reverse array
	 */
	private List<StackTraceElement> trimStripAndFlip(StackTraceElement[] stacktrace) {
		// An empty sample is rejected here, and one whose frames all belong to agent classes is
		// rejected by the null return at the end.
		if (stacktrace.length < 1) {
			return null;
		}
		List<StackTraceElement> stack = new ArrayList<>();
		for (StackTraceElement element : stacktrace) {
			if (!element.getClassName().matches("com.calvodex.apminsight.agent.*|com.calvodex.org.*")) {
				stack.add(element);
				// Keeps the first profilingStacktraceDepth non-agent frames counted from the top
				// of the stack; a depth of zero or less never matches, so no limit applies.
				if (stack.size() == profilingStacktraceDepth) {
					break;
				}
			}
		}
		// Reversing puts the outermost caller first, matching the root-to-leaf walk in
		// addStackTrace.
		Collections.reverse(stack);
		return stack.size() == 0 ? null : stack;
	}

	private String getStackName(StackTraceElement element) {
		if(element == null) {
			return null;
		}
		return element.getClassName() + "." + element.getMethodName();
	}

	public boolean isEmpty() {
		return profileTree.isEmpty();
	}

	public long getTotalCallCount() {
		return totalCallCount;
	}

	public void setHighCPUThreads(List<ThreadInfo> info) {
		highCPUThreads = new ArrayList<>(info);
	}

	public void setHighMemoryThreads(List<ThreadInfo> info) {
		highMemoryThreads = new ArrayList<>(info);
	}

	/*
	 * High-CPU threads first, then the remaining high-memory threads; a thread
	 * that is in both lists is reported once with both flags set.
	 */
	public Map getTopNThreadsInfo() {
		List<Map<String, Object>> data = new ArrayList<>();
		// Removing shared threads from highMemoryThreads keeps them out of the second loop; the
		// removal changes the stored list, so a later call reports those threads as CPU-only.
		for (ThreadInfo info : highCPUThreads) {
			boolean isAlsoHighMemory = highMemoryThreads.contains(info);
			if (isAlsoHighMemory) {
				highMemoryThreads.remove(info);
			}
			data.add(new ThreadDetails(info, true, isAlsoHighMemory).getDataInMap());
		}
		for (ThreadInfo info : highMemoryThreads) {
			data.add(new ThreadDetails(info, false, true).getDataInMap());
		}
		Map<String, Object> topNData = new HashMap<>();
		topNData.put("n_value", topNCount);
		topNData.put("data", data);
		return topNData;
	}

	@Override
	public void writeJSONString(Writer out) throws IOException {
		// Produces [startTime, currentTime, [{pTree, top_n}]]; building pTree also fills
		// markedForInstrumentation as a side effect.
		Map<String, Object> profilerData = new HashMap<>();
		profilerData.put("pTree", constructTree(profileTree.get(rootElementID)));
		profilerData.put("top_n", getTopNThreadsInfo());
		List<Object> list = new ArrayList<>();
		list.add(starttime);
		list.add(System.currentTimeMillis());
		List data = new ArrayList<>();
		data.add(profilerData);
		list.add(data);
		JSONValue.writeJSONString(list, out);
	}

	/**
	 * Recursively turns a node and its descendants into maps with keys se, cpc, line and child; a
	 * node without children gets a null child entry, and an ID absent from profileTree yields
	 * null.
	 */
	private Map<String, Object> constructTree(StackElement rootElement) {
		if (rootElement != null) {
			Map<String, Object> data = new HashMap<>(4);
			data.put("se", stackStringIDMapper.get(rootElement.getStackID()));
			double callPercentage = getCallPercentage(rootElement);
			data.put("cpc", callPercentage);
			// Any node above 20 percent is recorded for instrumentation; the root always reports
			// 100, so it is always recorded.
			if(callPercentage > 20){				
				markedForInstrumentation.add(rootElement.getStackID());
			}
			data.put("line", rootElement.getLineNumbers().toString());
			if (rootElement.getChildren() != null) {
				List child = new ArrayList<>();
				data.put("child", child);
				for (int id : rootElement.getChildren()) {
					child.add(constructTree(profileTree.get(id)));
				}
			} else {
				data.put("child", null);
			}
			return data;
		}
		return null;
	}

	/**
	 * Divides the call count by the number of distinct lines in integer arithmetic, scales by 100,
	 * divides by the sample total and caps at 100. For example, 7 calls over 2 lines with 10
	 * samples gives 7/2 = 3, times 100 is 300, over 10 is 30.0.
	 */
	private double getCallPercentage(StackElement rootElement) {
		if (rootElement.getStackID() == rootElementID) {
			return 100d;
		}
		int noOfLineCount = rootElement.getLineNumbers().size();
		// A node with no recorded lines counts as one line, avoiding division by zero.
		noOfLineCount = (noOfLineCount == 0) ? 1 : noOfLineCount;
		int callCount = (rootElement.getCallCount() / noOfLineCount) * 100;
		double cpc = callCount / (getTotalCallCount() * 1.0f);
		return (cpc > 100) ? 100d : cpc;
	}

	/**
	 * Groups marked nodes by class, turning "a.b.C.run" into key "a/b/C" with value "run"; further
	 * methods of the same class are appended after ", ". Classes the package filter excludes are
	 * skipped.
	 */
	public Map<String, String> getMarkedClassesForInstrumentation() {
		Map<String, String> data = new HashMap<>();
		for (int stackID : markedForInstrumentation) {
			String stack = stackStringIDMapper.get(stackID);
			int clzMethodSeparatorIndex = stack.lastIndexOf('.');
			String clz = stack.substring(0, clzMethodSeparatorIndex).replace('.', '/');
			if (SmartPackageFilter.getInstance().isExcludedPackage(clz)) {
				continue;
			}
			String method = stack.substring(clzMethodSeparatorIndex + 1);
			if (data.containsKey(clz)) {
				method = data.get(clz) + ", " + method;
			}
			data.put(clz, method);
		}
		return data;
	}

	/**
	 * Adds without checking the cap; space is queried separately through isDumpSpaceAvailable.
	 */
	public boolean saveDump(File dump) {
		return savedDumps.add(dump);
	}

	/**
	 * Returns the stored list itself, which ThreadProfiler iterates to upload and later delete the
	 * files.
	 */
	public List<File> getSavedDumps() {
		return this.savedDumps;
	}

	public boolean isDumpSpaceAvailable() {
		return savedDumps.size() < MAX_DUMP_FILE_SPACE;
	}

	/**
	 * Pairs a ThreadInfo with its high-CPU and high-memory flags and renders them as one entry of
	 * the top_n data.
	 */
	private class ThreadDetails implements JSONStreamAware, MetricConstants {
		private boolean isHighCPU = false;
		private boolean isHighMemory = false;
		private ThreadInfo threadInfo;

		public ThreadDetails(ThreadInfo info, boolean highCPU, boolean highMemory) {
			this.isHighCPU = highCPU;
			this.isHighMemory = highMemory;
			this.threadInfo = info;
		}

		public long getThreadId() {
			return this.threadInfo.getThreadId();
		}

		public String getThreadName() {
			return this.threadInfo.getThreadName();
		}

		public String getThreadState() {
			return this.threadInfo.getThreadState().name();
		}

		public StackTraceElement[] getStackTrace() {
			return this.threadInfo.getStackTrace();
		}

		/**
		 * Total CPU time in milliseconds, or -1 when the lookup throws.
		 */
		public long getCPUTime() {
			try {
				return TimeUnit.NANOSECONDS
						.toMillis(ThreadMxBeanUtil.getThreadTotalCpuTimeInNanoSec(getThreadId()));
			} catch (Throwable th) {
				return -1L;
			}
		}

		/**
		 * Allocated bytes, or -1 when the lookup throws.
		 */
		public long getMemoryAllocated() {
			try {
				return ThreadMxBeanUtil.getThreadAllocatedBytes(getThreadId());
			} catch (Throwable th) {
				return -1;
			}
		}

		@Override
		public void writeJSONString(Writer out) throws IOException {
			JSONValue.writeJSONString(getDataInMap(), out);
		}

		/**
		 * CPU time and allocation are read when the map is built, while name, state and stack come
		 * from the ThreadInfo snapshot.
		 */
		public Map<String, Object> getDataInMap() {
			Map<String, Object> data = new HashMap<>();
			data.put("threadID", this.getThreadId());
			data.put("name", this.getThreadName());
			data.put("state", this.getThreadState());
			data.put("cputime", this.getCPUTime());
			data.put("memalloc", this.getMemoryAllocated());
			data.put("isHighCPU", this.isHighCPU);
			data.put("isHighMemory", this.isHighMemory);
			data.put("stacktrace", new StackTrace(getStackTrace(), false));
			return data;
		}
	}

}
