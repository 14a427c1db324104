// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.license;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class PCNodeGracePeriodTracker {
    private Long id;
    private Long gracePeriodStartDate;
    private Long gracePeriodExpiryDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getGracePeriodStartDate() {
        return gracePeriodStartDate;
    }

    public void setGracePeriodStartDate(Long gracePeriodStartDate) {
        this.gracePeriodStartDate = gracePeriodStartDate;
    }

    public Long getGracePeriodExpiryDate() {
        return gracePeriodExpiryDate;
    }

    public void setGracePeriodExpiryDate(Long gracePeriodExpiryDate) {
        this.gracePeriodExpiryDate = gracePeriodExpiryDate;
    }

    protected PCNodeGracePeriodTracker(PCNodeGracePeriodTrackerBuilder b) {
        this.id = b.id;
        this.gracePeriodStartDate = b.gracePeriodStartDate;
        this.gracePeriodExpiryDate = b.gracePeriodExpiryDate;
    }

    public static PCNodeGracePeriodTrackerBuilder builder() {
        return new PCNodeGracePeriodTrackerBuilder();
    }

    public static class PCNodeGracePeriodTrackerBuilder {
        private Long id;
        private Long gracePeriodStartDate;
        private Long gracePeriodExpiryDate;

        public PCNodeGracePeriodTrackerBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public PCNodeGracePeriodTrackerBuilder gracePeriodStartDate(Long gracePeriodStartDate) {
            this.gracePeriodStartDate = gracePeriodStartDate;
            return this;
        }

        public PCNodeGracePeriodTrackerBuilder gracePeriodExpiryDate(Long gracePeriodExpiryDate) {
            this.gracePeriodExpiryDate = gracePeriodExpiryDate;
            return this;
        }

        public PCNodeGracePeriodTracker build() {
            return new PCNodeGracePeriodTracker(this);
        }
    }
}
