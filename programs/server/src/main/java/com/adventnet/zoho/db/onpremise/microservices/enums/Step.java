/*
 * Numbers the four setup steps with codes 1 to 4 and maps a code back to its step.
 */
package com.adventnet.zoho.db.onpremise.microservices.enums;

public enum Step {
    PREPARE_INSTALL("1"),
    CONFIGURE_FQDN("2"),
    CONNECT_DEPLOY_AGENT("3"),
    DEPLOY_SERVICE("4");

    private final String type;

    Step(String type) {
        this.type = type;
    }

    public String getStep() {
        return type;
    }

    /**
     * Matching is exact; null, empty or any other code, such as 5, falls back to PREPARE_INSTALL.
     */
    public static Step fromType(String type) {
        if (type == null || type.isEmpty()) {
            return PREPARE_INSTALL;
        }

        for (Step step : Step.values()) {
            if(step.type.equals(type)){
                return step;
            }
        }

       return  PREPARE_INSTALL;
    }
}
