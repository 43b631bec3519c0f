/*
 * Maps GET, POST and DELETE on a manager's placement path to PlacementRepo, keyed by the managerId
 * UUID taken from the URL. A read returns the stored ReplicationPlacementInfo. A write stores the
 * validated body and returns what the repo hands back. A delete answers 204 with no body.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.replicator.api.config.ReplicationPlacementInfo;
import com.vmware.h4.replicator.repo.PlacementRepo;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PlacementController extends ControllerBase {
   @Autowired
   protected PlacementRepo placementRepo;

   @H4RequestMapping(method = RequestMethod.GET, value="/managers/{managerId}/placement")
   public ReplicationPlacementInfo getReplicationPlacement(@PathVariable final UUID managerId) {
      return placementRepo.getReplicationPlacement(managerId);
   }

   @H4RequestMapping(method = RequestMethod.POST, value="/managers/{managerId}/placement")
   public ReplicationPlacementInfo setReplicationPlacement(@PathVariable final UUID managerId,
                                                           @Validated @RequestBody final ReplicationPlacementInfo placement) {
      // The response is the value the repo returns, not the incoming request body. Callers see the
      // placement as the repo holds it after the write.
      return placementRepo.setReplicationPlacement(managerId, placement);
   }


   /**
    * NO_CONTENT makes a successful delete answer 204 instead of the default 200 with an empty
    * body.
    */
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @H4RequestMapping(method = RequestMethod.DELETE, value="/managers/{managerId}/placement")
   public void deleteReplicationPlacement(@PathVariable final UUID managerId) {
      placementRepo.deleteReplicationPlacement(managerId);
   }
}
