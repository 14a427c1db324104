/*
 * Holds agent task responses in a static two-level map, from agent ID to a map of task key to
 * serialized response, shared by every instance. put stores a response's string form under its
 * task ID. getAgentTaskResponse takes the text before the first underscore of the unique ID as the
 * agent ID, removes the entry and deserializes it, so each stored response is handed out at most
 * once.
 */
package com.zoho.reports.agent.response.handler.cache;

import com.zoho.agent.framework.task.AbstractAgentTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to store and retrieve agent task response for ZROP.
 * put(): For storing agent task response according agentId and Task Id.
 * getAgentTaskResponse(): For retrieving and removing agent task response according agentId and Task Id.
 */
public class ZROPAgentTaskResponseCache implements AgentTaskResponseCache {

    private static final Logger LOGGER = Logger.getLogger(ZROPAgentTaskResponseCache.class.getName());
    /**
     * This map is static, so all instances share one store. Both levels are ConcurrentHashMaps for
     * concurrent put and take.
     */
    private static Map<String, Map<String, String>> idVsResultMap = new ConcurrentHashMap<>();

    @Override
    public void put(AgentTaskResponse agenttaskResponse) {
        try {
            // computeIfAbsent creates the inner map atomically the first time an agent ID is seen.
            Map<String, String> taskIdVsResultMap = idVsResultMap.computeIfAbsent(agenttaskResponse.getAgentId(),
                    k -> new ConcurrentHashMap<String, String>());
            // A second response with the same task ID overwrites the first.
            taskIdVsResultMap.put(agenttaskResponse.getTaskId(), agenttaskResponse.toString());
            idVsResultMap.put(agenttaskResponse.getAgentId(), taskIdVsResultMap);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error processing", e);
        }
    }

    @Override
    public AgentTaskResponse checkAgentTaskResponse(String uniqueId) throws Exception {
        return null;
    }

    @Override
    public AgentTaskResponse getAgentTaskResponse(String uniqueId) throws Exception {
        AgentTaskResponse agenttaskResponse = null;
        // For "42_7", ids[0] is "42", but the inner key removed is the whole "42_7". A lookup
        // therefore matches only when getTaskId returned the full unique ID.
        String ids[] = uniqueId.split("_");
        if(idVsResultMap.containsKey(ids[0])) {
            String jsonString = idVsResultMap.get(ids[0]).remove(uniqueId);
            // A null here means the response has not arrived yet or was already taken by an
            // earlier call.
            if(jsonString != null) {
                agenttaskResponse = AbstractAgentTaskResponse.deserializeTaskResponse(jsonString);
            }
            else {
                LOGGER.log(Level.INFO, "Still not received the response from the agent for the taskId:: {0} ", (Object) uniqueId);
            }
        }
        return agenttaskResponse;
    }
}
