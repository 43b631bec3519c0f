/*
 * Turns a paging query's optional limit and offset into HTTP query pairs, in that order, skipping
 * any that is absent.
 */
package com.vmware.h4.api.spaf;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PagingUriBuilder {
    public List<NameValuePair> buildPagingPairs(PagingQuery pagingQuery) {
        List<NameValuePair> params = new ArrayList<>();
        // Example: limit 20 and offset 40 yield limit=20 then offset=40.
        pagingQuery.limit.ifPresent(value -> params.add(new BasicNameValuePair("limit", Integer.toString(value))));
        pagingQuery.offset.ifPresent(value -> params.add(new BasicNameValuePair("offset", Integer.toString(value))));
        return params;
    }
}
