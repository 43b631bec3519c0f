/*
 * Maps client-side connection, TLS, timeout, parsing and syntax exceptions from
 * com.vmware.exception to the h4 API client exceptions with the same simple names. Each source
 * class is paired with a lambda that builds the GenericServerException to return. Only the DNS,
 * URI and URL entries copy anything from the caught exception: its host, uri or url field. Every
 * other entry builds its exception with no arguments, so the original message and cause are not
 * passed on.
 */
package com.vmware.h4.common.error.converters;

import static com.vmware.h4.common.error.converters.ExceptionConverter.converter;

import com.vmware.exception.CertificateMismatchException;
import com.vmware.exception.CommunicationException;
import com.vmware.exception.ConnectException;
import com.vmware.exception.ConnectTimeout;
import com.vmware.exception.ConnectionRefusedException;
import com.vmware.exception.DeserializationException;
import com.vmware.exception.DnsResolutionException;
import com.vmware.exception.GenericSSLException;
import com.vmware.exception.NoRouteToHostException;
import com.vmware.exception.ReadTimeoutException;
import com.vmware.exception.SSLHostnameVerificationException;
import com.vmware.exception.UriSyntaxException;
import com.vmware.exception.UrlSyntaxException;

import java.util.Arrays;
import java.util.List;

public class ClientExceptionConverter {

   /**
    * Arrays.asList gives a fixed-size list, so entries cannot be added or removed at runtime. Each
    * lambda builds a new exception on every call. Each lambda's parameter has the exact type of
    * its class literal, so fields such as e.host, e.uri and e.url can be read without a cast.
    */
   public static final List<ExceptionConverter> CLIENT_CONVERTERS = Arrays.asList(
      converter(CertificateMismatchException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.CertificateMismatchException()),
      converter(CommunicationException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.CommunicationException()),
      converter(ConnectionRefusedException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.ConnectionRefusedException()),
      converter(ConnectTimeout.class, e -> new com.vmware.h4.api.error.exceptions.client.ConnectTimeout()),
      converter(DeserializationException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.DeserializationException()),
      converter(com.vmware.exception.DnsResolutionException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.DnsResolutionException(e.host)),
      converter(ConnectException.class, e -> new com.vmware.h4.api.error.exceptions.client.ConnectException()),
      converter(NoRouteToHostException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.NoRouteToHostException()),
      converter(ReadTimeoutException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.ReadTimeoutException()),
      converter(GenericSSLException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.GenericSSLException()),
      converter(SSLHostnameVerificationException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.SSLHostnameVerificationException()),
      converter(UriSyntaxException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.UriSyntaxException(e.uri)),
      converter(UrlSyntaxException.class,
         e -> new com.vmware.h4.api.error.exceptions.client.UrlSyntaxException(e.url))
   );
}
