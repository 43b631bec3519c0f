/*
 * Works with vCenter datastores through stubs on a VcConnection, plus string helpers for datastore
 * paths of the form "[name] folder/file". ensureDirectoriesExist creates a placement folder. When
 * the datastore cannot create top-level directories, the root goes through the namespace manager
 * with a storage policy, and the rest through FileManager. orderFoldersByDepth groups replica
 * folders per datastore with subfolders before parents. removeEmptyDatastoreFolders then walks
 * that map, deleting folders that are empty or hold only ".sf" dot-files. The path helpers are
 * plain string functions that the remote methods compose.
 */
package com.vmware.h4.replicator.util;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.common.util.ManagedEntityHelper;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToCreateReplicaPlaceholderDirectoryException;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.CannotCreateFile;
import com.vmware.vim.binding.vim.fault.FileAlreadyExists;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatastoreHelper {
   private static final Logger log = LoggerFactory.getLogger(DatastoreHelper.class);

   /**
    * Matches a bracketed datastore name at the start plus any whitespace after it; the lazy group
    * stops at the first ']', so "[ds1] vm/a.vmdk" gives group 1 "ds1".
    */
   private static final Pattern DS_NAME_PATTERN = Pattern.compile("^\\[(.+?)\\]\\s*");

   @Autowired
   protected PbmService pbmService;

   /**
    * Creates top-level directories as needed. For most datastore types, a directory needs to be created for every
    * sub-directory on the path. This method will recursively create every directory part on the path, many of which
    * might already exist.
    */
   public String ensureDirectoriesExist(VcConnection vcConnection, DatastoreInfo datastore, String storageProfileId) {
      // folder must be non-null; "/rep/vm1" becomes "rep/vm1", and the same form is returned on
      // success.
      String path = removeLeadingSlash(datastore.folder);
      if (path.isEmpty()) {
         return path;  // nothing to create for the datastore root
      }

      try {
         // For such datastores only the first path element is created here, with the raw storage
         // policy, e.g. "rep" for "rep/vm1"; FileManager then creates the remainder.
         if (!datastore.canCreateTopLevelDir) {
            try {
               String rawPolicy = pbmService.getRawStoragePolicy(Optional.empty(),
                                                                 vcConnection.getContent().getAbout().getInstanceUuid(),
                                                                 datastore.moId,
                                                                 storageProfileId);

               DatastoreNamespaceManager nsManager =
                  (DatastoreNamespaceManager) vcConnection.createStub(
                     DatastoreNamespaceManager.class,
                     vcConnection.getContent().getDatastoreNamespaceManager());

               nsManager.CreateDirectory(new MoRef(Datastore.class, datastore.moId),
                                         getRootFolder(path),
                                         rawPolicy,
                                         null);
            }
            catch (FileAlreadyExists fae) {
               // An existing root is fine; execution continues to the intermediate folders.
               log.debug("Root folder already exists {}", getRootFolder(path));
            }
            catch (CannotCreateFile ccfe) {
               // A failed create is tolerated only on vVol datastores; on any other type the fault
               // is rethrown.
               if (!datastore.isVvol) {
                  throw ccfe;
               }
               log.debug("Assuming root folder exists, as create folder failed for vVol.");
            }
            catch (ManagedObjectNotFound monf) {
               // An unknown datastore moId is reported as bad input on the field
               // "placement.datastore.moid".
               throw new BadUserInput("placement.datastore.moid", datastore.moId);
            }
         }

         // Create intermediate folders
         FileManager manager = (FileManager) vcConnection.createStub(FileManager.class, vcConnection.getContent().getFileManager());
         // The third argument asks vSphere to create missing parent directories too, so the full
         // "[name] rep/vm1" path is built even when parts already exist.
         manager.makeDirectory(String.format("[%s] %s", datastore.name, path), datastore.dcRef, true);
         log.debug("Successfully created path: {}", path);

         return path;
      }
      catch (InvalidDatastore | FileFault e) {
         // InvalidDatastore and FileFault from either step are logged and turned into a
         // placeholder-directory failure for this path.
         log.debug("Failed to create path {}", path, e);
         throw new FailedToCreateReplicaPlaceholderDirectoryException(path);
      }
   }

   public DatastoreInfo getDatastore(VcConnection vcConnection, String dsId, Map<String, DatastoreInfo> cache) {
      // The key joins the connection's string form with the id; a null cache disables lookup and
      // storing, and a cache hit returns the shared instance.
      String cacheKey = vcConnection + dsId;
      if (cache != null && cache.containsKey(cacheKey)) {
         return cache.get(cacheKey);
      }

      DatastoreInfo datastore = new DatastoreInfo(vcConnection, dsId, "");

      if (cache != null) {
         cache.put(cacheKey, datastore);
      }
      return datastore;
   }


   /* Path methods */

   public String removeLeadingSlash(String path) {
      // Strips only one slash: "//a" becomes "/a".
      if (path.startsWith("/")) {
         return path.substring(1);
      }
      return path;
   }

   public String removeTrailingSlash(String path) {
      if (path.endsWith("/")) {
         return path.substring(0, path.length() - 1);
      }
      return path;
   }

   public String getRootFolder(String path) {
      // split on "" yields [""], so an empty path gives ""; "/a/b" gives "a".
      String[] pathElements = removeLeadingSlash(path).split("/");
      return pathElements[0];
   }

   public String changeRoot(String newRoot, String path) {
      // changeRoot("new", "/a/b") gives "new/b"; the leading slash is lost, and split drops
      // trailing empty parts, so a trailing slash is lost as well.
      String[] pathElements = removeLeadingSlash(path).split("/");
      pathElements[0] = newRoot;
      return String.join("/", pathElements);
   }

   public String includeLeadingSlash(String path) {
      return path.startsWith("/") ? path : String.format("/%s", path);
   }

   public String includeTrailingSlash(String path) {
      if (!path.endsWith("/")) {
         return path + "/";
      }
      return path;
   }

   public String stripDsName(String path) {
      // Null passes through; the prefix is removed and the rest trimmed, so "[ds1]  vm/x.vmdk"
      // becomes "vm/x.vmdk".
      return path != null ? path.replaceFirst(DS_NAME_PATTERN.toString(), "").trim() : null;
   }

   public String getDsNameFromPath(String path) {
      // Returns null when the path has no bracketed name at its start.
      Matcher m = DS_NAME_PATTERN.matcher(path);
      if (m.find()) {
         return m.group(1);
      }
      return null;
   }

   public String getFolderFromPath(String path) {
      // path must be non-null; "[ds1] vm/a.vmdk" gives "vm", while "[ds1] a.vmdk" and "[ds1]
      // /a.vmdk" both give "".
      String trimmedPath = stripDsName(path);

      int pos = trimmedPath.lastIndexOf('/');
      if (pos < 0) {
         return "";
      }

      String folder = trimmedPath.substring(0, pos);
      if (folder.trim().isEmpty()) {
         return "";
      }
      return folder;
   }

   public String getFileNameFromPath(String path) {
      // "[ds1] vm/a.vmdk" gives "a.vmdk", a path without '/' is returned whole, and "vm/" gives
      // "".
      String fileName = stripDsName(path);
      int pos = fileName.lastIndexOf("/");
      if (pos < 0) {
         return fileName;
      }

      if (pos >= fileName.length()) {
         return "";
      }

      return fileName.substring(pos + 1);
   }

   /**
    * Ensures that the supplied suffix precedes the extension of the path. If the
    * path contains no extension, a {@link RuntimeException} is thrown.
    *
    * For example, insertSuffixBeforeExtension("/foo/bar.txt",  "_baz") would
    * result in a path of "/foo/bar_baz.txt".
    */
   public String insertSuffixBeforeExtension(String filePath,
                                                                  String suffix) {
      int indexOfPeriod = filePath.lastIndexOf('.');
      
      // A path with no '.' or ending in '.', such as "/foo/bar.", is rejected.
      if (indexOfPeriod == -1 || indexOfPeriod == filePath.length() - 1) {
         throw new RuntimeException(filePath + " does not have an extension.");
      }
      
      String pathWithoutExtension = filePath.substring(0, indexOfPeriod);
      String extension = filePath.substring(indexOfPeriod + 1);
      
      return pathWithoutExtension + suffix + "." + extension;
   }

   //collapse runs of consecutive slashes to a single one
   public String removeRepeatedSeparators(String path) {
      return path.replaceAll("[/]+", "/");
   }

   public String normalizePath(String path) {
      // "[ds1] //rep//vm1" becomes "//rep//vm1", then "/rep/vm1", then "rep/vm1", and finally
      // "rep/vm1/".
      String normalized = includeTrailingSlash(
            removeLeadingSlash(
               removeRepeatedSeparators(
                  stripDsName(path))));
      // The datastore root ("" or "/") ends up as "/" after the steps above and is returned as "".
      if (normalized.trim().equals("/")) {
         return "";
      }
      return normalized;
   }


   public String normalizePathToFile(String pathWithFileName) {
      // "[ds1] /rep//vm1/a.vmdk" gives "rep/vm1/" plus "a.vmdk"; a file at the root gives just
      // "a.vmdk".
      return removeLeadingSlash(normalizePath(getFolderFromPath(pathWithFileName)) + getFileNameFromPath(pathWithFileName));
   }

   /**
    * Get the datastore Id for a given datastore name.
    */
   public String getDatastoreIdByName(VcConnection vcConnection,
                                      String dsName,
                                      ManagedObjectReference[] datastoreMors) {
      // Passes a null cache, so a new DatastoreInfo is built for each candidate until the first
      // one whose name equals dsName.
      Optional<ManagedObjectReference> foundMor =
         Arrays.stream(datastoreMors).filter(
            dsMor -> getDatastore(vcConnection, dsMor.getValue(), null).name.equals(dsName))
         .findFirst();

      // No match, including a null dsName, ends in a RuntimeException.
      if (!foundMor.isPresent()) {
         log.error("Unable to find datastore id by name {}", dsName);
         throw new RuntimeException("Unable to find datastore id by name");
      }

      return foundMor.get().getValue();
   }

   /**
    * Get the VM home datastore id where the VM vmx file is located.
    */
   public String getVmxDatastore(VcConnection vcConnection,
                                 VirtualMachine vm) {
      // The bracketed name in the VM's vmx path is looked up among the datastores the VM reports.
      return getDatastoreIdByName(vcConnection,
                                  getDsNameFromPath(vm.getConfig().getFiles().getVmPathName()),
                                  vm.getDatastore());
   }

   public String getDatastoreParentId(VcConnection vcConnection,
                                      String datastoreMoId) {
      Datastore datastore = (Datastore) vcConnection.createStub(
                Datastore.class, datastoreMoId);

      String datastoreParentId = datastore.getParent().getValue();
      return datastoreParentId;
   }

   public String getDatastorePathStableName(String url) {
      return url.substring(url.indexOf("/vmfs/volumes/"));
   }

   public boolean isDatastorePathEmpty(DatastoreBrowser dsBrowser,
                                       String dsPath,
                                       Function<ManagedObjectReference, DatastoreBrowser.SearchResults> dsSearchTaskWaiter) {
      try {
         // Searches with no spec; the caller's waiter turns the returned task into its results.
         ManagedObjectReference searchTask = dsBrowser.search(dsPath, null);
         DatastoreBrowser.SearchResults searchResults = dsSearchTaskWaiter.apply(searchTask);
         // An empty file array also passes allMatch, so a folder counts as empty when it has no
         // file list or only dot-files ending in ".sf".
         boolean onlyVmfsMetadataFiles = searchResults.getFile() != null &&
                          Arrays.stream(searchResults.getFile())
                          .allMatch(
                             fileInfo -> fileInfo.getPath().startsWith(".") && fileInfo.getPath().endsWith(".sf"));
         return searchResults.getFile() == null || onlyVmfsMetadataFiles;
      } catch (Exception e) {
         log.error("Failed to check whether {} is empty because of", dsPath, e);
         // Any failure, including from the waiter, is wrapped so the caller's per-path handler
         // sees it.
         throw new GenericServerException(e);
      }
   }

   public boolean isTopLevelDirectory(String dsPath) {
      // "[ds1] rep/" normalizes to "rep/" and then "rep", which has no '/', so it is top-level;
      // "[ds1] rep/vm1" is not.
      return !removeTrailingSlash(normalizePath(dsPath)).contains("/");
   }

   public void removeEmptyDatastoreFolders(VcConnection vcConnection,
                                           Map<String, TreeSet<String>> dsId2dsFolders,
                                           Function<ManagedObjectReference, DatastoreBrowser.SearchResults> dsSearchTaskWaiter,
                                           BiConsumer<ManagedObjectReference, String> deleteTaskWaiter,
                                           BiConsumer<String, Exception> onFailedToDeleteDsPath,
                                           Runnable onFailedToDeletePathsForDsId) {
      // Both manager stubs are created once and shared across all datastores in this call.
      DatastoreNamespaceManager dsNamespaceManager =
                (DatastoreNamespaceManager) vcConnection.createStub(
                        DatastoreNamespaceManager.class,
                        vcConnection.getContent().getDatastoreNamespaceManager());
      FileManager fileManager = (FileManager) vcConnection.createStub(FileManager.class,
              vcConnection.getContent().getFileManager());

      for (String dsId : dsId2dsFolders.keySet()) {
         // A failure while setting up a datastore (stub, name, summary or datacenter lookup) skips
         // all its folders and runs onFailedToDeletePathsForDsId once.
         try {
            Datastore ds = (Datastore) vcConnection.createStub(Datastore.class, dsId);
            String dsName = ds.getName();
            Datastore.Summary dsSummary = ds.getSummary();
            DatastoreBrowser dsBrowser = (DatastoreBrowser) vcConnection.createStub(
                                                            DatastoreBrowser.class,
                                                            ds.getBrowser());
            ManagedObjectReference datacenter =
                              ManagedEntityHelper.getParentOfType(vcConnection, ds._getRef(), Datacenter.class);

            // The TreeSet order puts a subfolder before its parent, so deleting a child earlier in
            // the loop can leave the parent empty when its own emptiness is checked.
            for (String dsFolder : dsId2dsFolders.get(dsId)) {
               String dsPath = String.format("[%s] %s", dsName, dsFolder);

               try {
                  if (isDatastorePathEmpty(dsBrowser, dsPath, dsSearchTaskWaiter)) {
                     // An unknown summary type makes valueOf throw, which the per-path catch
                     // handles.
                     FileSystemVolume.FileSystemType dsFsType = FileSystemVolume.FileSystemType.valueOf(dsSummary.type);
                     // Empty top-level folders on vSAN are removed through the namespace manager
                     // using a UUID path. That path is converted from the stable /vmfs/volumes
                     // path plus the folder; all other folders go through a FileManager delete
                     // task.
                     if (isTopLevelDirectory(dsPath) &&
                         dsFsType == FileSystemVolume.FileSystemType.vsan) {
                        String stableDsNamespacePath = includeTrailingSlash(
                          getDatastorePathStableName(dsSummary.getUrl())) + dsFolder;
                        log.debug("Datastore folder: '{}'", dsFolder);
                        log.debug("Stable datastore namespace path: '{}'", stableDsNamespacePath);
                        String stableDsUuidPath =
                          dsNamespaceManager.ConvertNamespacePathToUuidPath(
                          datacenter, stableDsNamespacePath);
                        log.info("Deleting {}", stableDsUuidPath);
                        dsNamespaceManager.DeleteDirectory(datacenter, stableDsUuidPath);
                     } else {
                        log.info("Deleting {}", dsPath);

                        ManagedObjectReference deleteTask = fileManager.deleteFile(dsPath, datacenter);
                        deleteTaskWaiter.accept(deleteTask, dsPath);
                     }

                  } else {
                     log.debug("Not deleting {} because it is not empty", dsPath);
                  }
               } catch (Exception e) {
                  // A per-path failure is logged and reported, and the loop continues with the
                  // next folder.
                  log.warn("Failed to delete {}", dsPath, e);
                  try {
                     // A failing callback is only logged, so it cannot stop the remaining
                     // deletions.
                     onFailedToDeleteDsPath.accept(dsPath, e);
                  } catch (Exception callbackException) {
                     log.warn("Callback for on failed to delete {} also failed", dsPath, callbackException);
                  }
               }

            }
         } catch (Exception e) {
            log.warn("Failed to create stubs for {}, you must delete paths {} manually.", dsId, dsId2dsFolders.get(dsId).toString(), e);
            try {
               onFailedToDeletePathsForDsId.run();
            } catch (Exception callbackException) {
               log.warn("Callback for on failed to delete paths for ds id {} failed",
                 dsId, callbackException);
            }
         }
      }
   }

   public String getDatastorePath(String datastoreName, String datastoreFolder,
                                  String filename) {
      // getDatastorePath("ds1", "rep", "a.vmdk") gives "[ds1] rep/a.vmdk"; an empty folder gives
      // "[ds1] /a.vmdk".
      return String.format("[%s] %s%s", datastoreName,
                           includeTrailingSlash(datastoreFolder),
                           filename);
   }

   public String getVmxConfigFolder(VirtualMachine vm) {
      return getFolderFromPath(vm.getConfig().getFiles().getVmPathName());
   }

   private static class OrderBySubfolders implements Comparator<String> {
      /**
       * Orders paths in reverse lexicographic order, so that a subfolder
       * comes before its parent folder.
       *
       * Example: 'testvm/foo' comes before 'testvm', which comes before ''.
       */
      @Override
      public int compare(String dsPath1, String dsPath2) {
         // A prefix sorts before its extensions in natural order, so reversing it guarantees only
         // that a folder follows its own descendants: "b" still comes before "a/c". Equal paths
         // compare as 0, so a set keeps one copy.
         return dsPath2.compareTo(dsPath1);
      }
   }

   /**
    * Duplicate folders on the same datastore collapse into one entry, and the placement folder is
    * added even when no disk lives on that datastore.
    */
   public Map<String, TreeSet<String>> orderFoldersByDepth(List<ReplicaDiskInfo> locs,
                               String replicationPlacementDatastoreId,
                               String replicationPlacementDatastoreFolder) {

      /*
       * Create a mapping of dsId to dsFolders where all paths are
       * ordered most-deep-first.
       */
      Map<String, TreeSet<String>> dsIdToFolders = new HashMap<>();

      for (ReplicaDiskInfo diskInfo : locs) {
         TreeSet<String> dsFolders = dsIdToFolders.get(diskInfo.datastoreId);
         if (dsFolders == null) {
            dsFolders = new TreeSet<>(new OrderBySubfolders());
            dsIdToFolders.put(diskInfo.datastoreId, dsFolders);
         }

         // A disk at the datastore root yields "", which sorts after every other folder.
         String dsFolder = getFolderFromPath(diskInfo.datastorePath);
         dsFolders.add(dsFolder);
      }

      TreeSet<String> configFilesDsFolders =
         dsIdToFolders.get(replicationPlacementDatastoreId);
      if (configFilesDsFolders == null) {
         configFilesDsFolders = new TreeSet<>(new OrderBySubfolders());
         dsIdToFolders.put(replicationPlacementDatastoreId, configFilesDsFolders);
      }
      String configFilesDsFolder =
         removeLeadingSlash(replicationPlacementDatastoreFolder);
      configFilesDsFolders.add(configFilesDsFolder);

      return dsIdToFolders;
   }
}
