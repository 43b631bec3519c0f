/*
 * Reads, overwrites, creates and deletes datastore files over HTTP, mainly to get or set the
 * cloud.uuid entry of a VMX file. Every operation goes through datastoreRequest, which acquires a
 * monitoring connection and datastore client from vcConnector, builds the encoded request path,
 * runs the given HTTP call and closes both resources. replaceCloudUuidInVmx reads the whole file,
 * edits it as text and writes it back as two separate requests.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.replicator.api.exceptions.DatastoreFileAccessException;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatastoreVmxFileService {
   private static final Logger log = LoggerFactory.getLogger(DatastoreVmxFileService.class);

   @Autowired
   protected VcConnector vcConnector;
   @Autowired
   protected DatastoreHelper datastoreHelper;

   /**
    * Matches a line break, the cloud.uuid key with any non-word characters around it and the
    * equals sign, an opening quote, the value of word characters and hyphens, then the closing
    * quote. For a file line cloud.uuid = "ab-12" the uuid group is "ab-12"; the key and kava
    * groups keep the surrounding text on replacement. A leading line break is required, so an
    * entry on the very first line is not found.
    */
   private static final Pattern CLOUD_UUID_PATTERN = Pattern
         .compile("(?<key>\\R\\W*cloud\\.uuid\\W*=\\W*\")(?<uuid>[\\w-]*)(?<kava>\")");


   /**
    * Returns the first match's value, an empty string for empty quotes, or null when no entry
    * exists.
    */
   public String readCloudUuid(UUID managerId, String vcId, String dcPath, String dsName, String filePath) {
      String vmxContent = readFile(managerId, vcId, dcPath, dsName, filePath);
      final Matcher m = CLOUD_UUID_PATTERN.matcher(vmxContent);
      if (m.find()) {
         return m.group("uuid");
      } else {
         if (log.isTraceEnabled()) {
            log.trace("No cloud.uuid found for DC '{}', DS '{}', path '{}'", dcPath, dsName, filePath);
         }
         return null;
      }
   }


   public void replaceCloudUuidInVmx(UUID managerId,
                                     String vcId,
                                     String dcPath,
                                     String dsName,
                                     String filePath,
                                     String newUuid) {

      String content = readFile(managerId, vcId, dcPath, dsName, filePath);

      if (log.isTraceEnabled()) {
         log.trace("Read content: {}", content);
      }

      // Only the first entry is replaced. Without one, a new line is appended; e.g. newUuid "x"
      // adds a newline, cloud.uuid = "x" and a final newline. newUuid is placed in a replacement
      // template, so a $ or backslash in it would be read as a group reference or escape.
      final Matcher m = CLOUD_UUID_PATTERN.matcher(content);
      final String updatedContent =
            (m.find()) ? m.replaceFirst("${key}" + newUuid + "${kava}") : content +  "\ncloud.uuid = \"" + newUuid
                  + "\"\n";


      if (log.isTraceEnabled()) {
         log.trace("Uploading content: {}", updatedContent);
      }

      writeFile(managerId, vcId, dcPath, dsName, filePath, updatedContent);
   }

   /**
    * The body is copied inside the success callback because the client is closed once
    * datastoreRequest returns. The error callback logs and yields a DatastoreFileAccessException;
    * any failure ends up wrapped in GenericServerException. Bytes are decoded with the platform
    * default charset.
    */
   private String readFile(UUID managerId, String vcId, String dcPath, String dsName, String filePath) {
      try {
         final var byteArrayOutputStream = new ByteArrayOutputStream();
         datastoreRequest(managerId, vcId, dcPath, dsName, filePath, (client, requestPath) ->
               client.exchange(HttpMethod.GET, requestPath, null, null, null, null,
                     (hdrs, response) -> {
                        StreamUtil.copyStream(response, byteArrayOutputStream);
                        return response;
                     },
                     (responseCode, reason, headers, responseStream) -> {
                        log.error("Failed request for accessing file DC '{}' DS '{}' path'{}'. Status code '{}', reason '{}'.",
                              dcPath, dsName, filePath, responseCode, reason);
                        return new DatastoreFileAccessException(requestPath, vcId);
                     })
         );
         return new String(byteArrayOutputStream.toByteArray());
      } catch (Exception e) {
         throw new GenericServerException(e, "Error in reading from response body stream.");
      }
   }

   /**
    * Uploads content with PUT, encoded with the platform default charset, and returns the response
    * body as text. The status code is not checked here, and only body-read IO failures are wrapped
    * in GenericServerException; other exceptions propagate.
    */
   private String writeFile(UUID managerId,
                          String vcId,
                          String dcPath,
                          String dsName,
                          String filePath,
                          String content) {
      try {
         final var byteArrayOutputStream = new ByteArrayOutputStream();
         datastoreRequest(managerId, vcId, dcPath, dsName, filePath,
               (client, requestPath) -> {
                  Response<InputStream> response =
                        client.genericExchange(HttpMethod.PUT, requestPath, new ByteArrayInputStream(content.getBytes()), null);
                  try (InputStream body = (InputStream) response.body) {
                     byteArrayOutputStream.write(body.readAllBytes());
                  } catch (IOException e) {
                     throw new UncheckedIOException(e);
                  }
                  return response;
               }

         );
         return new String(byteArrayOutputStream.toByteArray());
      } catch (UncheckedIOException e) {
         throw new GenericServerException(e.getCause(), "Error in reading from response body stream.");
      }
   }

   /**
    * Creates the file by uploading empty content, overwriting whatever is already at that path,
    * and returns the response body text.
    */
   public String createFile(UUID managerId,
                               String vcId,
                               String dcPath,
                               String dsName,
                               String filePath) {

      return writeFile(managerId, vcId, dcPath, dsName, filePath, "");

   }

   /**
    * Sends DELETE with no body; the response is discarded.
    */
   public void deleteFile(UUID managerId,
                        String vcId,
                        String dcPath,
                        String dsName,
                        String filePath) {

      datastoreRequest(managerId, vcId, dcPath, dsName, filePath, (client, requestPath) -> {
         return client.genericExchange(HttpMethod.DELETE, requestPath, (InputStream) null, null);
      });
   }

private Response<InputStream> datastoreRequest(UUID managerId,
                                               String vcId,
                                               String dcPath,
                                               String dsName,
                                               String filePath,
                                               BiFunction<RestClient, String, Response<InputStream>> httpCall) {

   // try-with-resources closes dsClient before vcConn; the returned Response outlives both, so
   // callers must consume its body inside httpCall.
   try (final var vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId);
        final var dsClient = vcConnector.acquireVcDatastoreClient(vcId, vcConn)
   ) {
      // prepare the file request URI
      filePath = Arrays.stream(filePath.split("/")).map(s -> urlEncode(s)).collect(Collectors.joining("/"));
      // Each path segment was encoded separately so that slashes still separate segments; e.g. "my
      // vm/my vm.vmx" becomes "my+vm/my+vm.vmx", since URLEncoder encodes spaces as "+".
      String filePathWithSlash = datastoreHelper.includeLeadingSlash(filePath);
      String requestPath = String.format("%s?dcPath=%s&dsName=%s",
            filePathWithSlash,
            urlEncode(dcPath),
            urlEncode(dsName));
      return httpCall.apply(dsClient, requestPath);
   }
}

   /**
    * Encodes form-style with UTF-8; on UnsupportedEncodingException it logs and returns the input
    * unchanged.
    */
   protected String urlEncode(String str) {
      try {
         return URLEncoder.encode(str, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         log.debug("Unable to encode string {}", str, e);
         return str;
      }
   }
}
