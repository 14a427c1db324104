// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.cache;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class CacheOptions {
    private long expireAfter;

    public long getExpireAfter() {
        return expireAfter;
    }

    public void setExpireAfter(long expireAfter) {
        this.expireAfter = expireAfter;
    }

    protected CacheOptions(CacheOptionsBuilder b) {
        this.expireAfter = b.expireAfter;
    }

    public static CacheOptionsBuilder builder() {
        return new CacheOptionsBuilder();
    }

    public static class CacheOptionsBuilder {
        private long expireAfter;

        public CacheOptionsBuilder expireAfter(long expireAfter) {
            this.expireAfter = expireAfter;
            return this;
        }

        public CacheOptions build() {
            return new CacheOptions(this);
        }
    }
}
