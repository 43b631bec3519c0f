/*
 * Snapshot of a vCloud VDC built from its REST VdcType plus caller-supplied organization data,
 * with the id, name and enabled flag read from the VdcType once in the constructor.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.VdcType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class VdcInfo {
   public final VdcType vdc;

   public final UUID vdcId;

   public final UUID orgId;

   public final String orgName;

   public final String name;

   public final boolean enabled;

   public final List<NetworkInfo> networks;

   public final boolean isThinProvEnabled;

   public VdcInfo(
         VdcType vdc,
         UUID orgId,
         String orgName,
         List<NetworkInfo> networks,
         boolean isThinProvEnabled) {

      this.vdc = vdc;
      this.orgId = orgId;
      this.orgName = orgName;
      // The result of urn2id must parse as a UUID, or UUID.fromString throws
      // IllegalArgumentException.
      this.vdcId = UUID.fromString(VcdApiUtil.urn2id(vdc.getId()));
      this.name = vdc.getName();
      this.enabled = vdc.isIsEnabled();
      // A null list becomes an immutable empty list, so readers need no null check; a non-null
      // list is kept as given.
      this.networks = networks != null ? networks : Collections.<NetworkInfo>emptyList();
      this.isThinProvEnabled = isThinProvEnabled;
   }
}
