/*
 * Converts integer codes into ResponseCode constants and carries out the agent action each one
 * calls for: deleting, disabling or enabling the agent, or storing a new license key. The boolean
 * result of that action is returned; a null or unmapped code returns true and changes nothing.
 */
package com.calvodex.apminsight.agent;

import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.response.ResponseCode;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.HashMap;
import java.util.Map;

public final class ResponseCodeHandler {

  /**
   * Filled once by the static block from every ResponseCode constant, keyed by its integer code; a
   * repeated code would keep the last constant.
   */
  private static Map<Integer,  ResponseCode> responseCodeCache = new HashMap<>();

  static {
     for(ResponseCode rCode : ResponseCode.values()) {
       responseCodeCache.put(rCode.getResponseCode(), rCode);
     }
  }

  public static boolean processResponseCode (ContextInfo info, ResponseCode rCode) {

    if (rCode == null) {
      return Boolean.TRUE;
    }
    JavaAgent.logger.log(Level.DEBUG, rCode.getResponseCode() + ": " + rCode.getResponseMessage());
    JavaAgent agent = JavaAgent.getInstance();
    JavaAgentConfig agentConfig = agent.getAgentConfig();
    // The two license codes delete with 15 and the invalid or delete codes with 3; any code not
    // listed falls through to return true.
    switch(rCode) {
        case LICENSE_EXPIRED :
        case LICENSE_INSTANCES_EXCEEDED : return agent.deleteAgent(info,  15);
        case UNMANAGE_AGENT : return agent.disableAgent(info, AgentState.UNMANAGED);
        case MAINTENANCE_MODE : return agent.disableAgent(info, AgentState.MAINTENANCE);
        case MANAGE_AGENT : return agent.enableAgent(info);
        case INVALID_AGENT: 
        case DELETE_AGENT : return agent.deleteAgent(info,  3);
        case NEW_LICENSE_KEY : return agentConfig.updateNewLicenseKey(rCode.getResponseMessage());
    }
    return true;
  }
 
  public static boolean processResponseCode (ContextInfo info, Integer responseCodeAsInt) {
    // An unknown or null integer looks up null, which the overload above treats as true with no
    // action.
    return processResponseCode(info, responseCodeCache.get(responseCodeAsInt));
  }

  public static ResponseCode getResponseCode(Integer responseCodeAsInt){
    return  responseCodeCache.get(responseCodeAsInt);
  }

}
