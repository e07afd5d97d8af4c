package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registry for tracking ErrorRecordBag references by traceId using WeakReferences.
 */
public final class ErrorRecordRegistry {

	private static final ErrorRecordRegistry INSTANCE = new ErrorRecordRegistry();

	private static final int FALLBACK_SCAN_LIMIT = 128;
	private static final long FALLBACK_CLEANUP_INTERVAL_MS = 30_000L;

	/**
	 * Values are weak so this map never keeps a bag alive; cleared references are dropped on
	 * lookup or by the fallback scan.
	 */
	private final ConcurrentHashMap<String, WeakReference<SequenceBag<ErrorRecord>>> registry = new ConcurrentHashMap<>();
	private final AtomicLong lastFallbackCleanupTime = new AtomicLong(0L);
	private final AtomicBoolean fallbackCleanupInProgress = new AtomicBoolean(false);

	public static ErrorRecordRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores a weak reference to the given ErrorRecordBag under the given traceId
	 * @param traceId the traceId associated with the sequence
	 * @param errorRecordBag the ErrorRecordBag of the sequence
	 * @throws Exception
	 */
	public void onRootTrackerIdentified(String traceId, SequenceBag<ErrorRecord> errorRecordBag) throws Exception{
		if(errorRecordBag == null){
			JavaAgent.logger.trace("[ErrorRecordRegistry] ErrorRecordBag found in SequenceSpace for traceId: {} is null. Not registering.", traceId);
			return;
		}
		// A second registration for the same traceId replaces the earlier reference.
		registry.put(traceId, new WeakReference<>(errorRecordBag));
		tryFallbackCleanup();
	}

	/**
	 * Retrieves the ErrorRecordBag associated with the given traceId.
	 * @param traceId the traceId to look up
	 * @return the ErrorRecordBag if found and still strongly reachable, null otherwise
	 */
	public SequenceBag<ErrorRecord> getErrorRecordBag(String traceId) throws Exception{
		WeakReference<SequenceBag<ErrorRecord>> weakRef = registry.get(traceId);
		if(weakRef == null){
			JavaAgent.logger.trace("[ErrorRecordRegistry] No reference found for traceId: {}", traceId);
			return null;
		}
		SequenceBag<ErrorRecord> errorRecordBag = weakRef.get();
		// The bag has been collected, so the stale entry is removed here instead of waiting for a
		// scan.
		if(errorRecordBag == null){
			registry.remove(traceId, weakRef);
			JavaAgent.logger.trace("[ErrorRecordRegistry] ErrorRecordBag currently not found for traceId: {}", traceId);
		}
		return errorRecordBag;
	}

	/**
	 * Removes the entry for the given traceId.
	 * Should be called when the ErrorRecordBag is no longer needed.
	 *
	 * @param traceId the traceId to remove
	 */
	public void remove(String traceId) {
		if (traceId != null) {
			registry.remove(traceId);
		}
	}

	private void tryFallbackCleanup() {
		// No scan while the registry holds at most a quarter of the tracker store size; e.g. with
		// a store size of 1000, scans start above 250 entries.
		if (registry.size() <= JavaAgent.getInstance().getAgentConfig().getTrackerStoreSize() / 4) {
			return;
		}

		long now = System.currentTimeMillis();
		long lastRun = lastFallbackCleanupTime.get();
		// At most one scan per 30 seconds.
		if (now - lastRun < FALLBACK_CLEANUP_INTERVAL_MS) {
			return;
		}

		// Only the thread whose compare-and-set wins claims this interval; the other racing
		// threads return.
		if (!lastFallbackCleanupTime.compareAndSet(lastRun, now)) {
			return;
		}

		// Guards against overlapping with a scan that is still running.
		if (!fallbackCleanupInProgress.compareAndSet(false, true)) {
			return;
		}

		try {
			performCleanupScan();
		} finally {
			fallbackCleanupInProgress.set(false);
		}
	}

	private void performCleanupScan() {
		int scanned = 0;
		int removed = 0;

		Iterator<Map.Entry<String, WeakReference<SequenceBag<ErrorRecord>>>> iterator = registry.entrySet().iterator();
		// Scans at most 128 entries per run to bound the cost on the registering thread; further
		// dead entries wait for a later run or lookup.
		while (iterator.hasNext() && scanned < FALLBACK_SCAN_LIMIT) {
			Map.Entry<String, WeakReference<SequenceBag<ErrorRecord>>> entry = iterator.next();
			scanned++;
			WeakReference<SequenceBag<ErrorRecord>> ref = entry.getValue();
			if (ref == null || ref.get() == null) {
				// The two-argument remove deletes only if the key still maps to this reference, so
				// a fresh registration made during the scan is kept.
				if (registry.remove(entry.getKey(), ref)) {
					removed++;
				}
			}
		}

		if (removed > 0) {
			JavaAgent.logger.trace("[ErrorRecordRegistry] Fallback cleanup removed {} dead references (scanned {}, size {}).",
					removed, scanned, registry.size());
		}
	}
}
