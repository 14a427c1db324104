// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.functions;

@FunctionalInterface
public interface ThrowableFunction<T, R> {
    R apply(T t) throws Exception;
}
