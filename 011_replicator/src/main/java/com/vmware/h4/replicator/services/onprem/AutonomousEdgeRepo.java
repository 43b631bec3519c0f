/*
 * Stores autonomous edge registrations through the edge and manager repositories and turns stored
 * entities into AutonomousEdgeInfo for callers. Each public method runs in its own transaction,
 * read-only for list and get. Adding an edge first resolves its manager so the new entity can
 * reference it. Update, get and remove look the edge up by id and throw
 * AutonomousEdgeNotFoundException when it is absent. Spec values, including the password, are
 * saved exactly as given, so any encryption has to happen in the caller before add or update.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeAddSpec;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeUpdateSpec;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeNotFoundException;
import com.vmware.h4.replicator.api.exceptions.ManagerNotFoundException;
import com.vmware.h4.replicator.model.AutonomousEdgeEntity;
import com.vmware.h4.replicator.model.AutonomousEdgeRepository;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("onprem")
public class AutonomousEdgeRepo {

   @Autowired
   protected AutonomousEdgeRepository autonomousEdgeRepository;

   @Autowired
   protected ManagerRepository managerRepository;

   @Transactional(readOnly = true)
   public List<AutonomousEdgeInfo> listEdges() {
      return autonomousEdgeRepository.findAll().stream()
              .map(AutonomousEdgeEntity::toAutonomousEdge)
              .collect(Collectors.toList());
   }

   @Transactional
   public AutonomousEdgeInfo addEdge(AutonomousEdgeAddSpec addSpec) {
      // An unknown manager id stops the add before any entity is built and raises
      // ManagerNotFoundException carrying the id as text.
      ManagerEntity manager = managerRepository.findById(addSpec.managerId)
              .orElseThrow(() -> new ManagerNotFoundException(addSpec.managerId.toString()));

      AutonomousEdgeEntity entity = new AutonomousEdgeEntity(
              UUID.randomUUID(),
              manager,
              addSpec.vcUuid,
              addSpec.moId,
              addSpec.apiUrl,
              addSpec.thumbprint,
              addSpec.username,
              addSpec.password,
              addSpec.name,
              addSpec.description);

      return autonomousEdgeRepository.save(entity).toAutonomousEdge();
   }

   @Transactional
   public AutonomousEdgeInfo updateEdge(UUID id, AutonomousEdgeUpdateSpec update) {
      AutonomousEdgeEntity entity = autonomousEdgeRepository.findById(id)
              .orElseThrow(() -> new AutonomousEdgeNotFoundException(id.toString()));

      // Only these six fields can change; the manager, vCenter UUID and moId keep the values they
      // had at registration.
      entity.setApiUrl(update.apiUrl);
      entity.setThumbprint(update.thumbprint);
      entity.setUsername(update.username);
      entity.setPassword(update.password);
      entity.setName(update.name);
      entity.setDescription(update.description);

      return autonomousEdgeRepository.save(entity).toAutonomousEdge();
   }

   @Transactional(readOnly = true)
   public AutonomousEdgeInfo getEdge(UUID id) {
      return autonomousEdgeRepository.findById(id)
              .orElseThrow(() -> new AutonomousEdgeNotFoundException(id.toString()))
              .toAutonomousEdge();
   }

   @Transactional
   public void removeEdge(UUID id) {
      // Loading the entity first means that removing an unknown id raises
      // AutonomousEdgeNotFoundException instead of doing nothing.
      AutonomousEdgeEntity entity = autonomousEdgeRepository.findById(id)
              .orElseThrow(() -> new AutonomousEdgeNotFoundException(id.toString()));
      autonomousEdgeRepository.delete(entity);
   }
}
