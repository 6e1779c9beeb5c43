package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;

public class SDQueryExecutor {

    /** Turns the rows of a query into a result. */
    public interface SDDataSetTransformer<T> {
        T transform(DataSet dataSet);
    }

    /** Runs the query, hands its rows to the transformer and closes them. */
    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception {
        try (DataSet dataSet = DataAccess.executeQuery(query)) {
            return transformer.transform(dataSet);
        }
    }
}
