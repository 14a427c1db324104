package com.adventnet.zoho.db.metadata;

public interface ContainerConfig {
}
