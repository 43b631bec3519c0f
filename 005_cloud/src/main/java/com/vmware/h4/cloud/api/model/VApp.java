/*
 * vApp value that adds a list of virtual machines to the fields passed up to VAppBase. String
 * constants name every JSON property, so the @JsonCreator constructor uses one spelling for each
 * key. A shorter constructor omits org and passes null for it, and withOrg later derives a copy
 * with org filled in. Equality and hashing first defer to the base class and then add the vms
 * list.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class VApp extends VAppBase {

    public final List<VirtualMachine> vms;

    public final static String ID_FIELD = "id";
    public final static String REPLICATED_FIELD = "replicated";
    public final static String REPLICATION_DESTINATION_FIELD = "replicationDestination";
    public final static String NAME_FIELD = "name";
    public final static String DEPLOYED_FIELD = "deployed";
    public final static String EXPIRED_FIELD = "expired";
    public final static String MAINTENANCE_MODE_FIELD = "inMaintenanceMode";
    public final static String ORG_ID_FIELD = "orgId";
    public final static String ORG_FIELD = "org";
    public final static String VDC_ID_FIELD = "vdcId";
    public final static String VDC_NAME_FIELD = "vdcName";
    public final static String STATUS_FIELD = "status";
    public final static String CREATE_ON_FIELD = "createdOn";
    public final static String VMS_FIELD = "vms";

    @JsonCreator
    public VApp(@JsonProperty(ID_FIELD) String id,
                @JsonProperty(REPLICATED_FIELD) boolean replicated,
                @JsonProperty(REPLICATION_DESTINATION_FIELD) String replicationDestination,
                @JsonProperty(NAME_FIELD) String name,
                @JsonProperty(DEPLOYED_FIELD) boolean deployed,
                @JsonProperty(EXPIRED_FIELD) boolean expired,
                @JsonProperty(MAINTENANCE_MODE_FIELD) boolean inMaintenanceMode,
                @JsonProperty(ORG_ID_FIELD) String orgId,
                @JsonProperty(ORG_FIELD) String org,
                @JsonProperty(VDC_ID_FIELD) String vdcId,
                @JsonProperty(VDC_NAME_FIELD) String vdcName,
                @JsonProperty(STATUS_FIELD) String status,
                @JsonProperty(CREATE_ON_FIELD) long createdOn,
                @JsonProperty(VMS_FIELD) List<VirtualMachine> vms) {
        super(id, replicated, replicationDestination, name, deployed, expired, inMaintenanceMode, orgId, org, vdcId,
              vdcName, status, createdOn);
        this.vms = vms;
    }

    /**
     * Same as the full constructor with org forced to null; the argument list here has no org
     * between orgId and vdcId.
     */
    public VApp(String id,
                boolean replicated,
                String replicationDestination,
                String name,
                boolean deployed,
                boolean expired,
                boolean inMaintenanceMode,
                String orgId,
                String vdcId,
                String vdcName,
                String status,
                long createdOn,
                List<VirtualMachine> vms) {
        this(id, replicated, replicationDestination, name, deployed, expired, inMaintenanceMode, orgId, null, vdcId,
             vdcName, status, createdOn, vms);
    }

    /**
     * Returns a new VApp with only org replaced; vms is the same list object, not a copy, so both
     * instances see any change to it.
     */
    public VApp withOrg(String org) {
        return new VApp(id, replicated, replicationDestination, name, deployed, expired, inMaintenanceMode, orgId, org,
                        vdcId, vdcName, status, createdOn, vms);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The base class's equals runs after the exact-class check here; only when it passes are
        // the vms lists compared, null-safely.
        if (!super.equals(o)) {
            return false;
        }

        VApp vApp = (VApp) o;
        return vms != null ? vms.equals(vApp.vms) : vApp.vms == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Standard 31-multiplier combination: with a base hash h and null vms the result is 31 *
        // h, and a non-null list adds its own hash, which depends on element order.
        result = 31 * result + (vms != null ? vms.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VApp{" +
                "vms=" + vms +
                ", id='" + id + '\'' +
                ", replicated=" + replicated +
                ", replicationDestination=" + replicationDestination +
                ", name='" + name + '\'' +
                ", deployed=" + deployed +
                ", expired=" + expired +
                ", inMaintenanceMode=" + inMaintenanceMode +
                ", vdcId='" + vdcId + '\'' +
                ", vdcName='" + vdcName + '\'' +
                ", status='" + status + '\'' +
                ", createdOn=" + createdOn +
                '}';
    }
}
