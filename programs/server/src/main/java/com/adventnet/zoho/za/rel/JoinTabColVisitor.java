package com.adventnet.zoho.za.rel;

import java.util.List;

/** Visits the columns named in a view's join information, for example to map their ids to copies. */
public interface JoinTabColVisitor
{
    void processColInfo(List<JoinTabColInfo> colList) throws Exception;
}
