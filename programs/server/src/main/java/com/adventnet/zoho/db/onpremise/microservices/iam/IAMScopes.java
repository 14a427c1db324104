/*
 * Holds one OAuth scope definition: its name, its description, its operations and the descriptions
 * of those operations. It is built through a fluent Builder and read through Lombok-generated
 * getters.
 */
package com.adventnet.zoho.db.onpremise.microservices.iam;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;

@Getter
public class IAMScopes {
    String scopeName;
    String scopeDescription;
    ArrayList<String> operationList;
    HashMap<String, String> operationsDescription;

    private IAMScopes() {
    }

    public static Builder builder(){
        return new Builder();
    }

    public static class Builder{
        /**
         * Each builder owns one instance, and build returns that same object, so builder calls
         * made after build still change it.
         */
        private final IAMScopes iamScopes = new IAMScopes();
        public Builder() {
            iamScopes.operationList = new ArrayList<>();
            iamScopes.scopeDescription = "";
            iamScopes.operationsDescription = new HashMap<>();
        }
        public Builder setScopeName(String scopeName) {
            iamScopes.scopeName = scopeName;
            return this;
        }
        /**
         * Replaces the whole list and so drops operations added earlier; later addOperation calls
         * append to the list given here.
         */
        public Builder setOperationList(ArrayList<String> operationList) {
            iamScopes.operationList = operationList;
            return this;
        }
        public Builder addOperation(String operation,String description) {
            iamScopes.operationList.add(operation);
            iamScopes.operationsDescription.put(operation,description);
            return this;
        }
        /**
         * Adds no description entry, so operationsDescription can hold fewer keys than
         * operationList.
         */
        public Builder addOperation(String operation) {
            iamScopes.operationList.add(operation);
            return this;
        }
        public Builder scopeDescription(String desc) {
            iamScopes.scopeDescription = desc;
            return this;
        }
        public IAMScopes build(){ return iamScopes; }
    }
}
