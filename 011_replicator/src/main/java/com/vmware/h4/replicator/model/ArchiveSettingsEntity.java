/*
 * Embeddable value that stores an archive's placement and retention limits as plain columns inside
 * its owning entity. toArchiveSettings rebuilds the API object, grouping datastore id and folder
 * into an ArchivePlacement and passing both counts through unchanged.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.replication.destination.ArchivePlacement;

import javax.persistence.Embeddable;

@Embeddable
public class ArchiveSettingsEntity {
   private String archiveDatastoreId;

   private String archiveFolder;

   /**
    * Boxed, so a column with no value stays null rather than becoming 0, and toArchiveSettings
    * passes that null on as is.
    */
   private Integer archiveMaxInstances;

   private Integer archiveMaxIncrementalInstances;

   /**
    * No-argument constructor required by JPA, which sets the fields after creating the object.
    */
   public ArchiveSettingsEntity() {}

   public ArchiveSettingsEntity(
      String archiveDatastoreId,
      String archiveFolder,
      Integer archiveMaxInstances,
      Integer archiveMaxIncrementalInstances) {
      this.archiveDatastoreId = archiveDatastoreId;
      this.archiveFolder = archiveFolder;
      this.archiveMaxInstances = archiveMaxInstances;
      this.archiveMaxIncrementalInstances = archiveMaxIncrementalInstances;
   }

   /**
    * Builds a new ArchiveSettings and a new ArchivePlacement on each call from the current field
    * values.
    */
   public ArchiveSettings toArchiveSettings() {
      return new ArchiveSettings(
         new ArchivePlacement(archiveDatastoreId, archiveFolder),
         archiveMaxInstances,
         archiveMaxIncrementalInstances);
   }

   /**
    * Plain accessors; the setters do no checks, so null is accepted for every field.
    */
   public String getArchiveFolder() {
      return archiveFolder;
   }

   public void setArchiveFolder(String archiveFolder) {
      this.archiveFolder = archiveFolder;
   }

   public Integer getArchiveMaxInstances() {
      return archiveMaxInstances;
   }

   public void setArchiveMaxInstances(Integer archiveMaxInstances) {
      this.archiveMaxInstances = archiveMaxInstances;
   }

   public Integer getArchiveMaxIncrementalInstances() {
      return archiveMaxIncrementalInstances;
   }

   public void setArchiveMaxIncrementalInstances(Integer archiveMaxIncrementalInstances) {
      this.archiveMaxIncrementalInstances = archiveMaxIncrementalInstances;
   }

   public String getArchiveDatastoreId() {
      return archiveDatastoreId;
   }

   public void setArchiveDatastoreId(String archiveDatastoreId) {
      this.archiveDatastoreId = archiveDatastoreId;
   }

   @Override
   public String toString() {
      return "ArchiveSettingsEntity{" +
             "archiveDatastoreId='" + archiveDatastoreId + '\'' +
             ", archiveFolder='" + archiveFolder + '\'' +
             ", archiveMaxInstances=" + archiveMaxInstances +
             ", archiveMaxIncrementalInstances=" + archiveMaxIncrementalInstances +
             '}';
   }
}
