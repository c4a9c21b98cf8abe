// Stand-in for the host server's query API: the comparator constants of a Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
}
