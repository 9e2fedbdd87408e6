/*
 * Parses a comma-separated sort specification into an ordered list of field names, each ascending
 * unless followed by "desc".
 */
package com.zenlafen.noserver.actions;

import com.zenlafen.noserver.exceptions.FFHttpExceptionBadRequest;

import java.util.ArrayList;
import java.util.List;

public class SortParam {

    public String fieldName;
    /**
     * Stays true when a piece gives no direction word.
     */
    public boolean ascending = true;

    /**
     * Null, empty or comma-only input such as "," throws. Each piece is trimmed and runs of spaces
     * are collapsed, so " name   desc , age" gives name descending, then age ascending.
     */
    public static List<SortParam> split(String sortParams) throws FFHttpExceptionBadRequest {

        if (sortParams == null || "".equals(sortParams)) {
            throw new FFHttpExceptionBadRequest("sort parameter may not be null or empty");
        }

        String[] splits = sortParams.split(",");

        if (splits.length == 0) {
            throw new FFHttpExceptionBadRequest("sort parameter may not be null or empty");
        }

        List<SortParam> params = new ArrayList<SortParam>();
        for (String param:splits) {

            param = param.trim();
            while (param.contains("  ")) param = param.replace("  ", " ");

            // check if there is a sort direction specified
            params.add(new SortParam(param.trim()));
        }

        return params;
    }

    /**
     * At most one direction word is allowed, matched without regard to case. "name DESC" is
     * descending, while "name up" and "a b c" throw. An empty piece, as in "a,,b", becomes an
     * entry with an empty field name.
     */
    private SortParam(String sortParam) throws FFHttpExceptionBadRequest {
        String[] splits = sortParam.split(" ");
        if (splits.length > 2) {
            throw new FFHttpExceptionBadRequest("sort parameter must be of form <fieldName> [asc|desc] - supplied value was [" + sortParam + "]");
        }
        fieldName = splits[0];
        if (splits.length > 1) {
            if (!splits[1].equalsIgnoreCase("asc") && !splits[1].equalsIgnoreCase("desc")) {
                throw new FFHttpExceptionBadRequest("sort parameter must be of form <fieldName> [asc|desc] - supplied value was [" + sortParam + "]");
            }
            ascending = splits[1].equalsIgnoreCase("asc");
        }
    }

    @Override
    public String toString() {
        return "SortParam{" +
                "fieldName='" + fieldName + '\'' +
                ", ascending=" + ascending +
                '}';
    }
}
