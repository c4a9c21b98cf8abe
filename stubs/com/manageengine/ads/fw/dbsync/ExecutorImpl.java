// Stand-in for the host server's DB sync executor: the hooks that find the local row an incoming event changes.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.ds.query.Criteria;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExecutorImpl {

    /** Sync module name to local table name, filled when the executor is registered. */
    protected Map moduleTableMap = new HashMap();

    protected JSONObject getOldRowDetails(JSONObject row) throws Exception {
        return new JSONObject();
    }

    /** Null: the row is then found by the module's key columns. */
    protected Criteria constructCriteriaForOldValue(JSONObject jsonRow) throws Exception {
        return null;
    }
}
