/*
 * Maps SSO client failures to h4 exceptions. A failed authentication becomes
 * RemoteAuthenticationFailureException, and a server communication failure becomes
 * FailedToCreateLookupServiceGateway. Both targets take no arguments, so the original message and
 * cause are not passed on.
 */
package com.vmware.h4.common.error.converters;

import static com.vmware.h4.common.error.converters.ExceptionConverter.converter;

import com.vmware.h4.exceptions.common.FailedToCreateLookupServiceGateway;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;

import java.util.Arrays;
import java.util.List;

public class SsoConverter {

   public static final List<ExceptionConverter> SSO_CONVERTERS = Arrays.asList(
      converter(AuthenticationFailedException.class, e -> new RemoteAuthenticationFailureException()),
      converter(ServerCommunicationException.class, e -> new FailedToCreateLookupServiceGateway())
   );
}
