/*
 * Holds an immutable snapshot of a VM's identity, sizing, placement and replication data as public
 * final fields, bound to and from JSON through the annotated constructor. That constructor takes
 * its property names from the string constants. The shorter constructor and withOrg both funnel
 * into that one constructor, and the subclass reaches it through super, so every instance is built
 * by one code path. Value semantics come from equals and hashCode over all sixteen fields, and
 * both must be kept in step whenever a field is added.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Minimal representation of a VM exposed by the cloud provider.
 */
public class VirtualMachine {
   /**
    * Property-name constants shared by this class's creator and the creator in
    * VirtualMachineDetails, so a JSON key is renamed in one place for both classes; VCD_ID_FIELD
    * maps to the vdcId property.
    */
   public static final String NAME_FIELD = "name";
   public static final String VAPP_ID_FIELD = "vappId";
   public static final String VAPP_NAME_FIELD = "vappName";
   public static final String ID_FIELD = "id";
   public static final String MEMORY_MB_FIELD = "memoryMB";
   public static final String CPUS_FIELD = "cpus";
   public static final String ORG_ID_FIELD = "orgId";
   public static final String ORG_FIELD = "org";
   public static final String VCD_ID_FIELD = "vdcId";
   public static final String GUEST_OS_FIELD = "guestOs";
   public static final String STATUS_FIELD = "status";
   public static final String REPLICATED_FIELD = "replicated";
   public static final String REPLICATION_DESTINATION_FIELD = "replicationDestination";
   public static final String ENCRYPTED_FIELD = "encrypted";
   public static final String SIZING_POLICY_ID_FIELD = "sizingPolicyId";
   public static final String PLACEMENT_POLICY_ID_FIELD = "placementPolicyId";

   public final String           id;
   /**
    * A primitive boolean, so it always holds true or false and cannot signal an absent value,
    * unlike the boxed encrypted field.
    */
   public final boolean          replicated;
   @Since("4")
   public final String           replicationDestination;
   public final String           name;
   public final String vappId;
   public final String           vappName;
   public final int              memoryMB;
   public final int              cpus;
   public final String vdcId;
   public final String           guestOs;
   public final String           status;
   public final String           org;
   public final String orgId;
   /**
    * Boxed Boolean, so null is a third state distinct from true and false; equals and hashCode
    * treat two nulls as equal through Objects.
    */
   @Since("4.1")
   public final Boolean          encrypted;
   @Since("4.7")
   public final String           sizingPolicyId;
   @Since("4.7")
   public final String           placementPolicyId;

   /**
    * Jackson uses this creator for deserialization, matching each JSON key to a parameter by its
    * JsonProperty constant. orgId comes before org here while the field list puts org first, and
    * both are Strings, so swapped arguments still compile.
    */
   @JsonCreator
   public VirtualMachine(@JsonProperty(ID_FIELD) String id,
                         @JsonProperty(REPLICATED_FIELD) boolean replicated,
                         @JsonProperty(REPLICATION_DESTINATION_FIELD) String replicationDestination,
                         @JsonProperty(NAME_FIELD) String name,
                         @JsonProperty(VAPP_ID_FIELD) String vappId,
                         @JsonProperty(VAPP_NAME_FIELD) String vappName,
                         @JsonProperty(MEMORY_MB_FIELD) int memoryMB,
                         @JsonProperty(CPUS_FIELD) int cpus,
                         @JsonProperty(ORG_ID_FIELD) String orgId,
                         @JsonProperty(ORG_FIELD) String org,
                         @JsonProperty(VCD_ID_FIELD) String vdcId,
                         @JsonProperty(GUEST_OS_FIELD) String guestOs,
                         @JsonProperty(STATUS_FIELD) String status,
                         @JsonProperty(ENCRYPTED_FIELD) Boolean encrypted,
                         @JsonProperty(SIZING_POLICY_ID_FIELD) String sizingPolicyId,
                         @JsonProperty(PLACEMENT_POLICY_ID_FIELD) String placementPolicyId) {
      // Plain assignment with no validation: null strings and zero or negative memoryMB and cpus
      // are stored as given.
      this.id = id;
      this.replicated = replicated;
      this.replicationDestination = replicationDestination;
      this.name = name;
      this.vappId = vappId;
      this.vappName = vappName;
      this.memoryMB = memoryMB;
      this.cpus = cpus;
      this.vdcId = vdcId;
      this.guestOs = guestOs;
      this.status = status;
      this.org = org;
      this.orgId = orgId;
      this.encrypted = encrypted;
      this.sizingPolicyId = sizingPolicyId;
      this.placementPolicyId = placementPolicyId;
   }

   /**
    * For callers that know the organization id but not its name: it passes null for org, which
    * withOrg can fill in later on a copy.
    */
   public VirtualMachine(String id, boolean replicated,
                         String replicationDestination, String name,
                         String vappId,
                         String vappName, int memoryMB, int cpus,
                         String orgId,
                         String vdcId, String guestOs, String status,
                         Boolean encrypted,
                         String sizingPolicyId,
                         String placementPolicyId) {
      this(id, replicated, replicationDestination, name, vappId, vappName,
         memoryMB, cpus, orgId, null, vdcId, guestOs, status, encrypted,
         sizingPolicyId, placementPolicyId);
   }

   /**
    * Returns a new instance with only org replaced and every other field copied, leaving this
    * object unchanged; orgId is not touched, so setting a name never changes the id.
    */
   public VirtualMachine withOrg(String org) {
      return new VirtualMachine(
         this.id, this.replicated, this.replicationDestination, this.name,
         this.vappId, this.vappName,
         this.memoryMB, this.cpus,
         this.orgId, org,
         this.vdcId, this.guestOs, this.status,
         this.encrypted,
         this.sizingPolicyId,
         this.placementPolicyId);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof VirtualMachine)) return false;
      VirtualMachine that = (VirtualMachine) o;
      // Primitives are compared first with ==, then each reference field through Objects.equals,
      // so two nulls count as a match.
      return replicated == that.replicated &&
             memoryMB == that.memoryMB &&
             cpus == that.cpus &&
             Objects.equals(id, that.id) &&
             Objects.equals(replicationDestination, that.replicationDestination) &&
             Objects.equals(name, that.name) &&
             Objects.equals(vappId, that.vappId) &&
             Objects.equals(vappName, that.vappName) &&
             Objects.equals(vdcId, that.vdcId) &&
             Objects.equals(guestOs, that.guestOs) &&
             Objects.equals(status, that.status) &&
             Objects.equals(org, that.org) &&
             Objects.equals(orgId, that.orgId) &&
             Objects.equals(encrypted, that.encrypted) &&
             Objects.equals(sizingPolicyId, that.sizingPolicyId) &&
             Objects.equals(placementPolicyId, that.placementPolicyId);
   }

   @Override
   public int hashCode() {
      // Hashes the same sixteen fields that equals compares, so equal objects always get equal
      // hash codes, as HashMap and HashSet require.
      return Objects.hash(id, replicated, replicationDestination, name,
         vappId, vappName, memoryMB, cpus, vdcId, guestOs, status, org, orgId,
         encrypted, sizingPolicyId, placementPolicyId);
   }

   @Override
   public String toString() {
      // Lists every field; string values are wrapped in quotes, so a null string prints as 'null',
      // while numbers and both flags print bare.
      return "VirtualMachine{" +
             "id='" + id + '\'' +
             ", replicated=" + replicated +
             ", replicationDestination='" + replicationDestination + '\'' +
             ", name='" + name + '\'' +
             ", vappId='" + vappId + '\'' +
             ", vappName='" + vappName + '\'' +
             ", memoryMB=" + memoryMB +
             ", cpus=" + cpus +
             ", vdcId='" + vdcId + '\'' +
             ", guestOs='" + guestOs + '\'' +
             ", status='" + status + '\'' +
             ", org='" + org + '\'' +
             ", orgId='" + orgId + '\'' +
             ", encrypted=" + encrypted +
             ", sizingPolicyId='" + sizingPolicyId + '\'' +
             ", placementPolicyId='" + placementPolicyId + '\'' +
             '}';
   }
}
