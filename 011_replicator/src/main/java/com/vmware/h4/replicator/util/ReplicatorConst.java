package com.vmware.h4.replicator.util;

/** Constants shared between the onprem and !onprem replicator code */
public class ReplicatorConst {
    public static final String ONPREM = "onprem";
    /**
     * Evaluates to "!onprem", the negation of ONPREM.
     */
    public static final String NOT_ONPREM = "!" + ONPREM;
}
