/*
 * Reports a 500 error when a vApp's network config cannot be updated during recovery for a
 * replication. The three constructors take network IDs as a comma-separated string, an array or a
 * list of networks, and each ends with one comma-joined string for the message and an array in the
 * field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import java.util.List;
import java.util.stream.Collectors;

@Fault(
        httpStatus = 500,
        errorCode = "UpdateVAppNetworkConfig",
        defaultMessage = "Failed to update vApp network config with networks %s " +
                "for vApp %s as part of recovery for replication %s"
)
public class UpdateVAppNetworkConfigException extends GenericServerException  {
    public final String[] orgVdcNetworkIds;
    public final String vAppId;
    public final String replicationId;

    public UpdateVAppNetworkConfigException(String orgVdcNetworkIds, String vAppId, String replicationId) {
        super(orgVdcNetworkIds, vAppId, replicationId);
        // split(",") turns "a,b" into [a, b], so an ID containing a comma would become extra
        // entries.
        this.orgVdcNetworkIds = orgVdcNetworkIds.split(",");
        this.vAppId = vAppId;
        this.replicationId = replicationId;
    }

    public UpdateVAppNetworkConfigException(String[] orgVdcNetworkIds, String vAppId, String replicationId) {

        // Joins the array, e.g. [a, b] into "a,b", so the message shows the same form as the
        // string constructor.
        super(String.join(",", orgVdcNetworkIds), vAppId, replicationId);
        this.orgVdcNetworkIds = orgVdcNetworkIds;
        this.vAppId = vAppId;
        this.replicationId = replicationId;
    }

    public UpdateVAppNetworkConfigException(List<VAppNetworkSettings.OrgVdcNetwork> orgVdcNetworks,
                                             String vAppId, String replicationId){
        // Takes each network's id first; a null list throws NullPointerException in the stream
        // call.
        this(getNetworkIds(orgVdcNetworks), vAppId, replicationId);
    }

    private static String[] getNetworkIds(List<VAppNetworkSettings.OrgVdcNetwork> orgVdcNetworks) {
        List<String> networkIds = orgVdcNetworks.stream().map(network -> network.id).collect(Collectors.toList());
        return networkIds.toArray(new String[networkIds.size()]);
    }
}
