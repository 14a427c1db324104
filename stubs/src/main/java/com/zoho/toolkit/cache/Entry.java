// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.cache;

/** A key and its value in a cache. */
public record Entry<K, V>(K key, V value) {
}
