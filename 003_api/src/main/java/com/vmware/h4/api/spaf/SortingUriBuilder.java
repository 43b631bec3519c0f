/*
 * Builds at most one sort query pair from an optional list of sort specs, joining fields with
 * commas and marking descending ones with a trailing minus.
 */
package com.vmware.h4.api.spaf;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SortingUriBuilder {
    public static List<NameValuePair> buildSorting(Optional<List<SortingInfo>> sortingInfos) {
        String sort = sortingInfos
            .map(all -> all.stream()
                .map(sortingInfo -> sortingInfo.field + (sortingInfo.direction == SortingInfo.Direction.DESC ? "-" : ""))
                .collect(Collectors.joining(","))
            )
            .orElse("");
        // An absent Optional or an empty list joins to "" and so gives no pair; name ascending
        // plus date descending gives sort=name,date-.
        return sort.isEmpty() ? Collections.emptyList() : Collections.singletonList(new BasicNameValuePair("sort", sort));
    }
}
