/*
 * Lists the lifecycle states of a microservice, each carrying its own name as a string code, and
 * maps stored codes back to states.
 */
package com.adventnet.zoho.db.onpremise.microservices.enums;

public enum State {
    NOT_STARTED("NOT_STARTED"),
    LICENSE_ACCEPTED("LICENSE_ACCEPTED"),
    DOWNLOADING("DOWNLOADING"),
    DOWNLOADED("DOWNLOADED"),
    DOWNLOAD_FAILED("DOWNLOAD_FAILED"),
    GRPC_CONFIG_SAVED("GRPC_CONFIG_SAVED"),
    INSTALLED("INSTALLED"),
    RUNNING("RUNNING"),
    STOPPED("STOPPED"),
    FAILED("FAILED");

    private final String code;

    State(String code) {
        this.code = code;
    }

    public String getState() {
        return code;
    }

    /**
     * Matches case-insensitively; null, empty and unrecognized codes all yield NOT_STARTED, so an
     * unknown value cannot be told apart from a fresh service.
     */
    public static State fromCode(String code) {
        if (code == null || code.isEmpty()) {
            return NOT_STARTED;
        }
        for (State state : State.values()) {
            if (state.code.equalsIgnoreCase(code)) {
                return state;
            }
        }
        return NOT_STARTED;
    }

}
