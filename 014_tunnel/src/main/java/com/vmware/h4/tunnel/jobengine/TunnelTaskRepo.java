/*
 * Binds the generic task repository to the tunnel's own task table. The constructor passes the
 * Spring Data repository and the error, paging, transaction and result helpers to the base class.
 * newTaskEntity gives the base class new TunnelTaskEntity instances.
 */
package com.vmware.h4.tunnel.jobengine;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.tunnel.jobengine.jpa.TunnelJpaTaskRepository;
import com.vmware.h4.tunnel.jobengine.jpa.TunnelTaskEntity;
import com.vmware.task.rest.client.TaskResultHelper;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class TunnelTaskRepo<R> extends TaskRepo<R, TunnelTaskEntity> {

    public TunnelTaskRepo(TunnelJpaTaskRepository jpaManagerTaskRepository,
                          GenericServerExceptionProvider serverExceptionProvider,
                          ApiErrorProvider apiErrorProvider,
                          PagingUtil pagingUtil,
                          TransactionTemplate transactionTemplate,
                          TaskResultHelper taskResultHelper) {
        super(jpaManagerTaskRepository, serverExceptionProvider, apiErrorProvider, pagingUtil, transactionTemplate,
                taskResultHelper);
    }

    /**
     * Each call returns a new, empty entity; R stays generic, so one bean can be injected as
     * TunnelTaskRepo<?> for any result type.
     */
    @Override
    public TunnelTaskEntity newTaskEntity() {
        return new TunnelTaskEntity();
    }
}
