package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HttpParamsObfuscator {
    
    private static final String MASK_VALUE = "**";
    private static final List<String> MASK_VALUE_LIST = Arrays.asList(MASK_VALUE);
    private static final String PARAMETERS_SPLITTER = "&";
    private static final String PARAM_NAME_VALUE_SPLITTER = "=";
    /**
     * Replaced as a whole by intialize and never changed in place, so readers see either the old
     * set or the new one.
     */
    private static Set<String> paramNames = Collections.emptySet();
    
    public static void intialize(String parameterNames) {
        // A null argument keeps the previous set and only logs it.
        if(parameterNames != null) {       
            // With whitespace removed, "pwd, token" gives the names "pwd" and "token".
            parameterNames = parameterNames.replaceAll("\\s", "");//removing white spaces
            String[] parameters = parameterNames.split(",");
            paramNames = new HashSet<String>(Arrays.asList(parameters));
        }
        JavaAgent.logger.info("HttpParamsObfuscator has been initialized with values: "+paramNames);
    }
    
    public static void reInitialize(String params) {
        intialize(params);
    }
    
    /*
     * Masks the values of a parameter whose name is configured for obfuscation
     */
    public static List<String> obfuscate(String paramName, List<String> paramValues){
        // The whole list becomes the single value "**", so the number of masked values is not
        // kept.
        return (paramNames.contains(paramName)) ? MASK_VALUE_LIST : paramValues;
    }
    
    /*
     * Masks the values of configured parameters inside a raw query string
     */
    public static String obfuscate(String params){
    	
    	if(StringUtils.isEmptyString(params) || paramNames.isEmpty()) {
    		return params;
    	}
    	
        // With "pwd" configured, "a=1&pwd=x&flag" splits into three parts and is rebuilt as
        // "a=1&pwd=**&flag".
        String[] parameters = params.split(PARAMETERS_SPLITTER);
        StringBuffer sb = new StringBuffer();
        int index;
        String pName;
        
        for(String p : parameters){

            // Every part gets a leading separator, so only the first one needs removing once the
            // loop ends.
            sb.append(PARAMETERS_SPLITTER);
            
            index = p.indexOf(PARAM_NAME_VALUE_SPLITTER,0);
            // A part without "=" has no name to match and is copied unchanged.
            if(index == -1){
                sb.append(p);
            }else{
                // The name is trimmed before matching, so " pwd =x" is masked and written back as
                // "pwd=**".
                pName = p.substring(0,index).trim();
                if(paramNames.contains(pName)){
                    sb.append(pName);
                    sb.append(PARAM_NAME_VALUE_SPLITTER);
                    sb.append(MASK_VALUE);
                }else{
                    sb.append(p);
                }
            }
        }
        
        sb.deleteCharAt(0);// deleting first & , Just to avoid sb.length() < 1 condition check

        return sb.toString();
    }
}
