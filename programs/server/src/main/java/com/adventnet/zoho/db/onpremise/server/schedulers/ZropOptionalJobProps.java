/*
 * Optional job properties for on-premise jobs; setOptionalJobProps ignores its argument, leaving
 * only the inherited AbstractOptJobProps behaviour.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.framework.server.scheduler.AbstractOptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;

public class ZropOptionalJobProps extends AbstractOptJobProps implements OptJobProps {
    
    public void setOptionalJobProps(final Object j){
    }
    
}
