// Stand-in for the maker's bean framework: a bean that is handed its configuration rows when it is set up.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataObject;

public interface Initializable
{
	void initialize(DataObject beanDO) throws Exception;
}
