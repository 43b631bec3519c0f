/*
 * Turns stored peer records into connection settings and obtains pooled peer clients from the
 * cached client factory. Both acquire methods go through toSettings, which points the client at
 * the local tunnel endpoint, sends the peer's API host as the TLS SNI name and trusts the
 * certificate matching the peer's stored thumbprint. After bean construction a scheduled job runs
 * every five seconds, acquiring and at once closing a client for each offline peer in parallel.
 * closePeerConnection evicts the cached client for a peer, polling for up to about a minute.
 */
package com.vmware.h4.manager.peer.client;

import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.http.UriHelper;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.security.NoopHostnameVerifier;
import com.vmware.rest.client.security.ShaTrustManager;
import com.vmware.util.ClientCertificate;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerPeerConnector {
  private static final Logger log = LoggerFactory.getLogger(ManagerPeerConnector.class);

  @Autowired @Qualifier("clientCertificate") protected ClientCertificate clientCertificate;
  @Autowired protected HashUtil hashUtil;
  @Autowired protected CachedResourceFactory<ManagerPeerClient,
          ManagerPeerSettings> restFactory;
  @Autowired @Qualifier("healthCheckScheduler") protected ScheduledExecutorService scheduler;
  @Autowired protected ExecutorService offlinePeerReconnectPool;
  @Autowired protected PeerRepo peerRepo;
  @Autowired protected RuntimeConfig runtimeConfig;

  /**
   * Defaults of 50 connections and 50000 ms are copied into every settings object built here.
   */
  @Value("${manager.http.maxconn:50}") protected int maxConn;
  @Value("${manager.http.timeout:50000}") protected int timeoutMillis;

  /**
   * One reconnect attempt: acquiring from the cache is what opens the connection, and the
   * try-with-resources closes the client returned to the caller. Failures are logged and
   * swallowed, so the future returns null instead of carrying the exception.
   */
  private class PeerReconnect implements Callable<Void> {
    private final ManagerPeerInfo peer;

    public PeerReconnect(ManagerPeerInfo peer) {
      this.peer = peer;
    }

    @Override
    public Void call() throws Exception {
      log.debug("Reconnecting to peer {}", peer.site);
      try (RestClient rest = acquire(peer)) {
        log.trace("Connected to peer: {}", peer.site);
      } catch (Exception e) {
        log.warn("Unable to reconnect to peer: " + peer.site);
      }
      return null;
    }
  }

  public ManagerPeerClient acquire(String site) {
    // The record found by site goes straight into toSettings with no check for a missing peer.
    return restFactory.acquire(toSettings(peerRepo.findBySite(site)));
  }

  public ManagerPeerClient acquire(ManagerPeerInfo peer) {
    return restFactory.acquire(toSettings(peer));
  }

  public ManagerPeerSettings toSettings(ManagerPeerInfo peer) {
    // The base URI is the local tunnel endpoint, not the peer's address; peer.apiUrl only supplies
    // the host placed in the SNI field.
    final URI tunnelEndpoint = runtimeConfig.getTunnelEndpoint();
    final URI sniHostname = UriHelper.mkUri(peer.apiUrl);

    // The no-op hostname verifier leaves server identity to the ShaTrustManager, which checks the
    // presented certificate against peer.apiThumbprint. No authenticator is set.
    return new ManagerPeerSettings(
            tunnelEndpoint,
            timeoutMillis,
            maxConn,
            sniHostname.getHost(),
            new NoopHostnameVerifier(),
            clientCertificate,
            new ShaTrustManager(peer.apiThumbprint, hashUtil),
            null,
            peer.id,
            peer.apiPublicUrl,
            peer.site);
  }

  /**
   * Evicts the cached client for the peer, retrying while evict returns null. An
   * IllegalStateException counts as already disconnected; any other exception is logged and ends
   * the attempt. If every retry returns null the method returns without logging.
   */
  public void closePeerConnection(JobExecution<?> execution, ManagerPeerInfo managerPeerInfo) {
    final ManagerPeerSettings settings = toSettings(managerPeerInfo);
    int attempt = 0;

    // 600 attempts with a 100 ms sleep each gives about one minute of waiting.
    while (attempt < 10 * 60) {
      try {
        final ManagerPeerClient evicted = restFactory.evict(settings);
        if (evicted == null) {
          // Not evicted yet: wait briefly and retry
          Thread.sleep(100L);
          // Touches the job execution on every wait.
          execution.touch();
          attempt++;
          continue;
        }
        log.debug("Successfully closed connection to site {}", managerPeerInfo.site);
        return;
      } catch (IllegalStateException e) {
        log.debug("Site {} already disconnected", managerPeerInfo.site);
        return;
      } catch (Exception e) {
        log.warn("Could not disconnect site " + managerPeerInfo.site, e);
        return;
      }
    }
  }

  /**
   * Peers with a blank site are skipped. invokeAll blocks until every reconnect task has finished,
   * and per-task failures are ignored. The outer catch keeps exceptions out of the scheduler,
   * since an exception thrown from a scheduleWithFixedDelay task stops its later runs.
   */
  protected void offlinePeerConnector() {
    try {
      final List<PeerReconnect> peerReconnectors = peerRepo.findOfflinePeers().stream()
              .filter(peer -> StringUtils.isNotBlank(peer.site))
              .map(PeerReconnect::new)
              .collect(Collectors.toList());
      final List<Future<Void>> futures = offlinePeerReconnectPool.invokeAll(peerReconnectors);
      for (Future<Void> ignored : futures) {
        try {
          ignored.get();
        } catch (Exception e) {
          // ignore.
        }
      }
    } catch (Exception e) {
      log.warn("Failure while reconnecting peers", e);
    }
  }

  @PostConstruct
  protected void start() {
    // First run after 5 s, then 5 s after each run ends; because invokeAll waits for all tasks,
    // runs never overlap.
    scheduler.scheduleWithFixedDelay(() -> offlinePeerConnector(), 5000, 5000, TimeUnit.MILLISECONDS);
  }
}
