/*
 * Turns the sort options of each inventory query type into vCloud query parameters, one name-value
 * pair per sort key. Each pair's name is "sortAsc" or "sortDesc" and its value is a field name.
 * Some overloads rename API field names to the names the vCloud query expects. When a query gives
 * no sort, whether the sort Optional is null, empty or holds an empty list, a single ascending
 * pair on a default field is returned: "name" in most overloads, "priority" for advisories, or a
 * default chosen by the caller for the generic VcloudQuery form.
 */
package com.vmware.h4.cloud.vcloud.inventory;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.spaf.AdvisoryQuery;
import com.vmware.h4.cloud.api.spaf.CatalogQuery;
import com.vmware.h4.cloud.api.spaf.EdgeGatewayQuery;
import com.vmware.h4.cloud.api.spaf.NetworkQuery;
import com.vmware.h4.cloud.api.spaf.OrgQuery;
import com.vmware.h4.cloud.api.spaf.OrgVdcComputePolicyQuery;
import com.vmware.h4.cloud.api.spaf.VappQuery;
import com.vmware.h4.cloud.api.spaf.VappTemplateQuery;
import com.vmware.h4.cloud.api.spaf.VcloudQuery;
import com.vmware.h4.cloud.api.spaf.VirtualDataCenterQuery;
import com.vmware.h4.cloud.api.spaf.VmQuery;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VcdSortingUriBuilder {

  /**
   * Sort keys keep their order, so the first SortingInfo becomes the first pair in the list.
   */
  public static List<NameValuePair> buildSort(VmQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(sortingInfo -> {
        String field = sortingInfo.field;
        // Both renames compare the original sortingInfo.field, so each key is renamed at most
        // once. For example, DESC on "cpus" becomes ("sortDesc", "numberOfCpus").
        if ("vappName".equals(sortingInfo.field)) {
          field = "containerName";
        }
        if ("cpus".equals(sortingInfo.field)) {
          field = "numberOfCpus";
        }
        return buildSortPair(sortingInfo.direction, field);
      }).collect(Collectors.toList());
    } else {
      // The fallback is a one-element immutable list; callers must not add to it.
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(VappQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(sortingInfo -> {
        String field = sortingInfo.field;
        // "createdOn" is sent as "creationDate"; every other field passes through unchanged. The
        // vApp template overload below does the same.
        if ("createdOn".equals(sortingInfo.field)) {
          field = "creationDate";
        }
        return buildSortPair(sortingInfo.direction, field);
      }).collect(Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(VappTemplateQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(sortingInfo -> {
        String field = sortingInfo.field;
        if ("createdOn".equals(sortingInfo.field)) {
          field = "creationDate";
        }
        return buildSortPair(sortingInfo.direction, field);
      }).collect(Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(VirtualDataCenterQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      // These overloads do no renaming, so callers must use field names the vCloud query already
      // accepts.
      return query.sort.get().stream().map(
          (SortingInfo sortingInfo) -> buildSortPair(sortingInfo.direction, sortingInfo.field)).collect(
          Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(OrgQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(
          (SortingInfo sortingInfo) -> buildSortPair(sortingInfo.direction, sortingInfo.field)).collect(
          Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(NetworkQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(
          (SortingInfo sortingInfo) -> buildSortPair(sortingInfo.direction, sortingInfo.field)).collect(
          Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(EdgeGatewayQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(
          (SortingInfo sortingInfo) -> buildSortPair(sortingInfo.direction, sortingInfo.field)).collect(
          Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(CatalogQuery query) {
    if (query.sort != null && query.sort.isPresent() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(
          (SortingInfo sortingInfo) -> buildSortPair(sortingInfo.direction, sortingInfo.field)).collect(
          Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(OrgVdcComputePolicyQuery query) {
    // Optional.isEmpty is the negation of isPresent, so this test matches the other overloads.
    if (query.sort != null && !query.sort.isEmpty() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(
          sortingInfo -> buildSortPair(sortingInfo.direction, sortingInfo.field)).collect(
          Collectors.toList());
    } else {
      return Collections.singletonList(buildSortPair(SortingInfo.Direction.ASC, "name"));
    }
  }

  public static List<NameValuePair> buildSort(AdvisoryQuery query) {
    // Advisories default to ascending "priority" instead of "name".
    return buildSort(query, "priority"); // default sort field name
  }

  /**
   * Takes any VcloudQuery, so callers can choose their own default field; the sort fields are not
   * renamed.
   */
  public static List<NameValuePair> buildSort(VcloudQuery query, String defaultFieldName) {
    if (query.sort != null && !query.sort.isEmpty() && !query.sort.get().isEmpty()) {
      return query.sort.get().stream().map(
          (SortingInfo sortingInfo) -> buildSortPair(sortingInfo.direction, sortingInfo.field)).collect(
          Collectors.toList());
    } else {
      return Collections.singletonList(
          buildSortPair(SortingInfo.Direction.ASC, defaultFieldName));
    }
  }

  public static NameValuePair buildSortPair(SortingInfo.Direction dir, String field) {
    // Any direction other than ASC, including a null direction, produces "sortDesc".
    return new BasicNameValuePair((dir == SortingInfo.Direction.ASC) ? "sortAsc" : "sortDesc", field);
  }

}
