// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.server.event;

import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class ServerEventMessage {
    private ServerEntity oldEntity;
    private ServerEntity newEntity;

    public ServerEntity getOldServerEntity() {
        return oldEntity;
    }

    public void setOldEntity(ServerEntity oldEntity) {
        this.oldEntity = oldEntity;
    }

    public ServerEntity getServerEntity() {
        return newEntity;
    }

    public void setNewEntity(ServerEntity newEntity) {
        this.newEntity = newEntity;
    }

    /** Whether the update changed the server's IP address. */
    public boolean isIPUpdated() {
        return oldEntity != null && newEntity != null && !Objects.equals(oldEntity.getIp(), newEntity.getIp());
    }

    protected ServerEventMessage(ServerEventMessageBuilder b) {
        this.oldEntity = b.oldEntity;
        this.newEntity = b.newEntity;
    }

    public static ServerEventMessageBuilder builder() {
        return new ServerEventMessageBuilder();
    }

    public static class ServerEventMessageBuilder {
        private ServerEntity oldEntity;
        private ServerEntity newEntity;

        public ServerEventMessageBuilder oldEntity(ServerEntity oldEntity) {
            this.oldEntity = oldEntity;
            return this;
        }

        public ServerEventMessageBuilder newEntity(ServerEntity newEntity) {
            this.newEntity = newEntity;
            return this;
        }

        public ServerEventMessage build() {
            return new ServerEventMessage(this);
        }
    }
}
