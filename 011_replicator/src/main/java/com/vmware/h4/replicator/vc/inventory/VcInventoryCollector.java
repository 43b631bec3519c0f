/*
 * Lists the direct children of one vCenter inventory container, or a given set of entities, and
 * reads each one's name through the property collector. The folder type given at construction
 * decides two things. For HOST, VM and DATASTORE it decides which child types a container view
 * over the first reference shows. It also decides which types get their name property read. For
 * MOID_LIST no view is made and each reference is read directly. The inherited refresher calls
 * getFilterSpec to build the query and toEntityInfos to turn the result into inventory items that
 * all carry the same parent id.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.replicator.api.inventory.VcEntityType;
import com.vmware.h4.replicator.api.inventory.VcInventoryItem;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class VcInventoryCollector extends VimPCEntityRefresher<VcInventoryItem> {
   /**
    * Only the name property is requested, so each returned property set holds one value and
    * convert can read index 0.
    */
   private static final String[] PROPERTIES = new String[]{"name"};
   /**
    * Drives both switches in getFilterSpec: which types the container view lists and which
    * property specs are sent.
    */
   private final VcInventoryService.FOLDER_TYPE traverseFolderType;
   /**
    * Set as the parent id of every item this collector returns.
    */
   private final String parentId;
   private final VcConnection vc;
   private final TypeName folderType;
   private final TypeName storagePodType;
   private final TypeName datastoreType;
   private final TypeName datacenterType;
   private final TypeName containerViewType;
   private final TypeName computeResourceType;
   private final TypeName resourcePoolType;
   private final TypeName managedEntityType;

   public VcInventoryCollector(VcInventoryService.FOLDER_TYPE traverseFolderType, String parentId, VcConnection vc, ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
      super(99);
      this.traverseFolderType = traverseFolderType;
      this.parentId = parentId;
      this.vc = vc;
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      // Type names are resolved once here and reused for every filter spec built later.
      this.folderType = pcUtil.getTypeName(Folder.class);
      this.storagePodType = pcUtil.getTypeName(StoragePod.class);
      this.datastoreType = pcUtil.getTypeName(Datastore.class);
      this.datacenterType = pcUtil.getTypeName(Datacenter.class);
      this.containerViewType = pcUtil.getTypeName(ContainerView.class);
      this.computeResourceType = pcUtil.getTypeName(ComputeResource.class);
      this.resourcePoolType = pcUtil.getTypeName(ResourcePool.class);
      this.managedEntityType = pcUtil.getTypeName(ManagedEntity.class);
   }

   /**
    * Returns null when there are no references. For the view-based folder types only refs.get(0)
    * is used, and a non-recursive container view over it lists only its direct children of the
    * chosen types. For example, with VM a folder holding two subfolders and one datacenter yields
    * those three entities, each read for its name.
    */
   @Override
   protected FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      if (refs.isEmpty()) {
         return null;
      } else {
         ViewManager viewManager = (ViewManager)this.vc.createStub(ViewManager.class, this.vc.getContent().getViewManager());
         ManagedObjectReference viewRef = null;
         if (VcInventoryService.FOLDER_TYPE.HOST.equals(this.traverseFolderType)) {
            viewRef = viewManager.createContainerView(refs.get(0), new TypeName[]{this.folderType, this.datacenterType, this.computeResourceType, this.resourcePoolType}, false);
         } else if (VcInventoryService.FOLDER_TYPE.VM.equals(this.traverseFolderType)) {
            viewRef = viewManager.createContainerView(refs.get(0), new TypeName[]{this.folderType, this.datacenterType}, false);
         } else if (VcInventoryService.FOLDER_TYPE.DATASTORE.equals(this.traverseFolderType)) {
            viewRef = viewManager.createContainerView(refs.get(0), new TypeName[]{this.folderType, this.datacenterType, this.storagePodType, this.datastoreType}, false);
         }

         ObjectSpec[] objSpecs = null;
         if (viewRef != null) {
            // Follows the view's view property to the objects it lists; the view itself is marked
            // skip in the object spec, so only its contents are reported.
            TraversalSpec tSpec = new TraversalSpec("vcFolders", this.containerViewType, "view", false, null);
            objSpecs = new ObjectSpec[]{new ObjectSpec(viewRef, true, new SelectionSpec[]{tSpec})};
         } else {
            // No container view for this folder type: collect the given references directly
            objSpecs = refs.stream().map((moref) -> {
               return new ObjectSpec(moref, false, new SelectionSpec[0]);
            }).toArray((size) -> {
               return new ObjectSpec[size];
            });
         }

         // Every property spec asks for the same single name property; only the set of types
         // differs per folder type.
         PropertySpec folderSpec = new PropertySpec(this.folderType, false, PROPERTIES);
         PropertySpec dcSpec = new PropertySpec(this.datacenterType, false, PROPERTIES);
         PropertySpec computeSpec = new PropertySpec(this.computeResourceType, false, PROPERTIES);
         PropertySpec resPoolSpec = new PropertySpec(this.resourcePoolType, false, PROPERTIES);
         PropertySpec datastoreSpec = new PropertySpec(this.datastoreType, false, PROPERTIES);
         PropertySpec storagePodSpec = new PropertySpec(this.storagePodType, false, PROPERTIES);
         // ManagedEntity is the base of all the listed kinds, so in the MOID list case the name of
         // any referenced entity is read whatever its concrete type.
         PropertySpec moidListSpec = new PropertySpec(this.managedEntityType, false, PROPERTIES);
         PropertySpec[] propertySpec = null;
         // Each property spec list mirrors the type list given to the container view above, so
         // every kind of child the view shows has its name read.
         if (VcInventoryService.FOLDER_TYPE.HOST.equals(this.traverseFolderType)) {
            propertySpec = new PropertySpec[]{computeSpec, resPoolSpec, folderSpec, dcSpec};
         } else if (VcInventoryService.FOLDER_TYPE.VM.equals(this.traverseFolderType)) {
            propertySpec = new PropertySpec[]{folderSpec, dcSpec};
         } else if (VcInventoryService.FOLDER_TYPE.DATASTORE.equals(this.traverseFolderType)) {
            propertySpec = new PropertySpec[]{folderSpec, dcSpec, datastoreSpec, storagePodSpec};
         } else if (VcInventoryService.FOLDER_TYPE.MOID_LIST.equals(this.traverseFolderType)) {
            propertySpec = new PropertySpec[]{moidListSpec};
         }

         return new FilterSpec(propertySpec, objSpecs, true);
      }
   }

   /**
    * Objects returned with no property set are dropped before conversion, because convert reads
    * the first property value directly.
    */
   @Override
   protected List<VcInventoryItem> toEntityInfos(VlsiSettings conSettings, RetrieveResult rr) {
      return Arrays.stream(rr.getObjects()).filter((obj) -> obj.getPropSet() != null).map(this::convert).collect(Collectors.toList());
   }

   /**
    * The moref type string must equal a VcEntityType constant name exactly, or valueOf throws and
    * the whole conversion fails.
    */
   private VcInventoryItem convert(ObjectContent obj) {
      String name = (String)obj.getPropSet()[0].getVal();
      return new VcInventoryItem(obj.getObj().getValue(), VcEntityType.valueOf(obj.getObj().getType()), this.parentId, name, null);
   }
}
