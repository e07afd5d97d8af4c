/*
 * Loads the agent's debug-mode settings from debug_mode.conf and a key-transaction URL pattern
 * from key_transactions.conf. Both files are read from the agent's instance directory, or from the
 * install directory when no agent exists yet. A lazily created singleton holds the properties and
 * the duration. The compiled pattern is static and shared, so isSkip reflects whichever load ran
 * last.
 */
package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.regex.Pattern;

public class AgentDebugModeConfig implements JavaAgentConstants{

    private static AgentDebugModeConfig debugModeConfig=null;
    private Properties debugConfigProps;
    private int debugModeDuration;
    private static Pattern regex;

    private AgentDebugModeConfig() {
        initialize();
    }

    public static AgentDebugModeConfig getInstance(){ 
        if(debugModeConfig==null){
            debugModeConfig=new AgentDebugModeConfig();
        }
        return debugModeConfig;
    }

    private void initialize(){
        File confLocation = null;
        if(JavaAgent.getInstance() == null) {
            confLocation = JavaAgentUtil.getAgentInstallDirectory();
        }else {
            confLocation = JavaAgent.getInstance().getAgentConfig().getInstanceDir();
        }
        try{ 
            debugConfigProps = Utils.getContentAsProps(new File(confLocation, "debug_mode.conf"));
        }catch(Throwable th){
            JavaAgent.logger.log(Level.WARN, "Unable to read contents from debug_mode.conf file.", th);
            debugConfigProps = new Properties();
        }
        try{
            // A missing key makes getProperty return null, so parseInt throws and the catch
            // applies 7200 seconds. A value of 30 minutes becomes 1800 seconds.
            debugModeDuration = Integer.parseInt(debugConfigProps.getProperty("agent.debug.duration")); 
            // -1 means no time limit; other values are minutes
            if(debugModeDuration == -1) {
                debugModeDuration = Integer.MAX_VALUE;
            } else {
                debugModeDuration = debugModeDuration * 60;
            }
        }catch(Throwable th){
            debugModeDuration = 7200;
        }
        try{
            File props = new File(confLocation, "key_transactions.conf");
            // Any failure here leaves regex as it was after the previous load.
            initializeSequenceFilter(props);
        } catch(Throwable th){
            JavaAgent.logger.log(Level.WARN, "Unable to read contents from key_transactions.conf file.", th);
        }
        JavaAgent.logger.info("Debug mode configurations initialized.");
    }

    /**
     * A missing file returns early and leaves regex unchanged, so on the first load isSkip skips
     * nothing.
     */
    public static void initializeSequenceFilter(File props){
        if(!props.exists()){
            return;
        }
        try{
            BufferedReader br=new BufferedReader(new FileReader(props));
            StringBuilder sb=new StringBuilder("");
            int count=0;
            String line;
            while((line = br.readLine())!=null) {
                if(line.startsWith("#") || line.length() == 0) {
                    continue;
                }
                // Only non-comment, non-empty lines are counted. The eleventh such line stops
                // reading, so it and all later lines are ignored.
                if(++count>10){
                    JavaAgent.logger.warn("[KEY_TRANSACTION] Too many transactions provided. Only 10 transactions are allowed at maximum");
                    break;
                }
                // Each line gets a leading '|' and loses all whitespace, so the lines "a b" and
                // "c" build "|ab|c". Deleting the first bar leaves the alternation "ab|c".
                sb.append('|');
                sb.append(line.replaceAll("\\s+",""));
            }
            if(sb.length()>0){
                sb.deleteCharAt(0);
            }
            br.close();
            // With no usable lines the pattern is empty and matches only the empty string, so
            // isSkip returns true for every non-empty URL.
            regex=Pattern.compile(sb.toString());
            JavaAgent.logger.info("[KEY_TRANSACTION] Initialized with following value \""+regex.pattern()+"\"");
        }catch(Throwable th){
            JavaAgent.logger.warn("Error Occurred during SequenceFilterByName initialization. "+th);
            regex=Pattern.compile("");
        }
    } 

    public static boolean isSkip(String url){
        if(regex==null){ return false; }
        // The whole URL must match the pattern, and the pattern is recompiled on each call. A true
        // result means the URL matched no listed transaction.
        return !Pattern.matches(regex.pattern(), url);
    }

    public void reinitialize(){
        JavaAgent.logger.log(Level.INFO,"Reinitializing Configuration changes for agent DEBUG mode");
        initialize();
    }
    
    public Properties getConfig() { 
        return debugConfigProps;
    }

    /**
     * The value is in seconds.
     */
    public int getDebugModeDuration() {
        return debugModeDuration;
    }
}
