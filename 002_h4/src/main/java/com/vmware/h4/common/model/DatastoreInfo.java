/*
 * Immutable snapshot of a datastore's identity and capabilities, paired with a target folder. The
 * public constructor queries a live connection for the summary, name, parent datacenter and
 * capability flags. withFolder goes through the private constructor instead, copying every field
 * except the folder, so it makes no further remote calls. equals and hashCode both cover all eight
 * fields.
 */
package com.vmware.h4.common.model;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.util.ManagedEntityHelper;
import com.vmware.h4.replicator.api.exceptions.MalformedReplicaPlaceholderUrlException;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class DatastoreInfo {
   public final String moId;
   public final String uuid;
   public final ManagedObjectReference dcRef;
   public final ManagedObjectReference dsRef;
   public final String name;
   public final String folder;
   public final boolean canCreateTopLevelDir;
   public final boolean isVvol;

   public DatastoreInfo(VcConnection vcConn, String moId, String folder) {
      this.moId = moId;
      this.folder = folder;
      Datastore datastore = (Datastore) vcConn.createStub(Datastore.class, moId);
      Datastore.Summary summary;
      // A missing datastore reported while fetching the summary is rethrown as bad user input
      // keyed "datastore.moid" with the given moId.
      try {
         summary = datastore.getSummary();
      } catch (ManagedObjectNotFound monf) {
         throw new BadUserInput("datastore.moid", moId);
      }
      this.name = datastore.getName();
      // The uuid is the last non-blank path segment of the summary URL.
      this.uuid = extractDatastoreUuid(summary.getUrl());

      // dcRef is the nearest ancestor of type Datacenter, looked up through the helper starting
      // from this datastore's reference.
      this.dcRef = ManagedEntityHelper.getParentOfType(vcConn, new MoRef(Datastore.class, moId), Datacenter.class);

      Datastore.Capability caps = datastore.getCapability();
      // The capability flag is a nullable Boolean, and null is treated as false.
      this.canCreateTopLevelDir = (caps.topLevelDirectoryCreateSupported != null && caps.topLevelDirectoryCreateSupported);

      this.dsRef = new MoRef(Datastore.class, this.moId);

      // VVOL detection compares the summary's type string with the enum constant's name, so it
      // depends on exact spelling.
      this.isVvol = FileSystemVolume.FileSystemType.VVOL.name().equals(summary.getType());
   }

   private DatastoreInfo(String moId, String uuid, ManagedObjectReference dcRef, ManagedObjectReference dsRef,
         String name, String folder, boolean canCreateTopLevelDir, boolean isVvol) {
      this.moId = moId;
      this.uuid = uuid;
      this.dcRef = dcRef;
      this.dsRef = dsRef;
      this.name = name;
      this.folder = folder;
      this.canCreateTopLevelDir = canCreateTopLevelDir;
      this.isVvol = isVvol;
   }

   public static String extractDatastoreUuid(final String url) {
      String[] terms = url.split("/");
      for (int i = terms.length -1; i >= 0; i--) {
         if (!StringUtils.isBlank(terms[i])) {
            return terms[i];
         }
      }
      throw new MalformedReplicaPlaceholderUrlException(url);
   }

   /**
    * Returns a copy that differs only in folder; the other seven fields are reused as they are.
    */
   public DatastoreInfo withFolder(String folder) {
      return new DatastoreInfo(moId, uuid, dcRef, dsRef, name, folder, canCreateTopLevelDir, isVvol);
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      // The exact class check means a subclass instance never equals a DatastoreInfo.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      final DatastoreInfo that = (DatastoreInfo) o;
      return canCreateTopLevelDir == that.canCreateTopLevelDir &&
            isVvol == that.isVvol &&
            Objects.equals(moId, that.moId) &&
            Objects.equals(uuid, that.uuid) &&
            Objects.equals(dcRef, that.dcRef) &&
            Objects.equals(dsRef, that.dsRef) &&
            Objects.equals(name, that.name) &&
            Objects.equals(folder, that.folder);
   }

   @Override
   public int hashCode() {
      return Objects.hash(
            moId,
            uuid,
            dcRef,
            dsRef,
            name,
            folder,
            canCreateTopLevelDir,
            isVvol);
   }
}
