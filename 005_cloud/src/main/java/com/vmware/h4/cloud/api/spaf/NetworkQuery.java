/*
 * Network query that holds only the site, sort, limit and offset fields passed up to VcloudQuery.
 * Each with method returns a new NetworkQuery with one field replaced. CloudUriBuilder turns it
 * into paging pairs, then a site pair, then sort pairs. SORTING_FIELDS names "name" as its single
 * sortable field.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.SortingInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class NetworkQuery extends VcloudQuery {
    /** Sortable fields */
    public static final Set<String> SORTING_FIELDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("name")));
       
    /**
     * Leaves all four fields empty.
     */
    public NetworkQuery() {
       this(Optional.empty(), Optional.empty(), Optional.empty(),
             Optional.empty());
    }
    
    /**
     * Construct a network query.
     * 
     * @param site The site to query.
     * @param sort The sort field.
     * @param limit The limit field.
     * @param offset The pagination offset.
     */
    public NetworkQuery(Optional<String> site, Optional<List<SortingInfo>> sort,
          Optional<Integer> limit, Optional<Integer> offset) {
       super(site, sort, limit, offset);
    }
    
    @Override
    public NetworkQuery withSite(String site) {
       return new NetworkQuery(Optional.of(site), sort,  
             limit, offset);
    }
    
    @Override
    public NetworkQuery withSort(List<SortingInfo> sort) {
       // ofNullable turns a null sort list into an empty Optional, while withSite, withLimit and
       // withOffset use Optional.of and reject null.
       return new NetworkQuery(site, Optional.ofNullable(sort), 
             limit, offset);
    }
    
    @Override
    public NetworkQuery withLimit(int limit) {
       return new NetworkQuery(site, sort, 
             Optional.of(limit), offset);
    }
    
    @Override
    public NetworkQuery withOffset(int offset) {
       return new NetworkQuery(site, sort, 
             limit, Optional.of(offset));
    }
 
    @Override
    public String toString() {
        // Prints each Optional through its own toString, so an absent field shows as
        // Optional.empty and a present one as Optional[value].
        return "NetworkQuery{" +
                "site=" + site +
                ", sort=" + sort +
                ", limit=" + limit +
                ", offset=" + offset +
                '}';
    }
}
