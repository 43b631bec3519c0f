/*
 * Supplies the list of exception converters that turn an autonomous edge authentication failure
 * into the replicator API's authentication failure exception, carrying over the original
 * exception's URL.
 */
package com.vmware.h4.replicator.converters;

import com.vmware.h4.common.error.converters.ExceptionConverter;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeAuthenticationFailureException;
import com.vmware.nsx.autonomous.edge.exception.AutonomousEdgeAuthenticationException;

import java.util.Arrays;
import java.util.List;

public class AutonomousEdgeExceptionConverter {

   public static final List<ExceptionConverter> AUTONOMOUS_EDGE_CONVERTERS = Arrays.asList(
         ExceptionConverter.converter(AutonomousEdgeAuthenticationException.class, e -> new AutonomousEdgeAuthenticationFailureException(e.url))
   );
}
