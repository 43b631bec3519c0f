/*
 * Builds PeerClient instances for a peer site and vets each one as it is acquired. The base
 * factory creates a client, and acquire then queries the peer's health to negotiate an API
 * version. It binds that version into a new client, records the peer's public API URL and checks
 * that the peer reports the site it was asked for. Only then does it store the version in PeerRepo
 * and move the original client's close handler to the new one. Any failure closes the first client
 * and rethrows. All clients share one error deserializer that remaps remote authentication
 * failures.
 */
package com.vmware.h4.cloud.peer.client;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.exceptions.SiteMismatchException;
import com.vmware.h4.cloud.api.model.peer.PeerConnectionHealth;
import com.vmware.h4.cloud.client.CloudExceptionProvider;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.session.SessionRepo;
import com.vmware.h4.common.H4ClientFactory;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.task.rest.client.TaskResultHelper;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerCloudFactory extends H4ClientFactory<PeerClient, CloudSettings> {
	private final static Logger log = LoggerFactory.getLogger(PeerCloudFactory.class);
	protected final C4SecurityHolder securityHolder;
	protected final SessionRepo sessionRepo;
	protected final RuntimeConfig runtimeConfig;
	protected final PeerRepo peerRepo;
	protected final TaskResultHelper taskResultHelper;

	/**
	 * Wraps the underlying error deserializer so that a {@link NotAuthenticatedException} raised by the peer c4
	 * is reported as a {@link RemoteAuthenticationFailureException}.
	 * This error does not indicate that client have some issues with authentication,
	 * For client it means that remote peer connection network service is not able to pass authentication.
	 */
	protected final ErrorDeserializer peerErrorDeserializer = initErrorDeserializer();

	public PeerCloudFactory(final C4SecurityHolder securityHolder, final SessionRepo sessionRepo,
							final RuntimeConfig runtimeConfig, final PeerRepo peerRepo,
							final TaskResultHelper taskResultHelper) {
		this.securityHolder = securityHolder;
		this.sessionRepo = sessionRepo;
		this.runtimeConfig = runtimeConfig;
		this.peerRepo = peerRepo;
		this.taskResultHelper = taskResultHelper;
	}

	protected ErrorDeserializer initErrorDeserializer() {
		return (responseCode, reason, headers, responseStream) -> {
			// The base deserializer is looked up on every failed response. Every result other than
			// NotAuthenticatedException passes through unchanged.
			final RuntimeException result =
				errorDeserializer(converter).deserialize(responseCode, reason, headers, responseStream);
			if (result instanceof NotAuthenticatedException) {
				return new RemoteAuthenticationFailureException();
			} else {
				return result;
			}
		};
	}

	@Override
	protected PeerClient mkClient(final CloudSettings settings, final CloseableHttpClient httpClient,
								  final CookieStore cookieStore) {
		// Passing peerErrorDeserializer instead of a plain deserializer makes the client remap
		// peer-side authentication errors, and settings.site ties the client to its expected site.
		return new PeerClient(settings.baseURI, httpClient, cookieStore, null,
				peerErrorDeserializer, headersSupplier,
				converter, securityHolder, sessionRepo, runtimeConfig, settings.site,
				taskResultHelper);
	}

	@Override
	public PeerClient acquire(final CloudSettings settings) {
		final PeerClient client = super.acquire(settings);

		try {
			// The health call runs on the freshly created client, before any API version is bound
			// to it.
			final PeerConnectionHealth healthInfo = client.peerCheckHealth();
			final String apiVersion = ApiVersion.negotiateVersion(healthInfo.apiVersion);

			// withApiVersion yields a separate client object, so the fields set below and the
			// close handler belong to newClient, not client.
			final PeerClient newClient = postConfigure(client.withApiVersion(apiVersion), settings);
			newClient.peerApiPublicUrl = healthInfo.apiPublicUrl;
			// Example: settings name site "A" but the peer's health reports localSite "B". A
			// SiteMismatchException is thrown before the version is written to PeerRepo, and the
			// catch block closes the client.
			if (!settings.site.equals(healthInfo.localSite)) {
				throw new SiteMismatchException(settings.site, healthInfo.localSite);
			}
			peerRepo.updateApiVersion(settings.site, apiVersion);
			// Without this transfer, closing the returned client would skip whatever handler the
			// base factory attached to the original.
			newClient.setCloseHandler(client.getCloseHandler());
			return newClient;
		} catch (final Exception e) {
			// A failure while closing is only logged, so the caller still receives the exception
			// that started the cleanup.
			try {
				client.close();
			} catch (final Exception e2) {
				log.warn("Additional fault while closing peer c4 connection", e2);
			}

			throw e;
		}
	}

	@Override
	protected PeerClient postConfigure(final PeerClient client, final CloudSettings settings) {
		// A client without a negotiated api version is returned as it is.
		if (client.apiVersion == null) {
			return client;
		}
		return super.postConfigure(client, settings);
	}

	/**
	 * Returns whatever CloudExceptionProvider.instance() yields rather than creating a provider.
	 */
	protected GenericServerExceptionProvider exceptionProvider() {
		return CloudExceptionProvider.instance();
	}
}
