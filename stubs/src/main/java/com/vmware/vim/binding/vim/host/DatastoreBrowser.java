// Stand-in for the virtualization manager's managed object vim.host.DatastoreBrowser.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public interface DatastoreBrowser extends ManagedObject {
   /**
    * Only search is declared here; the API's datastore browser also offers a subfolder search and
    * file deletion, which this stub lacks.
    */
   ManagedObjectReference search(String datastorePath, SearchSpec searchSpec);

   public static class SearchSpec {
      public Query[] query;
      public FileInfo.Details details;
      public Boolean searchCaseInsensitive;
      public String[] matchPattern;
      public Boolean sortFoldersFirst;

      public Query[] getQuery() { return query; }
      public void setQuery(Query[] query) { this.query = query; }
      public FileInfo.Details getDetails() { return details; }
      public void setDetails(FileInfo.Details details) { this.details = details; }
      public Boolean getSearchCaseInsensitive() { return searchCaseInsensitive; }
      public void setSearchCaseInsensitive(Boolean searchCaseInsensitive) { this.searchCaseInsensitive = searchCaseInsensitive; }
      public String[] getMatchPattern() { return matchPattern; }
      public void setMatchPattern(String[] matchPattern) { this.matchPattern = matchPattern; }
      public Boolean getSortFoldersFirst() { return sortFoldersFirst; }
      public void setSortFoldersFirst(Boolean sortFoldersFirst) { this.sortFoldersFirst = sortFoldersFirst; }
   }

   /**
    * Only the disk query subclass exists here; the API also defines queries for folders, config
    * files, logs, snapshots and other file kinds.
    */
   public static class Query {
   }

   public static class VmDiskQuery extends Query {
      public VmDiskQuery.Details details;

      public VmDiskQuery.Details getDetails() { return details; }
      public void setDetails(VmDiskQuery.Details details) { this.details = details; }

      public static class Details {
         public boolean diskType;
         public boolean capacityKb;
         public boolean hardwareVersion;
         public Boolean controllerType;
         public Boolean diskExtents;
         public Boolean thin;
         public Boolean encryption;

         public Details() {
         }

         public Details(boolean diskType, boolean capacityKb, boolean hardwareVersion, Boolean controllerType, Boolean diskExtents, Boolean thin, Boolean encryption) {
            this.diskType = diskType;
            this.capacityKb = capacityKb;
            this.hardwareVersion = hardwareVersion;
            this.controllerType = controllerType;
            this.diskExtents = diskExtents;
            this.thin = thin;
            this.encryption = encryption;
         }

      }
   }

   public static class FileInfo {
      public String path;
      public String friendlyName;
      public Long fileSize;
      public Calendar modification;
      public String owner;

      public String getPath() { return path; }
      public String getFriendlyName() { return friendlyName; }
      public Long getFileSize() { return fileSize; }
      public Calendar getModification() { return modification; }
      public String getOwner() { return owner; }

      public static class Details {
         public boolean fileType;
         public boolean fileSize;
         public boolean modification;
         public boolean fileOwner;

         public Details() {
         }

         public Details(boolean fileType, boolean fileSize, boolean modification, boolean fileOwner) {
            this.fileType = fileType;
            this.fileSize = fileSize;
            this.modification = modification;
            this.fileOwner = fileOwner;
         }

      }
   }

   /** The kind of a virtual disk file (its backing name, e.g. "thin"). */
   public static class VmDiskType {
      public String name;

      public String getName() { return name; }
   }

   /** The key a virtual disk file is encrypted with. */
   public static class VmDiskEncryptionInfo {
      public CryptoKeyId keyId;
   }

   public static class VmDiskInfo extends FileInfo {
      /**
       * The disk type is wrapped in a VmDiskType object with a name here, while the API's disk
       * file info carries it as a plain string.
       */
      public VmDiskType diskType;
      public long capacityKb;
      public int hardwareVersion;
      public String controllerType;
      public String[] diskExtents;
      public Boolean thin;
      public VmDiskEncryptionInfo encryption;

      public VmDiskType getDiskType() { return diskType; }
      public long getCapacityKb() { return capacityKb; }
      public int getHardwareVersion() { return hardwareVersion; }
      public String getControllerType() { return controllerType; }
      public String[] getDiskExtents() { return diskExtents; }
      public Boolean getThin() { return thin; }
      public VmDiskEncryptionInfo getEncryption() { return encryption; }
   }

   public static class SearchResults {
      public ManagedObjectReference datastore;
      public String folderPath;
      public FileInfo[] file;

      public ManagedObjectReference getDatastore() { return datastore; }
      public String getFolderPath() { return folderPath; }
      public FileInfo[] getFile() { return file; }
   }
}
