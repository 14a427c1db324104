// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.communication.grpc.io;

import com.google.protobuf.Any;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A request between nodes: the service it is for and its body of named values (packed as protobuf Any). */
public final class AgentRequest {

    private static final AgentRequest DEFAULT_INSTANCE = new AgentRequest(new Builder());

    private final String serviceName;
    private final Map<String, Any> body;

    private AgentRequest(Builder builder) {
        this.serviceName = builder.serviceName;
        this.body = Collections.unmodifiableMap(new LinkedHashMap<>(builder.body));
    }

    public static AgentRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getServiceName() {
        return serviceName;
    }

    public Map<String, Any> getReqBodyMap() {
        return body;
    }

    public Any getReqBodyOrDefault(String key, Any defaultValue) {
        return body.getOrDefault(key, defaultValue);
    }

    public Any getReqBodyOrThrow(String key) {
        Any value = body.get(key);
        if (value == null) {
            throw new IllegalArgumentException("No " + key + " in the request");
        }
        return value;
    }

    public static final class Builder {
        private String serviceName = "";
        private final Map<String, Any> body = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder setServiceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder putReqBody(String key, Any value) {
            body.put(key, value);
            return this;
        }

        public AgentRequest build() {
            return new AgentRequest(this);
        }
    }
}
