// Stand-in for the maker's persistence library: code that loads a module's configuration rows into the database.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

public interface ConfigurationPopulator {
    void populate(DataObject data) throws ConfigurationPopulationException;

    void update(DataObject data) throws ConfigurationPopulationException;
}
