package com.calvodex.apminsight.agent.memoryleaks.monitor;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.memory.calc.CalculatorUtil;
import com.calvodex.apminsight.agent.memory.calc.MemoryCalculator;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * This class monitors objects and stores their details in maps keyed by a uuid.
 * It maintains a map called objectDetailsToSize, which maps each tracked object to its UUID.
 * The uuid is calculated based on the object's hashcode plus a random part.
 */
public class ObjectMonitor
{
	/* number of rejected track attempts since the last limit log. */
	private volatile int totalObjectCounter = 0;

	/* calculates memory sizes of objects. */
	private final MemoryCalculator calculator;

	/* default 25 objects to be tracked. */
	private int maxObjects = 25;
	
	/*minimum and maximum of the random part of the uuid. */
	private static int randomMin = 10000, randomMax = 100000;
	
	/* Maps tracked objects to their uuid, we will weakly reference the object */
	private final Map<Object, Long> objectDetailsToSize = new WeakHashMap<Object, Long>();
	
	/* Maps uuid to the object details */
	private final Map<Long, ObjectDetails> trackedIdToObjectType = new ConcurrentHashMap<Long, ObjectDetails>(512);
	
	/* Maintain the leak objects. */
	private final Map<Long, Boolean> leakObject = new LinkedHashMap<>(64);

	/* Leak analysis related details */
	private final Map<Long, RegressionModel> regressionMap = new ConcurrentHashMap<Long, RegressionModel>(512);
	
	private volatile boolean isEnabled = true;

	private static ObjectMonitor objectMonitor = new ObjectMonitor(JavaAgent.getInstance().getInstrumentation());

	public ObjectMonitor(Instrumentation instrumentation)
	{
		calculator = new MemoryCalculator(instrumentation);
		JavaAgent.logger.info(" Object monitor started with Instrumentation object : " + instrumentation);
	}

	public static ObjectMonitor getInstance()
	{
		return objectMonitor;
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
	}

	/**
	 * Turns off the enabled flag first, then drops all tracked state. Call enableObjectMonitor to
	 * turn the flag back on.
	 */
	public void clearObjectMonitorData()
	{
		this.isEnabled = false;
		trackedIdToObjectType.clear();
		synchronized (objectDetailsToSize)
		{
			objectDetailsToSize.clear();
		}
		synchronized (leakObject)
		{
			leakObject.clear();
		}
		regressionMap.clear();
	}

	public void enableObjectMonitor()
	{
		this.isEnabled = true;
	}
	
	/*
	* Initiate object monitoring.
	*/
	public boolean monitorObjectSize(ObjectDetails objectDetails)
	{
		synchronized (objectDetailsToSize)
		{
			if(isObjectLimitExceeded())
			{
				return false;
			}
			return trackObject(objectDetails);
		}
	}

	public boolean isObjectLimitExceeded()
	{
		/* If size is greater than max Objects, don't track more. */
		if (objectDetailsToSize.size() >= maxObjects)
		{
			if(CalculatorUtil.isDebugEnabled)
				JavaAgent.logger.info("The limit of Object  "+objectDetailsToSize.size()+" exceeded the max limit "+maxObjects);
			
			// Logs once every 100 rejected attempts, then starts counting again.
			totalObjectCounter++;
			if(totalObjectCounter % 100 == 0)
			{
				JavaAgent.logger.info("The limit of Object  "+objectDetailsToSize.size()+" exceeded, no new objects will be tracked "+totalObjectCounter);
				totalObjectCounter = 0;
			}
			
			return true;
		}
		return false;
	}
	
	/*getting uniqueness using random integer*/
	private int getRandomInt(int min, int max) 
	{
	        // nextInt excludes its bound, so the +1 makes max inclusive: [10000, 100000].
	        return ThreadLocalRandom.current().nextInt((max - min) + 1) + min;
	}

	/*generate an object uuid,
	 * The unique code is generated as follows
	 * uniqueness = hashCodeValue * maxRandomNumber * 1000 + random number between min and maximum, signed like the hashcode*/
	private long getUUID(final int hashCodeValue)
	{
		int signum = (hashCodeValue == 0) ? 1 : Integer.signum(hashCodeValue);
		// The long cast must come before the multiply, or the int product overflows. With the
		// largest hashcode the result is about 2.1e17, which fits in a long.
		return   (long)hashCodeValue*randomMax*1000 +  getRandomInt(randomMin,randomMax) *signum;
	}

	private boolean trackObject(ObjectDetails objectDetails)
	{
		try
		{
			if (objectDetails.getObject() == null)
			{
				return false;
			}
			
			// Compares by identity, so distinct objects that are equal are still tracked
			// separately.
			if(containsKey(objectDetailsToSize, objectDetails.getObject()))
			{
				return false;
			}
			
			long objectUUID= getUUID(objectDetails.getHashId());
			
			// The object is added to the capped map before the details are stored by id, so it
			// counts toward the limit.
			objectDetailsToSize.put(objectDetails.getObject(),objectUUID);
			objectDetails.setObjectUUID(objectUUID);
			trackedIdToObjectType.put(objectUUID, objectDetails);
			
			/*if it is histogram, need to set the uuid to maintain the uuid value in histogram.*/
			if (objectDetails.getHistogram() != null)
			{
				objectDetails.getHistogram().setObjectUUID(objectUUID);
			}

			// Seeds the model with the size at tracking time as its first point.
			final RegressionModel model = new RegressionModel(objectDetails.getName(),20);
			model.addData(System.currentTimeMillis(), objectDetails.getSize());
			regressionMap.put(objectUUID, model);
			return true;
		}
		catch(Exception e)
		{
			JavaAgent.logger.fatal("Exception in trackObject",e);
			return false;
		}
	}
	
	private boolean containsKey(Map<Object, Long> currentObject,Object newObject)
	{
		for(Object obj : currentObject.keySet())
		{
			if(obj == newObject)
			{
				return true;
			}
		}
		return false;
	}
	
	public ObjectDetails  getObjectDetailsForId(long hashId)
	{
		return trackedIdToObjectType.get(hashId);
	}

	public boolean isObjectIdExists(long uuid)
	{
		// Needs both a stored entry and a non-null object inside it.
		return trackedIdToObjectType.get(uuid)!=null && trackedIdToObjectType.get(uuid).getObject()!=null;
	}
	
	public boolean isObjectAlreadyTracked(Object obj)
	{
		synchronized (objectDetailsToSize)
		{
			Set<Object> keys = objectDetailsToSize.keySet();
			return keys.contains(obj);
		}
	}

	public Map<Object, Long> getobjectDetailsToSize()
	{
		return(objectDetailsToSize);
	}
	
	public Map<Long, ObjectDetails> getTrackedIdToObjectType()
	{
		return(trackedIdToObjectType);
	}
	
	/**
	 * Only the id-to-details map is touched. Regression and leak entries for these ids stay.
	 */
	public void removeObjectUUIDFromTrackedIds(ArrayList<Long> removedIds)
	{
		for (Long id : removedIds)
		{
			if (trackedIdToObjectType.containsKey(id))
			{
				trackedIdToObjectType.remove(id);
			}
		}
	}
	
	/**
	 * Matches with equals, not identity; obj must not be null. Returns -1 when absent. A real id
	 * is at least 10000 in magnitude, so -1 never collides.
	 */
	public long getUniqueIdFromObject(Object obj)
	{
		synchronized (objectDetailsToSize) {
			for(Map.Entry<Object, Long> entry : objectDetailsToSize.entrySet())
			{
				if(obj.equals(entry.getKey()))
				{
					return entry.getValue();
				}
			}
			return -1;
		}
	}
	
	public MemoryCalculator getMemoryCalculator()
	{
		return calculator;
	}
	
	/*registers the object for leak monitoring*/
	public boolean monitorLeakObject(long uniqueId)
	{
		/*if already exists no point in adding it.*/
		synchronized (leakObject)
		{
			if(!leakObject.containsKey(uniqueId))
			{
				leakObject.put(uniqueId, Boolean.FALSE);
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	/*removes the object from leak monitoring*/
	public boolean removeLeakObject(long objectUUID)
	{
		synchronized (leakObject)
		{
			if(leakObject.containsKey(objectUUID))
			{
				leakObject.remove(objectUUID);
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	/*return all objects registered for leak monitoring*/
	public Map<Long, Boolean> getLeakObject()
	{
		return leakObject;
	}
	
	public Map<Long, RegressionModel> getRegressionMap()
	{
		return regressionMap;
	}
	
	public RegressionModel getRegressionModelForId(Long objectUUID)
	{
		return regressionMap.get(objectUUID);
	}
}
