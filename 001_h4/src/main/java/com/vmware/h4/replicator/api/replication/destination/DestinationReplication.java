/*
 * Destination-side replication record that adds the data connection type and the source
 * replicator's UUID to the shared id, manager and owner fields.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.replicator.api.replication.AbstractReplication;

import java.util.UUID;

import javax.validation.constraints.NotNull;

public class DestinationReplication extends AbstractReplication {

   /**
    * Required by bean validation, though the constructor does not check it.
    */
   @NotNull
   public final LwdConnectionType dataConnectionType;

   public final UUID sourceReplicatorId;

   /**
    * Parameter order differs from the field order; the first three go to AbstractReplication via
    * super.
    */
   @JsonCreator
   public DestinationReplication(@JsonProperty("id")String id,
                                 @JsonProperty("managerId")UUID managerId,
                                 @JsonProperty("owner")String owner,
                                 @JsonProperty("sourceReplicatorId") UUID sourceReplicatorId,
                                 @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType) {
      super(id, managerId, owner);
      // sourceReplicatorId may be null when the JSON omits it.
      this.sourceReplicatorId = sourceReplicatorId;
      this.dataConnectionType = dataConnectionType;
   }
}
