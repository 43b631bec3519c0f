/*
 * Keeps NSX-V manager records in the database and returns them as NsxvManagerInfo.
 * syncNsxvManagers reconciles the stored rows with a map keyed by manager id: it deletes rows
 * missing from the map, updates matching rows and inserts new ones through addOrUpdate. The
 * remaining methods read one manager or all of them, or save a single info.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.cloud.api.exceptions.NsxvManagerNotFound;
import com.vmware.h4.cloud.api.model.NsxvManagerInfo;
import com.vmware.h4.cloud.model.NsxvManagerEntity;
import com.vmware.h4.cloud.model.NsxvManagerRepository;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class NsxvManagerRepo {

    @Autowired
    private NsxvManagerRepository nsxvManagerRepository;

    /**
     * Throws NsxvManagerNotFound with the id as text when no row exists.
     */
    @Transactional(readOnly = true)
    public NsxvManagerInfo getNsxvManager(UUID id) {
        return nsxvManagerRepository.findById(id)
                .orElseThrow(() -> new NsxvManagerNotFound(id.toString()))
                .toNsxvManager();
    }

    /**
     * Example: stored {A, B} and map {B, C} give A deleted, B updated and C added. Updates copy
     * name, address, username and vcName only, so the thumbprint, password and vcUuid of existing
     * rows stay as stored.
     */
    @Transactional
    public void syncNsxvManagers(Map<UUID, NsxvManagerInfo> vcdNsxvs) {
        var dbNsxvs = nsxvManagerRepository
                .findAll()
                .stream()
                .collect(Collectors.toMap(nsxv -> nsxv.getId(), nsxv -> nsxv));

        for (NsxvManagerEntity nsxv : dbNsxvs.values()) {
            if (!vcdNsxvs.containsKey(nsxv.getId())) {
                nsxvManagerRepository.delete(nsxv);
            } else {
                var vcdNsxv = vcdNsxvs.get(nsxv.getId());
                nsxv.setName(vcdNsxv.name);
                nsxv.setAddress(vcdNsxv.address);
                nsxv.setUsername(vcdNsxv.username);
                nsxv.setVcName(vcdNsxv.vcName);
                nsxvManagerRepository.save(nsxv);
            }
        }

        // Map keys absent from dbNsxvs are new managers. dbNsxvs is a snapshot taken before the
        // loop, so deletions do not change this check.
        vcdNsxvs.entrySet().forEach(entry -> {
            if (!dbNsxvs.containsKey(entry.getKey())) {
                this.addOrUpdate(entry.getValue());
            }
        });
    }

    @Transactional(readOnly = true)
    public List<NsxvManagerInfo> listNsxvManagers() {
        return nsxvManagerRepository
                .findAll()
                .stream()
                .map(nsxvEntity -> nsxvEntity.toNsxvManager())
                .collect(Collectors.toList());
    }

    /**
     * Builds a fresh entity from every field of the info, including thumbprint and password, saves
     * it under the given id, and returns the saved entity's view.
     */
    @Transactional
    public NsxvManagerInfo addOrUpdate(NsxvManagerInfo nsxvManager) {
        var entity = new NsxvManagerEntity(nsxvManager.id,
                nsxvManager.name,
                nsxvManager.address,
                nsxvManager.thumbprint,
                nsxvManager.username,
                nsxvManager.password,
                nsxvManager.vcUuid,
                nsxvManager.vcName);
        return nsxvManagerRepository.save(entity).toNsxvManager();
    }

}
