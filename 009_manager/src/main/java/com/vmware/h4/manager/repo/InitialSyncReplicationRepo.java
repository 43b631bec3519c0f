/*
 * Sets the initial sync time on a batch of replications, splitting the ID list into IN-clause
 * pages so that no single update query gets an unbounded ID list.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.manager.jpa.ReplicationRepository;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Updates the initial sync time of replications using the JPA replication repository
 */
@Repository
public class InitialSyncReplicationRepo {

    /********************************************  Beans ********************************************/

    @Autowired
    protected ReplicationRepository repo;

    /**
     * Splits the ID list into pages and runs the update below once per page.
     */
    @Autowired
    protected PagingUtil pagingUtil;

    /********************************************  Functionality ********************************************/

    @Transactional
    public void updateInitialSyncAt(List<String> replicationIds, Date date) {
        // Each page holds up to 100 IDs and gets the same date; because the method is
        // @Transactional, all page updates belong to one transaction.
        pagingUtil.pagedInClause(replicationIds, 100, rns -> repo.updateInitialSyncAt(rns, date));
    }
}
