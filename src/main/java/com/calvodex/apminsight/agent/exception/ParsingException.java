package com.calvodex.apminsight.agent.exception;

/**
 * Raised while a collector reply is applied, when the reply tells the agent not to go on.
 */
public class ParsingException extends FatalException {

    public ParsingException(String message) {
        super(message);
    }
}
