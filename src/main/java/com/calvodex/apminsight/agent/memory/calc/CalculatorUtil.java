/*
 * Helpers for the memory calculator. They cover a regex of excluded package prefixes built once
 * when the class loads, lists of JDK packages and classes, a size lookup for collections and maps,
 * and a formatter that adds thousands separators. getCollectionSize and getMapSize both go through
 * calculateShallowSize. That method reads and fills the shared set of class names whose size() has
 * failed, and unSupportedSizeMethodClasses(String) lets callers check that set first.
 */
package com.calvodex.apminsight.agent.memory.calc;

import com.calvodex.apminsight.agent.JavaAgent;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class CalculatorUtil {

    public static final int STRING_SIZE = 64;
    public static final int NUMBER_SIZE = 24;
    public static final int BOOLEAN_SIZE = 24;
    public static final int MAP_ENTRY_SIZE = 48;
    public static final int ATOMIC_REFERENCE_SIZE = 24;

    public static final String COLLECTION = "collection";
    public static final String MAP = "map";
    public static final String OTHERS = "others";
    public static Boolean isDebugEnabled=false;

    public static final String UTIL_PACKAGE = "java.util";
    public static final String UTIL_CONCURRENT_PACKAGE = "java.util.concurrent";
    public static final String UTIL_ATOMIC_PACKAGE = "java.util.concurrent.atomic";
    public static final String UTIL_LOCKS_PACKAGE = "java.util.concurrent.locks";

    protected static final String[] CLASS_NAME_PATTERN_IN = new String[]{
            Object.class.getName(),
    };

    /**
     * Prefixes are matched as raw text after any array markers, so entries with no trailing dot,
     * such as "fiorano", also match longer names that begin with those letters.
     */
    protected static String[] EXCLUDED_PACKAGE_ARR = new String[]
    {
            "sun.", "com.sun.", "java.", "javax.", "com.bea.", "org.jboss.",
            "weblogic.", "com.ibm.", "com.oracle.", "com.mysql.", "com.tibco",
            "activemq.", "ibm.mq.", "fiorano", "oracle.","com.opensymphony","progress.",
            "com.evermind", "kodo.", "com.microsoft", "com.pointbase.", "jrockit.", "org."
    };

    protected static final String[] PACKAGE_NAME_PATTERNS_IN = new String[]{
            UTIL_PACKAGE,
            UTIL_CONCURRENT_PACKAGE,
            UTIL_ATOMIC_PACKAGE,
            UTIL_LOCKS_PACKAGE
    };

    protected static final String[] PACKAGE_NAME_STARTS = new String[]{

            "com.calvodex.org.apache.commons.collections.",
    };

    protected static final Class[] CLASS_NAMES_IN = new Class[]{
            //JDK classes
            String.class,
            Number.class,
            Boolean.class,
            java.util.concurrent.ConcurrentHashMap.class,
            Map.class,
            java.util.Collection.class,
            java.util.concurrent.atomic.AtomicBoolean.class,
            StringBuilder.class,
            StringBuffer.class,
            java.util.concurrent.atomic.AtomicReference.class,
            java.lang.ref.WeakReference.class,
            java.lang.ref.SoftReference.class,
            java.lang.ref.PhantomReference.class,
            StackTraceElement.class,
            Throwable.class,
    };

    /**
     * This set only grows: a class name is added the first time size() on one of its instances
     * throws, and it is never removed.
     */
    private static Set<String> unSupportedSizeMethodClasses = new HashSet<>();

    protected static Pattern EXCLUDED_PACKAGE_PATTERN;

    /**
     * The prefix array passes through a set, which drops duplicates, and is compiled once, so
     * EXCLUDED_PACKAGE_PATTERN is ready before any static method runs.
     */
    static
    {
        Set<String> inputSet = new HashSet<String>(Arrays.asList(EXCLUDED_PACKAGE_ARR));

        EXCLUDED_PACKAGE_PATTERN = compilePattern(inputSet);
    }


    /**
     * Compile the given series of package prefixes.
     */
    public static Pattern compilePattern(Set<String> packagePrefixes)
    {
        StringBuilder regularExp = new StringBuilder();
        for (String s : packagePrefixes)
        {
            regularExp.append("|");
            // Each prefix becomes one alternative. Optional leading '[' marks and an optional 'L'
            // let array descriptors match, Pattern.quote keeps dots literal, and (.)* takes the
            // rest. For the prefix "java.", matches() accepts both "java.util.List" and
            // "[[Ljava.lang.String;".
            regularExp.append("((\\[)*L?" + Pattern.quote(s) + "(.)*)");
        }
        return Pattern.compile(regularExp.toString());
    }

    public static boolean unSupportedSizeMethodClasses(String candidateClassName)
    {
        return unSupportedSizeMethodClasses.contains(candidateClassName);
    }


    public static int getCollectionSize(Collection collection)
    {
        return calculateShallowSize(COLLECTION, collection);
    }

    public static int getMapSize(Map map)
    {
        return calculateShallowSize(MAP, map);
    }

    private static int calculateShallowSize(String objectType,  Object obj) {
        // -1 is returned for a class already known to fail, for an unknown objectType, and when
        // size() throws. obj must be non-null because getClass is called first.
        int size = -1; // to know that exception has occured.
        if(unSupportedSizeMethodClasses.contains(obj.getClass().getName()))
        {
            return size;
        }
        else
        {
            try{
                if(COLLECTION.equals(objectType))
                {
                    size = ((Collection) obj).size();
                }
                else if (MAP.equals(objectType))
                {
                    size = ((Map) obj).size();
                }
                else
                {
                    JavaAgent.logger.warn("Un identified object type while calculating calculateShallowSize  [" + obj.getClass().getName() + "] : ");
                }
            }
            catch(Exception  e)
            {
                // Recording the class makes later calls for any instance of it return -1 at once,
                // instead of calling size() and logging again.
                unSupportedSizeMethodClasses.add(obj.getClass().getName());
                JavaAgent.logger.fatal("Exception occured in calculateShallowSize for object [" + obj.getClass().getName() + "] : ", e);
            }
        }
        return size;
    }

    public static String formatInput(long tobeFormatted)
    {
        // Values under 1000, including every negative value, are returned with no separators.
        if(tobeFormatted < 1000)
        {
            return Long.toString(tobeFormatted);
        }
        // Reversing lets a comma go before every third digit counted from the right. For example,
        // 1234567 reverses to "7654321", commas go before indexes 3 and 6 to give "765,432,1", and
        // reversing back yields "1,234,567".
        StringBuilder strBuilder = new StringBuilder(Long.toString(tobeFormatted)).reverse();
        StringBuilder strResult = new StringBuilder(strBuilder.length() + 3);
        char[] charArr = strBuilder.toString().toCharArray();

        for(int i=0;i<charArr.length;i++)
        {
            char singleChar = charArr[i];
            boolean isSeparated=(i!=0  && (i%3)==0) ? true:false;
            if(isSeparated)
            {
                strResult.append(',');
            }
            strResult.append(singleChar);
        }
        return strResult.reverse().toString();
    }
}
