// Stand-in for the REST client library's RequestHelper: builds request paths and query strings, and downloads
// response bodies to files or streams through a RestClient.
package com.vmware.rest.client.util;

import com.vmware.exception.CommunicationException;
import com.vmware.exception.UriSyntaxException;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.RequestBodyProvider;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.json.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public final class RequestHelper {

    private RequestHelper() {
    }

    /** "/a/{id}/b/{name}" gives "/a/%s/b/%s", for String.format. */
    public static String pathToFmt(String path) {
        return path.replaceAll("\\{[^/{}]*}", "%s");
    }

    /** A query pair; the value is written with toString (null stays null). */
    public static NameValuePair buildNameValuePair(String name, Object value) {
        return new BasicNameValuePair(name, value == null ? null : value.toString());
    }

    /** The path with one query parameter; a null value or an empty Optional adds none. */
    public static URI buildUri(String path, String name, Object value) {
        List<NameValuePair> pairs = new ArrayList<>();
        Object v = value instanceof Optional ? ((Optional<?>) value).orElse(null) : value;
        if (v != null) {
            pairs.add(buildNameValuePair(name, v));
        }
        return buildUri(path, pairs);
    }

    /** The path (which may already carry a query) with the pairs added to its query, in order. */
    public static URI buildUri(String path, List<NameValuePair> pairs) {
        try {
            URIBuilder builder = new URIBuilder(path);
            if (pairs != null) {
                builder.addParameters(pairs);
            }
            return builder.build();
        } catch (URISyntaxException e) {
            throw new UriSyntaxException(path, e);
        }
    }

    /** URL-encodes a query value (UTF-8). */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static byte[] fileToByteArray(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void downloadFile(RestClient client, String uri, Map<String, List<String>> headers, File file) {
        downloadFile(client, uri, headers, file, null);
    }

    /** GETs uri and writes the body to file; onProgress runs after every megabyte written. */
    public static void downloadFile(RestClient client, String uri, Map<String, List<String>> headers, File file,
                                    Runnable onProgress) {
        try (OutputStream os = new FileOutputStream(file)) {
            download(client, uri, headers, os, onProgress);
        } catch (IOException e) {
            throw new CommunicationException("Cannot write " + file, e);
        }
    }

    public static void downloadFileToOutputStream(RestClient client, String uri, Map<String, List<String>> headers,
                                                  OutputStream os) {
        download(client, uri, headers, os, null);
    }

    private static void download(RestClient client, String uri, Map<String, List<String>> headers, OutputStream os,
                                 Runnable onProgress) {
        Response<InputStream> response = client.genericExchange(HttpMethod.GET, uri, (RequestBodyProvider) null, headers);
        client.convert(response, null, (hdrs, in) -> {
            byte[] buffer = new byte[64 * 1024];
            long sinceProgress = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                sinceProgress += n;
                if (onProgress != null && sinceProgress >= 1024 * 1024) {
                    sinceProgress = 0;
                    onProgress.run();
                }
            }
            return null;
        }, null);
    }
}
