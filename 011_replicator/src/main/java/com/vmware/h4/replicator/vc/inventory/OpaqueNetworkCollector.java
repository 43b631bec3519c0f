/*
 * Finds opaque networks and returns each one's managed object id, opaque network id and name.
 * getFilterSpec picks one of two starting modes from the first reference. If that reference is a
 * container view, the filter walks the view's contents. Otherwise every reference is treated as a
 * virtual machine and its "network" property is followed. In both modes only the summary property
 * of OpaqueNetwork objects is requested, and convert takes the id and name from that summary.
 */
package com.vmware.h4.replicator.vc.inventory;

import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 *
 * Class that fetches information about the opaque networks starting from {@link com.vmware.vim.binding.vim.view.ContainerView} with Opaque networks property collector,
 * or from {@link com.vmware.vim.binding.vim.VirtualMachine} with virtual machine property collector.
 */
public class OpaqueNetworkCollector extends VimPCEntityRefresher<OpaqueNetworkCollector.OpaqueNetwork> {
   private final TypeName containerViewType;
   private final TypeName vmType;
   private final TypeName opaqueNetworkType;
   /**
    * The single property requested, so convert reads it at index 0.
    */
   private static final String SUMMARY_PROP = "summary";

   public OpaqueNetworkCollector(ResourceFactory<VcConnection, VlsiSettings> vcFactory, PropertyCollectorUtil pcUtil) {
      super(99);
      this.vcFactory = vcFactory;
      this.pcUtil = pcUtil;
      this.containerViewType = pcUtil.getTypeName(ContainerView.class);
      this.vmType = pcUtil.getTypeName(VirtualMachine.class);
      this.opaqueNetworkType = pcUtil.getTypeName(com.vmware.vim.binding.vim.OpaqueNetwork.class);
   }

   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      // With no starting reference there is nothing to traverse, so no filter spec is built.
      if (refs.isEmpty()) {
         return null;
      }

      PropertyCollector.ObjectSpec[] objSpecs = null;
      // The mode is chosen by comparing the first ref's type string with the ContainerView type
      // name. In view mode any other refs are ignored.
      if (containerViewType.getName().equals(refs.get(0).getType())) {
         // Opaque network collection starts from the container view
         PropertyCollector.TraversalSpec viewTSpec = new PropertyCollector.TraversalSpec("viewTraversal",
               containerViewType,
               "view",
               false, null);
         // skip = true keeps the container view itself out of the results.
         objSpecs = new PropertyCollector.ObjectSpec[] {
               new PropertyCollector
                     .ObjectSpec(refs.get(0), true, new PropertyCollector.SelectionSpec[] { viewTSpec })};
      } else {
         // Opaque network collection starts from the virtual machines
         PropertyCollector.TraversalSpec vmTSpec = new PropertyCollector.TraversalSpec("vmTraversal",
               vmType,
               "network",
               false, null);
         // Builds one ObjectSpec per ref, all sharing vmTSpec. skip = false still yields no VM
         // properties, because the property spec names only OpaqueNetwork.
         objSpecs = refs.stream().map(ref -> new PropertyCollector
               .ObjectSpec(ref, false, new PropertyCollector.SelectionSpec[] { vmTSpec }))
               .toArray(PropertyCollector.ObjectSpec[]::new);
      }

      PropertyCollector.PropertySpec[] propertySpec = getPropertySpec();
      return new PropertyCollector.FilterSpec(propertySpec, objSpecs, true);

   }

   protected PropertyCollector.PropertySpec[] getPropertySpec() {
      PropertyCollector.PropertySpec networkSpec = new PropertyCollector.PropertySpec(opaqueNetworkType, false,
            new String[] {SUMMARY_PROP});
      return new PropertyCollector.PropertySpec[]{networkSpec};
   }

   @Override
   protected List<OpaqueNetwork> toEntityInfos(VlsiSettings conSettings, PropertyCollector.RetrieveResult rr) {
      return Arrays.stream(rr.getObjects()).map(this::convert).collect(Collectors.toList());
   }

   private OpaqueNetwork convert(PropertyCollector.ObjectContent obj) {
      // The value of the first property is cast straight to OpaqueNetwork.Summary.
      com.vmware.vim.binding.vim.OpaqueNetwork.Summary summary = (com.vmware.vim.binding.vim.OpaqueNetwork.Summary) obj.getPropSet()[0].getVal();
      return new OpaqueNetwork(obj.getObj().getValue(), summary.opaqueNetworkId, summary.name);
   }

   /**
    * Value object to represent the Opaque network
    */
   public static final class OpaqueNetwork {
      public final String moId;
      public final String opaqueNetworkId;
      public final String name;

      /**
       * moId is the managed object value, not the opaque network id that the summary supplies.
       */
      public OpaqueNetwork(String moId, String opaqueNetworkId, String name) {
         this.moId = moId;
         this.opaqueNetworkId = opaqueNetworkId;
         this.name = name;
      }

      @Override
      public boolean equals(Object o) {
         // Two instances are equal when all three fields are equal. Because Objects.equals is
         // used, a null field matches a null field.
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         OpaqueNetwork that = (OpaqueNetwork) o;
         return Objects.equals(moId, that.moId) &&
               Objects.equals(opaqueNetworkId, that.opaqueNetworkId) &&
               Objects.equals(name, that.name);
      }

      @Override
      public int hashCode() {
         return Objects.hash(moId, opaqueNetworkId, name);
      }

      @Override
      public String toString() {
         return "OpaqueNetwork{" +
               "moId='" + moId + '\'' +
               ", opaqueNetworkId='" + opaqueNetworkId + '\'' +
               ", name='" + name + '\'' +
               '}';
      }
   }
}
