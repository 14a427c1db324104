package com.adventnet.zoho.db.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** Walks the elements of a dashboard for an export, in the order of its layout rows. */
public class ZDBDashboardIterator {
    protected final List<ZDBDLayoutElement> elements = new ArrayList<ZDBDLayoutElement>();

    private int next = 0;

    public boolean hasNext() {
        return next < elements.size();
    }

    public ZDBDLayoutElement next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return elements.get(next++);
    }
}
