package com.vmware.h4.replicator.vc.monitoring;

import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Refreshes entity data from a VC through its PropertyCollector, asking for at most
 * maxEntitiesPerCall references per retrieve call.
 */
public abstract class VimPCEntityRefresher<ENTITY_INFO> implements
      VimEntityRefresher<ENTITY_INFO> {

   protected static final Logger log = LoggerFactory
         .getLogger(VimPCEntityRefresher.class);

   protected final int maxEntitiesPerCall;

   @Autowired
   protected ResourceFactory<VcConnection, VlsiSettings> vcFactory;

   @Autowired
   protected PropertyCollectorUtil pcUtil;

   /**
    * Must be positive. With zero or less, the paging loop never advances.
    */
   public VimPCEntityRefresher(final int maxEntitiesPerCall) {
      this.maxEntitiesPerCall = maxEntitiesPerCall;
   }

   /**
    * Creates a PropertyCollector FilterSpec to retrieve data for the given
    * references.
    * 
    * @param refs
    *           to retrieve the filter spec for
    * @return PC Filter spec to retrieve the data
    */
   protected abstract PropertyCollector.FilterSpec getFilterSpec(
         final List<ManagedObjectReference> refs);

   /**
    * Assembles a list of info objects from the given retrieve result.
    * 
    * @param con
    *           The VC from which the data was retrieved.
    * @param rr
    *           the retrieve result used to assemble the objects.
    * @return The list of assembled info objects. Could be empty but not
    *         <code>null</code>
    */
   protected abstract List<ENTITY_INFO> toEntityInfos(VlsiSettings con,
         PropertyCollector.RetrieveResult rr);

   @Override
   public List<ENTITY_INFO> refresh(final VlsiSettings conSettings,
         final List<ManagedObjectReference> refs) {
      log.debug("Retrieving properties for a vc: " + conSettings);
      // The connection is closed only after every page has been retrieved, because the collector
      // stub uses it.
      try (VcConnection vc = vcFactory.acquire(conSettings)) {
         PropertyCollector pc = getPropertyCollector(vc);
         final List<ENTITY_INFO> allFoundEntities = new ArrayList<>();

         this.withPaging(refs, page -> {
            PropertyCollector.RetrieveResult rr = null;
            // use a single property collector per vc - for all its vms
            final PropertyCollector.FilterSpec filter = getFilterSpec(page);
            // A null filter means this page has nothing to retrieve and adds no entries.
            if (filter != null) {
               rr = pc.retrievePropertiesEx(
                     new PropertyCollector.FilterSpec[] { filter },
                     new PropertyCollector.RetrieveOptions());
            }
            if (rr != null) {
               allFoundEntities.addAll(toEntityInfos(conSettings, rr));
               // The server may split a result. A non-null token means more objects are waiting,
               // so each page is read until the token is null.
               while (rr.getToken() != null) {
                  rr = pc.continueRetrievePropertiesEx(rr.getToken());
                  allFoundEntities.addAll(toEntityInfos(conSettings, rr));
               }
            } // if there are no vms, we return an empty result
            // The container views the filter reads through are used for this page alone.
            if (filter != null) {
               for (PropertyCollector.ObjectSpec objectSpec : filter.getObjectSet()) {
                  if (pcUtil.getTypeName(ContainerView.class).getName().equals(objectSpec.getObj().getType())) {
                     vc.createStub(ContainerView.class, objectSpec.getObj()).destroyView();
                  }
               }
            }
         });

         return allFoundEntities;
      } catch (InvalidProperty e) {
         log.error("Invalid PropertyCollector Filter used.", e);
         throw new RuntimeException("Invalid PropertyCollector filter", e);
      } catch (Exception e) {
         log.error("Unable to retrieve properties for VC: " + conSettings, e);
         return Collections.emptyList();
      }
   }

   /**
    * Executes the refresher for all entities in multiple calls (paging).
    * 
    * @param allEntities
    * @param pageRefresher
    */
   protected void withPaging(final List<ManagedObjectReference> allEntities,
         final EntityPageRefresher pageRefresher) throws Exception {
      int page = 0;
      int total = allEntities.size();
      // For example, 250 refs with a maximum of 100 give pages [0,100), [100,200) and [200,250).
      // An empty list makes no call.
      while (page < total) {
         int end = page + maxEntitiesPerCall;
         if (end > total) {
            end = total;
         }
         // subList is a view, so allEntities must not be structurally changed while a page is
         // refreshed.
         final List<ManagedObjectReference> pageData = allEntities.subList(page,
               end);
         pageRefresher.refresh(pageData);
         page = end;
      }
   }

   /**
    * Retrieves the property collector instance for the given vc connection.
    * 
    * @param con
    *           connection to the vc for which the property collector is needed
    * @return property collector instance for the given vc connection
    */
   protected static PropertyCollector getPropertyCollector(final VcConnection con) {
      // A new stub bound to the VC's PropertyCollector is created on each call.
      PropertyCollector defaultCollector = con.createStub(
            PropertyCollector.class, con.getContent().getPropertyCollector());
      return defaultCollector;
   }

   /**
    * Action interface to be invoked per page.
    */
   protected static interface EntityPageRefresher {
      /**
       * Refreshes the data for the page.
       * 
       * @param pageData
       * @throws Exception
       */
      void refresh(final List<ManagedObjectReference> pageData)
            throws Exception;
   }

}
