package com.adventnet.zoho.db.onpremise.microservices.enums;

/**
 * Represents the phases of the deployment process for a microservice.
 */
public enum DeploymentStage {
    NOT_STARTED("NOT_STARTED"),
    PING_GRPC_AGENT("PING_GRPC_AGENT"),
    PUSH_BINARY("PUSH_BINARY"),
    START_INSTALLATION("START_INSTALLATION"),
    REGISTER("REGISTER"),
    START("START"),
    COMPLETED("COMPLETED"),
    FAILED("FAILED");

    private final String stageName;

    DeploymentStage(String stageName) {
        this.stageName = stageName;
    }

    @Override
    public String toString() {
        // Each stage string equals the constant's name, so this matches name().
        return stageName;
    }

    /**
     * Get DeploymentStage from string representation
     * @param stageName the string representation
     * @return DeploymentStage enum value or null if not found
     */
    public static DeploymentStage fromString(String stageName) {
        // Matching ignores case, and a null stageName also returns null.
        for (DeploymentStage stage : values()) {
            if (stage.stageName.equalsIgnoreCase(stageName)) {
                return stage;
            }
        }
        return null;
    }
}
