/*
 * Lists, reads and updates advisories through the JSON client and converts between the client's
 * model, which carries display times as strings, and the local model, which uses epoch
 * milliseconds. For peer callers, the caller's org name and the local site are first resolved to
 * URNs through the legacy connector. Every admin page is then fetched while impersonating that
 * org, only advisories aimed at the org or the local site are kept, and the filtered list is paged
 * in memory. All other callers get paging done by the server on their own connection.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.vcloud.Advisory;
import com.vmware.h4.cloud.api.spaf.AdvisoryQuery;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.VcdSortingUriBuilder;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordsType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.model.advisory.Advisories;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdvisoryService {

    @Autowired
    protected JsonVcloudConnector vcloudConnector;

    @Autowired
    protected VcloudConnector legacyConnector;

    @Autowired
    protected C4SecurityHolder securityHolder;

    /**
     * Shared by formatTime and parseTime, so advisory strings from the client must match this UTC
     * pattern with milliseconds and an offset; for example 0 ms formats as
     * 1970-01-01T00:00:00.000Z.
     */
    protected DateTimeFormatter dateFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX")
            .withZone(ZoneId.from(ZoneOffset.UTC));

    public QueryResult<Advisory> advisories(AdvisoryQuery advisoryQuery) {

        // Peer callers are served over an admin connection and filtered below; the org and site
        // lookups each open and close their own legacy admin client before the JSON client is
        // acquired.
        if (securityHolder.isPeer()) {
            final String orgName = securityHolder.getUserOrg();
            // Null when no org has this name; targetId.equals(null) is then false, so only
            // advisories for the local site pass the filter.
            final String orgUrn = orgNameToUrn(orgName);
            final String localSiteUrn = getLocalSiteUrn();

            try (JsonVcloudClient vcd = vcloudConnector.acquireAdmin()) {
                return getAdvisoriesImpersonating(vcd, localSiteUrn, orgUrn, orgName, advisoryQuery);
            }
        } else {
            try (JsonVcloudClient vcd = vcloudConnector.acquire()) {
                return getAdvisories(vcd, advisoryQuery);
            }
        }
    }

    public Advisory advisory(String advisoryId) {
        try (JsonVcloudClient vcd = vcloudConnector.acquire()) {
            return toLocalAdvisory(vcd.getAdvisory(advisoryId));
        }
    }

    /**
     * Null display times are sent as null strings and a null priority as a null string; the
     * server's reply is converted back to the local model.
     */
    public Advisory updateAdvisory(String advisoryId, Advisory advisory) {
        try (JsonVcloudClient vcd = vcloudConnector.acquire()) {
            return toLocalAdvisory(vcd.updateAdvisory(advisoryId, toExternalAdvisory(advisory)));
        }
    }

    private QueryResult<Advisory> getAdvisories(JsonVcloudClient vcd, AdvisoryQuery query) {
        // An absent startedBefore or endingAfter is sent as the current time rather than left out;
        // an absent limit is sent as null and an absent offset as 0.
        final Advisories advisories = vcd.getAdvisories(handleTime(query.startedBefore),
                handleTime(query.endingAfter), VcdSortingUriBuilder.buildSort(query), query.limit.orElse(null), query.offset.orElse(0));
        final List<Advisory> result = advisories.values.stream()
                .map(advisory -> toLocalAdvisory(advisory))
                .collect(Collectors.toList());

        // The offset and limit reported back come from pagingUtil's resolution of the query, not
        // from the server's reply.
        return new QueryResult<>(result, advisories.resultTotal, pagingUtil.offset(query.offset), pagingUtil.limit(query.limit));
    }

    private QueryResult<Advisory> getAdvisoriesImpersonating(JsonVcloudClient vcd, final String localSiteUrn, final String orgUrn,
                                                             final String orgName, AdvisoryQuery query) {
        int vcdOffset = 0;
        final List<Advisory> result = new ArrayList<>();
        final String orgId = VcdApiUtil.urn2id(orgUrn);

        Advisories pagedResult;

        // Pages of 128 are fetched from offset 0, each time moving on by the server-reported
        // pageSize until resultTotal is reached; for example, a total of 300 with full pages means
        // calls at 0, 128 and 256.
        do {
            pagedResult = vcd.getAdvisoriesImpersonating(handleTime(query.startedBefore),
                    handleTime(query.endingAfter), orgId, orgName, VcdSortingUriBuilder.buildSort(query), 128, vcdOffset);
            vcdOffset += pagedResult.pageSize;

            result.addAll(pagedResult.values.stream()
                    .filter( advisory -> advisory.targetId.equals(orgUrn) || advisory.targetId.equals(localSiteUrn) )
                    .map(advisory -> toLocalAdvisory(advisory))
                    .collect(Collectors.toList()));

        } while (vcdOffset < pagedResult.resultTotal);

        // The filtered list's size becomes the reported total, because resultTotal from the server
        // counts advisories before filtering.
        return resolvePaging(result, query.limit, query.offset);
    }

    private String getLocalSiteUrn() {
        try (VcloudClient client = legacyConnector.acquireAdmin()) {
            return client.getLocalSite().getId();
        }
    }

    /**
     * The org name is encoded before it goes into the name filter; the id of the first record
     * returned is used, and null is returned when there are no records.
     */
    private String orgNameToUrn(final String orgName) {
        final String filter = FilterBuilder.filterBuilder().equals("name", RequestHelper.encode(orgName)).build();
        try (VcloudClient vcd = legacyConnector.acquireAdmin()) {
            final QueryResultRecordsType queryResults = vcd.query._query(QueryType.ORGANIZATION.val, QueryFormat.IDRECORDS.val, filter, 0, null, null);
            final Optional<JAXBElement<? extends QueryResultRecordType>> first = queryResults.getRecord().stream().findFirst();
            return first.isPresent() ? first.get().getValue().getId() : null;
        }
    }

    private String handleTime(Optional<Long> millis) {
        // An absent value means now, so a non-null string is always returned here.
        return formatTime(millis.isPresent() ? millis.get() : Instant.now().toEpochMilli());
    }

    private String formatTime(Long millis) {
        return millis == null
                ? null
                : dateFormatter.format(Instant.ofEpochMilli(millis));
    }

    private long parseTime(String time) {
        return Instant.from(dateFormatter.parse(time)).toEpochMilli();
    }

    /**
     * Slices in memory with bounds clamped; for a list of 10, offset 8 and limit 5 give toIndex
     * 13, clamped to 10, so items 8 and 9 are returned. Offset 10 gives an empty sublist, and
     * offset 12 takes the emptyList branch.
     */
    private <T> QueryResult<T> resolvePaging(List<T> list, Optional<Integer> limit, Optional<Integer> offset) {
        int resolvedLimit = pagingUtil.limit(limit);
        int resolvedOffset = pagingUtil.offset(offset);

        List<T> result;

        if (resolvedOffset > list.size())
            result = Collections.emptyList();
        else {
            int fromIndex = resolvedOffset;
            int toIndex = resolvedLimit + resolvedOffset;

            if (toIndex > list.size()) {
                toIndex = list.size();
            }

            // subList returns a view that is backed by list.
            result = list.subList(fromIndex, toIndex);
        }

        return new QueryResult<>(result, list.size(), resolvedOffset, resolvedLimit);
    }

    private Advisory toLocalAdvisory(com.vmware.vcloud.client.json.model.advisory.Advisory advisory) {
        return new Advisory(
                advisory.id,
                parseTime(advisory.displayStart),
                parseTime(advisory.displayEnd),
                advisory.message,
                Advisory.Priority.valueOf(advisory.priority),
                advisory.source,
                advisory.targetId);
    }

    private com.vmware.vcloud.client.json.model.advisory.Advisory toExternalAdvisory(Advisory advisory) {
        return new com.vmware.vcloud.client.json.model.advisory.Advisory(
                advisory.id,
                formatTime(advisory.displayStart),
                formatTime(advisory.displayEnd),
                advisory.message,
                advisory.priority == null ? null : advisory.priority.toString(),
                advisory.source,
                advisory.targetId);
    }

    /**
     * Supplies the default limit and offset when the query leaves them out, both for the reported
     * paging and for resolvePaging.
     */
    @Autowired
    private PagingUtil pagingUtil;

}
