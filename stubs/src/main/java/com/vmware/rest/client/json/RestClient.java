// Stand-in for the REST client library's RestClient: sends JSON requests to paths below a base URI with Apache
// httpclient 4 and reads the answers with Jackson. A failed status is turned into an exception by the error
// deserializer; transport failures become com.vmware.exception.* exceptions.
package com.vmware.rest.client.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.exception.CertificateMismatchException;
import com.vmware.exception.CommunicationException;
import com.vmware.exception.ConnectTimeout;
import com.vmware.exception.ConnectionRefusedException;
import com.vmware.exception.DnsResolutionException;
import com.vmware.exception.GenericSSLException;
import com.vmware.exception.NoRouteToHostException;
import com.vmware.exception.ReadTimeoutException;
import com.vmware.exception.SSLHostnameVerificationException;
import com.vmware.exception.UriSyntaxException;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.exception.UnexpectedJsonResponseStatusError;
import com.vmware.rest.client.exception.UnexpectedResponseStatusError;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.RequestBodyProvider;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.http.ResponseDeserializer;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.security.CertificateMismatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class RestClient extends AbstractRestClient {

    public final SuccessChecker defaultSuccessChecker;
    public final ErrorDeserializer defaultErrorDeserializer;
    public final HeadersSupplier defaultHeadersSupplier;
    public final JsonConverter jsonConverter;
    /** API version (a number such as "4.7" or a full media type) the client speaks; null when not negotiated. */
    public final String apiVersion;

    public RestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore, JsonConverter jsonConverter) {
        this(baseURI, httpClient, cookieStore, null, null, null, jsonConverter, null);
    }

    public RestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore,
                      SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer,
                      HeadersSupplier defaultHeadersSupplier, JsonConverter jsonConverter) {
        this(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                defaultHeadersSupplier, jsonConverter, null);
    }

    /**
     * A null success checker accepts 2xx, a null error deserializer throws
     * UnexpectedJsonResponseStatusError/UnexpectedResponseStatusError, a null headers supplier gives no headers.
     */
    public RestClient(URI baseURI, CloseableHttpClient httpClient, CookieStore cookieStore,
                      SuccessChecker defaultSuccessChecker, ErrorDeserializer defaultErrorDeserializer,
                      HeadersSupplier defaultHeadersSupplier, JsonConverter jsonConverter, String apiVersion) {
        super(baseURI, httpClient, cookieStore);
        this.defaultSuccessChecker = defaultSuccessChecker;
        this.defaultErrorDeserializer = defaultErrorDeserializer;
        this.defaultHeadersSupplier = defaultHeadersSupplier != null ? defaultHeadersSupplier : HashMap::new;
        this.jsonConverter = jsonConverter != null ? jsonConverter : new JsonConverter();
        this.apiVersion = apiVersion;
    }

    // ---- copies with one setting changed; they share the HTTP client and cookies ----

    public RestClient withHeadersSupplier(HeadersSupplier supplier) {
        return copy(new RestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                supplier, jsonConverter, apiVersion));
    }

    public RestClient withApiVersion(String apiVersion) {
        return copy(new RestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                defaultHeadersSupplier, jsonConverter, apiVersion));
    }

    public RestClient withJsonConverter(JsonConverter jsonConverter) {
        return copy(new RestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
                defaultHeadersSupplier, jsonConverter, apiVersion));
    }

    public RestClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
        return copy(new RestClient(baseURI, httpClient, cookieStore, defaultSuccessChecker, errorDeserializer,
                defaultHeadersSupplier, jsonConverter, apiVersion));
    }

    private RestClient copy(RestClient c) {
        c.setCloseHandler(getCloseHandler());
        return c;
    }

    // ---- deserializers ----

    public <T> ResponseDeserializer<T> jsonResponseDeserializer(Class<T> type) {
        return jsonConverter.jsonResponseDeserializer(type);
    }

    public <T> ResponseDeserializer<T> jsonResponseDeserializer(TypeReference<T> type) {
        return jsonConverter.jsonResponseDeserializer(type);
    }

    // ---- JSON calls ----

    public <T> T exchange(HttpMethod method, String uri, Object body, Map<String, List<String>> headers, Class<T> type) {
        return exchange(method, uri, body, headers, null, null, jsonResponseDeserializer(type), null).body;
    }

    public <T> T exchange(HttpMethod method, String uri, Object body, Map<String, List<String>> headers,
                          TypeReference<T> type) {
        return exchange(method, uri, body, headers, null, null, jsonResponseDeserializer(type), null).body;
    }

    public <T> Response<T> exchange(HttpMethod method, String uri, Object body, Map<String, List<String>> headers,
                                    ResponseDeserializer<T> responseDeserializer) {
        return exchange(method, uri, body, headers, null, null, responseDeserializer, null);
    }

    public <T> T get(String uri, Class<T> type) {
        return exchange(HttpMethod.GET, uri, null, null, type);
    }

    public <T> T get(String uri, TypeReference<T> type) {
        return exchange(HttpMethod.GET, uri, null, null, type);
    }

    public <T> T get(String uri, Map<String, List<String>> headers, Class<T> type) {
        return exchange(HttpMethod.GET, uri, null, headers, type);
    }

    public <T> T get(String uri, Map<String, List<String>> headers, TypeReference<T> type) {
        return exchange(HttpMethod.GET, uri, null, headers, type);
    }

    public <T> T post(String uri, Object body, Class<T> type) {
        return exchange(HttpMethod.POST, uri, body, null, type);
    }

    public <T> T post(String uri, Object body, TypeReference<T> type) {
        return exchange(HttpMethod.POST, uri, body, null, type);
    }

    public <T> T put(String uri, Object body, Class<T> type) {
        return exchange(HttpMethod.PUT, uri, body, null, type);
    }

    public <T> T put(String uri, Object body, TypeReference<T> type) {
        return exchange(HttpMethod.PUT, uri, body, null, type);
    }

    public <T> T patch(String uri, Object body, Class<T> type) {
        return exchange(HttpMethod.PATCH, uri, body, null, type);
    }

    public <T> T patch(String uri, Object body, TypeReference<T> type) {
        return exchange(HttpMethod.PATCH, uri, body, null, type);
    }

    public <T> T delete(String uri, Object body, Class<T> type) {
        return exchange(HttpMethod.DELETE, uri, body, null, type);
    }

    public <T> T delete(String uri, Object body, TypeReference<T> type) {
        return exchange(HttpMethod.DELETE, uri, body, null, type);
    }

    /**
     * The full form. headers null: the default headers; bodySerializer null: the body as JSON; successChecker,
     * errorDeserializer null: the client's defaults.
     */
    public <T> Response<T> exchange(HttpMethod method, String uri, Object body, Map<String, List<String>> headers,
                                    Function<Object, InputStream> bodySerializer, SuccessChecker successChecker,
                                    ResponseDeserializer<T> responseDeserializer, ErrorDeserializer errorDeserializer) {
        final Map<String, List<String>> requestHeaders = new HashMap<>(headers != null ? headers : defaultHeadersSupplier.get());
        RequestBodyProvider entity = null;
        if (body != null || bodySerializer != null) {
            if (bodySerializer == null) {
                if (JsonConverter.header(requestHeaders, "Content-Type") == null) {
                    requestHeaders.put("Content-Type", List.of(jsonMediaType()));
                }
                final byte[] json = jsonConverter.toJson(body);
                entity = () -> new ByteArrayEntity(json);
            } else {
                if (JsonConverter.header(requestHeaders, "Content-Type") == null) {
                    requestHeaders.put("Content-Type", List.of("application/octet-stream"));
                }
                entity = () -> new InputStreamEntity(bodySerializer.apply(body));
            }
        }
        if (JsonConverter.header(requestHeaders, "Accept") == null) {
            requestHeaders.put("Accept", List.of(jsonMediaType()));
        }
        return convert(genericExchange(method, uri, entity, requestHeaders), successChecker, responseDeserializer,
                errorDeserializer);
    }

    /** Sends the request as given and hands back the undecoded answer; closing the body releases the connection. */
    public Response<InputStream> genericExchange(HttpMethod method, String uri, RequestBodyProvider bodyProvider,
                                                 Map<String, List<String>> headers) {
        RequestBuilder builder = RequestBuilder.create(method.name()).setUri(resolve(uri));
        Map<String, List<String>> requestHeaders = headers != null ? headers : defaultHeadersSupplier.get();
        requestHeaders.forEach((name, values) -> {
            if (values != null) {
                values.forEach(v -> builder.addHeader(name, v));
            }
        });
        if (bodyProvider != null) {
            HttpEntity entity = bodyProvider.get();
            if (entity != null) {
                builder.setEntity(entity);
            }
        }
        HttpClientContext context = HttpClientContext.create();
        if (cookieStore != null) {
            context.setCookieStore(cookieStore);
        }
        final CloseableHttpResponse response;
        try {
            response = httpClient.execute(builder.build(), context);
        } catch (IOException e) {
            throw communicationError(e);
        }
        Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Header h : response.getAllHeaders()) {
            responseHeaders.computeIfAbsent(h.getName(), k -> new ArrayList<>()).add(h.getValue());
        }
        InputStream stream;
        try {
            stream = response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
            closeQuietly(response);
            throw communicationError(e);
        }
        InputStream closing = new java.io.FilterInputStream(stream) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    response.close();
                }
            }
        };
        return new Response<>(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(),
                responseHeaders, closing);
    }

    /** Decodes an undecoded answer: the body on success, else throws what the error deserializer makes of it. */
    public <T> Response<T> convert(Response<InputStream> response, SuccessChecker successChecker,
                                   ResponseDeserializer<T> responseDeserializer, ErrorDeserializer errorDeserializer) {
        SuccessChecker checker = successChecker != null ? successChecker
                : defaultSuccessChecker != null ? defaultSuccessChecker : (code, reason) -> code >= 200 && code < 300;
        try (InputStream body = response.body) {
            if (checker.isSuccess(response.code, response.reason)) {
                T value = responseDeserializer == null ? null : responseDeserializer.deserialize(response.headers, body);
                return new Response<>(response.code, response.reason, response.headers, value);
            }
            ErrorDeserializer errors = errorDeserializer != null ? errorDeserializer : defaultErrorDeserializer;
            RuntimeException error = errors != null
                    ? errors.deserialize(response.code, response.reason, response.headers, body)
                    : null;
            throw error != null ? error : unexpectedStatus(response.code, response.reason, response.headers, body);
        } catch (IOException e) {
            throw communicationError(e);
        }
    }

    /** The error for a failed answer that no error deserializer explained. */
    protected RuntimeException unexpectedStatus(int code, String reason, Map<String, List<String>> headers,
                                                InputStream body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.readAllBytes();
        String contentType = JsonConverter.header(headers, "Content-Type");
        if (bytes.length > 0 && contentType != null && contentType.toLowerCase().contains("json")) {
            try {
                JsonNode node = jsonConverter.mapper.readTree(bytes);
                return new UnexpectedJsonResponseStatusError(code, reason, node);
            } catch (IOException e) {
                // not JSON after all: reported as text below
            }
        }
        return new UnexpectedResponseStatusError(code, reason, new String(bytes, StandardCharsets.UTF_8));
    }

    /** The media type of JSON bodies: the versioned type of the API when the client has a version. */
    protected String jsonMediaType() {
        if (apiVersion == null) {
            return "application/json;charset=UTF-8";
        }
        if (apiVersion.contains("/")) {
            return apiVersion;
        }
        return "application/vnd.vmware.h4-v" + apiVersion + "+json;charset=UTF-8";
    }

    /** A path (with or without leading slash, with or without query) below the base URI, or an absolute URI. */
    protected URI resolve(String uri) {
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return URI.create(uri);
            }
            String base = baseURI.toString();
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return URI.create(base + (uri.startsWith("/") ? uri : "/" + uri));
        } catch (IllegalArgumentException e) {
            throw new UriSyntaxException(uri, e);
        }
    }

    protected static RuntimeException communicationError(IOException e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof CertificateMismatch) {
                return new CertificateMismatchException(cause.getMessage(), e);
            }
            cause = cause.getCause();
        }
        if (e instanceof UnknownHostException) {
            return new DnsResolutionException(e.getMessage(), e);
        }
        if (e instanceof ConnectTimeoutException) {
            return new ConnectTimeout(e.getMessage(), e);
        }
        if (e instanceof HttpHostConnectException || e instanceof java.net.ConnectException) {
            return new ConnectionRefusedException(e.getMessage(), e);
        }
        if (e instanceof java.net.NoRouteToHostException) {
            return new NoRouteToHostException(e.getMessage(), e);
        }
        if (e instanceof SocketTimeoutException) {
            return new ReadTimeoutException(e.getMessage(), e);
        }
        if (e instanceof SSLPeerUnverifiedException) {
            return new SSLHostnameVerificationException(e.getMessage(), e);
        }
        if (e instanceof SSLException) {
            return new GenericSSLException(e.getMessage(), e);
        }
        return new CommunicationException(e.getMessage(), e);
    }

    private static void closeQuietly(CloseableHttpResponse response) {
        try {
            EntityUtils.consumeQuietly(response.getEntity());
            response.close();
        } catch (IOException ignored) {
            // nothing more to release
        }
    }

    /** Sends the request with a raw body read from the stream (null: no body); see the RequestBodyProvider form. */
    public Response<InputStream> genericExchange(HttpMethod method, String uri, InputStream body,
                                                 Map<String, List<String>> headers) {
        return genericExchange(method, uri, body == null ? null : (RequestBodyProvider) () -> new InputStreamEntity(body),
                headers);
    }
}
