// Stand-in for the maker's persistence library: a failed load of configuration rows.
package com.adventnet.persistence.xml;

public class ConfigurationPopulationException extends Exception {
    public ConfigurationPopulationException(String message) {
        super(message);
    }

    public ConfigurationPopulationException(Throwable cause) {
        super(cause);
    }
}
