/*
 * Holds a VM's start and stop settings (order, actions and delays) as columns embedded in the
 * table of whichever entity contains it. The constructor copies them in from the VmStartupInfo API
 * model, and toStartupInfo copies them back out.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A backend VmStartupInfo entity object, which is related to the Vm Embeddable type.
 */
@Embeddable
public class VmStartupInfoEntity {

    /**
     * The API field is called order but is stored as start_order; getOrder and toStartupInfo read
     * it back from here.
     */
    @Column(name = "start_order")
    private int startOrder;

    @Column(name = "start_action")
    private String startAction;

    @Column(name = "start_delay")
    private int startDelay;

    @Column(name = "stop_action")
    private String stopAction;

    @Column(name = "stop_delay")
    private int stopDelay;

    public VmStartupInfoEntity() {
    }

    /**
     * Copies each field one to one, so the API's order lands in startOrder.
     */
    public VmStartupInfoEntity(VmStartupInfo vmStartupInfo) {
        this.startOrder = vmStartupInfo.order;
        this.startAction = vmStartupInfo.startAction;
        this.startDelay = vmStartupInfo.startDelay;
        this.stopAction = vmStartupInfo.stopAction;
        this.stopDelay = vmStartupInfo.stopDelay;
    }

    public int getOrder() {
        return startOrder;
    }

    public String getStartAction() {
        return startAction;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public String getStopAction() {
        return stopAction;
    }

    public int getStopDelay() {
        return stopDelay;
    }

    /**
     * Arguments are positional in the order startOrder, startAction, startDelay, stopAction,
     * stopDelay. Swapping the two int delays or the two string actions would still compile but
     * would mix up the values.
     */
    public VmStartupInfo toStartupInfo() {
        return new VmStartupInfo(startOrder, startAction, startDelay, stopAction, stopDelay);
    }

    /**
     * Action strings are quoted in the output, e.g. VmStartupInfoEntity{startOrder=2,
     * startAction='A', startDelay=0, stopAction='B', stopDelay=5}, and a null action prints as
     * 'null'.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VmStartupInfoEntity{");
        sb.append("startOrder=").append(startOrder);
        sb.append(", startAction='").append(startAction).append('\'');
        sb.append(", startDelay=").append(startDelay);
        sb.append(", stopAction='").append(stopAction).append('\'');
        sb.append(", stopDelay=").append(stopDelay);
        sb.append('}');
        return sb.toString();
    }
}
