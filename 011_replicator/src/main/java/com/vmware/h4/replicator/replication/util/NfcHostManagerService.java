/*
 * Manages the hosts that the HBR server may use as NFC endpoints, and pushes encryption keys to
 * the hosts that mount given datastores. Enabling a host runs under a per-host lock and follows a
 * fixed order. It checks the banned and trusted repositories, adds the HBR certificate thumbprint
 * to the host, and collects its NFC or management NIC addresses. It then registers the host with
 * the HBR storage manager, records it as trusted, and subscribes an UpdateHandler to host
 * monitoring. The handler re-enables a host whose certificate or IPs change, restores a removed
 * HBR thumbprint, and disables hosts that go missing. Key pushes group keys by datastore, invert
 * that into hosts, and send each host the union of its keys.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.exceptions.common.TimeoutException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.FailedToDetermineNfcAddress;
import com.vmware.h4.replicator.api.exceptions.FailedToEnableNfcHost;
import com.vmware.h4.replicator.api.exceptions.HostNotFoundException;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.model.HostInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.host.TrustedHost;
import com.vmware.h4.replicator.host.TrustedHostsRepo;
import com.vmware.h4.replicator.model.HostEntity;
import com.vmware.h4.replicator.model.HostRepository;
import com.vmware.h4.replicator.monitoring.vc.datastore.DatastoreEntityInfo;
import com.vmware.h4.replicator.monitoring.vc.host.HostUpdateInfo;
import com.vmware.h4.replicator.monitoring.vc.host.VimHostMonitor;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrTaskPoller;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;
import com.vmware.vim.binding.hbr.replica.Host;
import com.vmware.vim.binding.hbr.replica.HostSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.StorageManager;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.fault.InvalidHostSpec;
import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.encryption.CryptoKeyResult;
import com.vmware.vim.binding.vim.encryption.CryptoManagerHostKMS;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton, so hostLocks and the repositories are shared by every caller and every
 * UpdateHandler it creates.
 */
@Service
public class NfcHostManagerService {

    private static final Logger log = LoggerFactory.getLogger(NfcHostManagerService.class);

    /**
     * Principal and owner tag identify the SslThumbprintInfo entry that updateHbrThumbprintInHost
     * adds to or removes from a host; the owner tag also gets the instance UUID appended.
     */
    private static final String SSL_THUMBPRINT_INFO_PRINCIPAL = "vpxuser";
    private static final String SSL_THUMBPRINT_INFO_OWNER_TAG = "com.vmware.h4";
    /**
     * IP value dropped from host updates before it can be sent to HBR as a host address.
     */
    private static final String NULL_IP = "0.0.0.0";
    /**
     * Host runtime cryptoState that lets a key push skip the configureCryptoKey(null) call.
     */
    private static final String CRYPTO_SAFE = "safe";
    /**
     * Tag passed with every sendKeysWithRefCnt call.
     */
    private static final String H4_TAG = "h4";

    /**
     * Supplies the SHA-256 host thumbprints and the SHA-1 HBR thumbprint, both passed through
     * withoutAlgo before use.
     */
    @Autowired
    @Qualifier("insecureHashUtil")
    protected HashUtil hashUtil;

    /**
     * Its SHA-1 thumbprint is the value added to and removed from each host's trusted thumbprints,
     * and the value looked for in removedTrustedThumbprints.
     */
    @Autowired
    @Qualifier("hbrCertificate")
    protected X509Certificate hbrCert;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected TrustedHostsRepo hostRepo;

    @Autowired
    protected VimHostMonitor hostMonitor;

    @Autowired
    protected HbrConnector hbrConnector;

    @Autowired
    protected DestinationReplicationRepo replicationRepo;

    /**
     * Rows keyed by VC id and host id; enableNfcHost refuses these hosts and enableRandomHost
     * never tries them.
     */
    @Autowired
    protected HostRepository bannedHostRepository;

    @Autowired
    protected ApiErrorProvider apiErrorProvider;

    @Autowired
    protected HbrTaskPoller taskPoller;

    /**
     * One ReentrantLock per "vcId-hostId" key, created on first use and kept in the map
     * afterwards, so later callers get the same lock instance.
     */
    protected ConcurrentHashMap<String, ReentrantLock> hostLocks = new ConcurrentHashMap<>();

    /**
     * Builds a datastore-to-keys map from the VMX key on vmxDsId and each disk key on its own
     * datastore, skipping null keys. For example, VMX key K1 on ds-1, disk K2 on ds-1 and disk K3
     * on ds-2 give {ds-1:{K1,K2}, ds-2:{K3}}.
     */
    public void pushCryptoKeys(String vcId, String vmxDsId, CryptoKey vmxCryptoKey, Set<DiskConfigInfo> diskConfigInfos) {
        Map<String, Set<CryptoKey>> dsToCryptoKeys = new HashMap<String, Set<CryptoKey>>();
        if (vmxCryptoKey != null) {
            dsToCryptoKeys.put(vmxDsId, new HashSet<>(Arrays.asList(vmxCryptoKey)));
        }

        diskConfigInfos.forEach(diskContext -> {
            if (diskContext.cryptoKey != null) {
                // Reuses the set already created for this datastore, so a datastore holding both
                // the VMX key and disk keys ends up with all of them.
                Set<CryptoKey> cryptoKeys = dsToCryptoKeys.get(diskContext.datastore.moId);
                if (cryptoKeys == null) {
                    cryptoKeys = new HashSet<>();
                    dsToCryptoKeys.put(diskContext.datastore.moId, cryptoKeys);
                }
                cryptoKeys.add(diskContext.cryptoKey);
            }
        });

        pushCryptoKeys(vcId, dsToCryptoKeys);
    }

    /**
     * Same grouping as the DiskConfigInfo overload, but takes each disk's datastore from
     * ReplicaDiskInfo.datastoreId.
     */
    public void pushCryptoKeys(String vcId, String vmxDsId, CryptoKey vmxCryptoKey, List<ReplicaDiskInfo> diskInfos) {
        Map<String, Set<CryptoKey>> dsToCryptoKeys = new HashMap<String, Set<CryptoKey>>();
        if (vmxCryptoKey != null) {
            dsToCryptoKeys.put(vmxDsId, new HashSet<>(Arrays.asList(vmxCryptoKey)));
        }
        diskInfos.forEach(diskInfo -> {
            if (diskInfo.cryptoKey != null) {
                Set<CryptoKey> cryptoKeys = dsToCryptoKeys.get(diskInfo.datastoreId);
                if (cryptoKeys == null) {
                    cryptoKeys = new HashSet<>();
                    dsToCryptoKeys.put(diskInfo.datastoreId, cryptoKeys);
                }
                cryptoKeys.add(diskInfo.cryptoKey);
            }
        });

        pushCryptoKeys(vcId, dsToCryptoKeys);
    }

    /**
     * Groups each disk key under the datastore of its placement, not the disk's own datastore. A
     * disk without an entry in placementByKey is skipped, so its key is not pushed.
     */
    public void pushCryptoKeys(String vcId, String vmxDsId, CryptoKey vmxCryptoKey, List<ReplicaDiskInfo> diskInfos, 
        Map<Integer, DiskPlacement> placementByKey) {
        Map<String, Set<CryptoKey>> dsToCryptoKeys = new HashMap<String, Set<CryptoKey>>();
        if (vmxCryptoKey != null) {
            dsToCryptoKeys.put(vmxDsId, new HashSet<>(Arrays.asList(vmxCryptoKey)));
        }
        diskInfos.stream().forEach(diskInfo -> {
            if (diskInfo.cryptoKey != null && placementByKey.containsKey(diskInfo.diskKey)) {
                String dsId = placementByKey.get(diskInfo.diskKey).datastoreId;
                Set<CryptoKey> cryptoKeys = dsToCryptoKeys.get(dsId);
                if (cryptoKeys == null) {
                    cryptoKeys = new HashSet<>();
                    dsToCryptoKeys.put(dsId, cryptoKeys);
                }
                cryptoKeys.add(diskInfo.cryptoKey);
            }
        });

        pushCryptoKeys(vcId, dsToCryptoKeys);
    }

    /**
     * Takes host mounts from monitored DatastoreEntityInfo instead of querying VC, then unions the
     * keys of every datastore a host mounts. For example, host-1 mounting ds-1 {K1} and ds-2 {K2}
     * receives {K1,K2}. Every datastore in dsToInfo needs an entry in dsToCryptoKeys, because its
     * set is streamed directly.
     */
    public void pushCryptoKeys(UUID managerId, String vcId, Map<String, DatastoreEntityInfo> dsToInfo,
                               Map<String, Set<CryptoKey>> dsToCryptoKeys) {
        Map<String, Set<String>> hostToDatastores = findHostsForDatastores(dsToInfo);
        Map<String, Set<CryptoKey>> hostToCryptoKeys = hostToDatastores.entrySet().stream().collect(Collectors.toMap(
            e -> e.getKey(),
            e -> e.getValue().stream().flatMap(ds -> dsToCryptoKeys.get(ds).stream()).collect(Collectors.toSet())));
        // The connection is opened only after the mapping, because the mapping itself needs no VC
        // calls.
        try (VcConnection vcConn = vcConnector.acquireMonitoringConnectionLatestHigherTimeout(managerId, vcId)) {
            pushKeysToHosts(vcConn, hostToCryptoKeys);
        }

    }

    /**
     * Asks VC which hosts mount each datastore in the key map, then unions the keys per host
     * within one connection.
     */
    public void pushCryptoKeys(String vcId, Map<String, Set<CryptoKey>> dsToCryptoKeys) {
        try (VcConnection vcConn = vcConnector.acquireLatestHigherTimeout(vcId)) {
            Map<String, Set<String>> hostToDatastores = findHostsForDatastores(vcConn, dsToCryptoKeys.keySet());
            Map<String, Set<CryptoKey>> hostToCryptoKeys = hostToDatastores.entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey(),
                e -> e.getValue().stream().flatMap(ds -> dsToCryptoKeys.get(ds).stream()).collect(Collectors.toSet())));
            pushKeysToHosts(vcConn, hostToCryptoKeys);
        }

    }

    /**
     * Hosts whose key set is empty are skipped. An exception from one host ends the stream, so the
     * hosts after it get no keys.
     */
    private void pushKeysToHosts(VcConnection vcConnection, Map<String, Set<CryptoKey>> hostsToCryptoKeys) {
        hostsToCryptoKeys.entrySet().stream()
                         .filter(e -> !e.getValue().isEmpty())
                         .forEach(hostToCryptoKeys -> pushKeysToHosts(vcConnection, hostToCryptoKeys.getKey(), hostToCryptoKeys.getValue()));
    }

    /**
     * Pushes one host's key set through that host's CryptoManagerHostKMS.
     */
    private void pushKeysToHosts(VcConnection vcConnection, String hostId, Set<CryptoKey> cryptoKeys) {
        HostSystem host = vcConnection.createStub(HostSystem.class, hostId);
        // A host whose cryptoState is not "safe" gets configureCryptoKey(null) before any keys are
        // sent to it.
        if (!CRYPTO_SAFE.equals(host.getRuntime().cryptoState)) {
            host.configureCryptoKey(null);
        }

        try {
            CryptoManagerHostKMS hostCryptoManager = (CryptoManagerHostKMS) vcConnection.createStub(
                    CryptoManagerHostKMS.class,
                    host.getConfigManager().getCryptoManager());

            // Converts each key into the vim CryptoKeyId, pairing its key id with its provider id.
            com.vmware.vim.binding.vim.encryption.CryptoKeyId[] cryptoKeyIds = cryptoKeys.stream()
                    .map(ck -> new com.vmware.vim.binding.vim.encryption.CryptoKeyId(ck.keyId, new KeyProviderId(ck.providerId)))
                    .toArray(com.vmware.vim.binding.vim.encryption.CryptoKeyId[]::new);
            CryptoKeyResult[] cryptoKeyResults = hostCryptoManager.sendKeysWithRefCnt(cryptoKeyIds, H4_TAG);

            List<CryptoKey> pushedKeys = new ArrayList<>();

            // A failed key is logged and does not stop the others. Failures that mention "Native
            // Key Provider" are logged only at trace level, and others at warn. pushedKeys is used
            // only for the trace log.
            for (CryptoKeyResult cryptoKeyResult : cryptoKeyResults) {
                if (cryptoKeyResult.isSuccess()) {
                    pushedKeys.add(new CryptoKey(cryptoKeyResult.keyId.keyId, cryptoKeyResult.keyId.providerId.id));
                } else {
                    String errorMessage = cryptoKeyResult.reason;
                    if (errorMessage != null && errorMessage.contains("Native Key Provider")) {
                        if (log.isTraceEnabled()) {
                            log.trace("Failed to push crypto key {} to {}. Reason: {}", cryptoKeyResult.keyId, hostId, cryptoKeyResult.reason);
                        }
                    } else {
                        log.warn("Failed to push crypto key {} to {}. Reason: {}", cryptoKeyResult.keyId, hostId, cryptoKeyResult.reason);
                    }
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("Pushed keys {} to {}", pushedKeys, hostId);
            }
        } catch (InvalidState invalidState) {
            log.error("Couldn't send crypto keys {} to host {}", cryptoKeys, hostId, invalidState);
            throw new RuntimeException(invalidState.getMessage(), invalidState);
        }
    }

    /**
     * Opens a VC connection and maps the VMX and disk datastores of the placement to the hosts
     * that mount them. It then enables one NFC host per datastore.
     */
    public void autoEnableHosts(JobExecution parentJob, ReplicationPlacement placement) {
        try (VcConnection vcConn = vcConnector.acquire(placement.vcId)) {
            enableRandomHost(parentJob, vcConn, placement.vcId, findHosts(vcConn, placement));
        }
    }

    /**
     * Same as the placement overload, but over the monitoring connection of the given manager.
     */
    public void autoEnableHosts(JobExecution parentJob, UUID managerId,
            ReplicationPlacement placement) {
        try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, placement.vcId)) {
            enableRandomHost(parentJob, vcConn, placement.vcId, findHosts(vcConn, placement));
        }
    }

    /**
     * Enables one host for each distinct datastore among the disk placements.
     */
    public void autoEnableHosts(JobExecution parentJob, String vcId, Collection<DiskPlacement> placements) {
        try (VcConnection vcConn = vcConnector.acquire(vcId)) {
            enableRandomHost(parentJob, vcConn, vcId, findHosts(vcConn, placements));
        }
    }

    /**
     * Enables one host that mounts the single given datastore.
     */
    public void autoEnableHosts(JobExecution parentJob, String vcId, String datastoreId) {
        try (VcConnection vcConn = vcConnector.acquire(vcId)) {
            enableRandomHost(parentJob, vcConn, vcId, findHosts(vcConn, Collections.singleton(datastoreId)));
        }
    }

    /**
     * For each datastore, tries the unbanned hosts in the iteration order of its host set. It
     * stops at the first success; a host that is already trusted counts as a success. A datastore
     * whose hosts are all banned gets no tries and throws at once.
     */
    protected void enableRandomHost(JobExecution parentJob, VcConnection vcConn, String vcId, Map<String, Set<String>> datastoresToHosts) {
        final List<HostEntity> bannedHosts = bannedHostRepository.findAll();
        for (String datastore : datastoresToHosts.keySet()) {
            List<String> hosts = datastoresToHosts.get(datastore).stream()
                    .filter(h -> !bannedHosts.contains(new HostEntity(vcId, h)))
                    .collect(Collectors.toList());
            boolean hostEnabled = false;
            // Allows at most five tries per datastore. With three eligible hosts there are three
            // tries, and the warnings report 2, 1 and then 0 retries left, that is min(5,3) - i -
            // 1.
            int attempts = 5;
            int i = 0;
            while (i < attempts && i < hosts.size()) {
                String host = hosts.get(i);
                try {
                    // lock inside
                    lockAndEnableNfcHost(parentJob, vcConn, vcId, host);
                    hostEnabled = true;
                    break;
                } catch (Exception e) {
                    log.warn("Failed to enable host {} will retry {} more times", host, Math.min(attempts, hosts.size()) - i - 1, e);
                }
                i++;
            }
            // Throws for the first datastore with no enabled host. The datastores after it are not
            // processed, and hosts enabled for earlier ones stay enabled.
            if (!hostEnabled) {
                log.error("Failed to enable a NFC host for datastore {} after {} attempts", datastore, attempts);
                throw new FailedToEnableNfcHost(datastore);
            }
        }
    }

    /**
     * Entry point with no parent job, so nothing is touched while the HBR enable task is polled.
     */
    public void enableNfcHost(UUID managerId, String vcId, String nfcHostId) {
        enableNfcHost(null, managerId, vcId, nfcHostId);
    }

    /**
     * Opens the manager's monitoring connection just for this enable and closes it afterwards.
     */
    protected void enableNfcHost(JobExecution parentJob, UUID managerId, String vcId, String nfcHostId) {
        try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
            lockAndEnableNfcHost(parentJob, vcConn, vcId, nfcHostId);
        }
    }

    /**
     * Lock and enable the host. This method locks on the host level, so only one thread can enable the same host simultaneously
     */
    protected void lockAndEnableNfcHost(JobExecution parentJob, VcConnection vcConn, String vcId, String nfcHostId) {
        // Lock key scoped by VC, so the same host id under two VCs gets two independent locks.
        final String lockId = mkHostLockId(vcId, nfcHostId);
        boolean locked = false;
        try {
            log.trace("Trying to lock NFC host {}, lock id: {}", nfcHostId, lockId);
            // computeIfAbsent makes concurrent callers share one lock. tryLock waits up to 15
            // seconds, after which the TimeoutException below is thrown.
            locked = hostLocks.computeIfAbsent(lockId, key -> new ReentrantLock()).tryLock(15, TimeUnit.SECONDS);
            if (locked) {
                log.trace("NfcHost locked: {}", locked);
                enableNfcHost(parentJob, vcConn, vcId, nfcHostId);
            } else {
                log.error("Unable to acquire nfc host lock");
                throw new TimeoutException("Nfc host lock acquisition");
            }
        } catch (InterruptedException ie) {
            // An interrupt while waiting for the lock surfaces as GenericServerException, and
            // nothing is unlocked.
            throw new GenericServerException(ie);
        } finally {
            // Unlocks only when tryLock succeeded. The map entry is never removed, so get returns
            // the same lock that was locked.
            if (locked) {
                log.trace("Releasing lock {}", lockId);
                hostLocks.get(lockId).unlock();
            }
        }
    }

    /**
     * Order matters. The banned check comes first. An already trusted host returns without any VC
     * or HBR call, which makes repeated enables cheap. The host is stored as trusted only after
     * HBR reports success, and monitoring is registered last.
     */
    protected void enableNfcHost(JobExecution parentJob, VcConnection vcConn, String vcId, String nfcHostId) {
        if (bannedHostRepository.findById(new HostEntity.HostId(vcId, nfcHostId)).isPresent()) {
            throw new BadUserInput("host banned", nfcHostId);
        }
        if (hostRepo.findById(vcId, nfcHostId).isPresent()) {
            return;
        }
        VlsiSettings vcSettings;
        String hostThumbprint;
        String[] addresses;
        try {
            vcSettings = vcConn.getSettings();
            HostSystem host = vcConn.createStub(HostSystem.class, nfcHostId);

            // We should not enable that host in SMS unless it has already been configured to work with HBR.
            updateHbrThumbprintInHost(vcConn, nfcHostId, ConfigSpecOperation.add);

            // Thumbprint of the host's own certificate; UpdateHandler computes it the same way, so
            // the stored values stay comparable.
            hostThumbprint = calculateHostThumbprint(host.getConfig().getCertificate());
            // Zero addresses means neither NFC nor management NICs have a usable IP; the enable
            // stops before HBR is contacted.
            addresses = getIpAddresses(nfcHostId, vcConn.getSettings());
            if (addresses.length == 0) {
                throw new FailedToDetermineNfcAddress(host._getRef().getValue());
            }
        } catch (com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound monf) {
            throw new BadUserInput("placement.nfchost.moid", nfcHostId);
        }

        enableInHbr(parentJob, vcId, nfcHostId, addresses, hostThumbprint);
        hostRepo.add(new TrustedHost(nfcHostId, vcId, hostThumbprint, addresses));
        hostMonitor.register(new EntityInfo.EntityKey(vcSettings, new MoRef(HostSystem.class, nfcHostId)), new UpdateHandler(vcId));
    }

    /**
     * For example, "vc1" and "host-12" give "vc1-host-12".
     */
    protected String mkHostLockId(String vcId, String hostId) {
        return String.format("%s-%s", vcId, hostId);
    }

    /**
     * Decodes the bytes as UTF-8 certificate text, parses it as X.509, hashes the DER encoding
     * with SHA-256, and applies withoutAlgo. Encoding failures become GenericServerException.
     */
    public String calculateHostThumbprint(byte[] hostCertificate) {
        try {
            return hashUtil.withoutAlgo(hashUtil.sha256(CertUtil.parseX509(new String(hostCertificate, StandardCharsets.UTF_8.name())).getEncoded()));
        } catch (UnsupportedEncodingException | CertificateEncodingException e) {
            throw new GenericServerException(e);
        }
    }

    /**
     * Lists banned hosts as API TrustedHost models converted from HostEntity rows.
     */
    public List<com.vmware.h4.replicator.api.model.TrustedHost> bannedHosts() {
        return bannedHostRepository.findAll().stream().map(h -> h.toHost()).collect(Collectors.toList());
    }

    /**
     * Banning only blocks future enables; a host that is already enabled stays trusted and
     * registered.
     */
    public void banHost(String vcId, String hostId) {
        bannedHostRepository.save(new HostEntity(vcId, hostId));
    }

    /**
     * Unbanning lets later enable calls pick the host again.
     */
    public void unbanHost(String vcId, String hostId) {
        bannedHostRepository.delete(new HostEntity(vcId, hostId));
    }

    /**
     * The connection is used only to read its settings and is closed before the disable starts.
     */
    public void disableNfcHost(String vcId, String hostId) {
        VlsiSettings vcSettings;
        try (VlsiConnection vcConnection = vcConnector.acquire(vcId)) {
            vcSettings = vcConnection.getSettings();
        }
        disableNfcHost(vcId, hostId, vcSettings);
    }

    /**
     * Removes the HBR thumbprint from the host, then forgets the host. A host missing from VC is
     * skipped in the first step, so forgetHost still runs.
     */
    public void disableNfcHost(String vcId, String hostId, VlsiSettings vcSettings) {
        try (VlsiConnection vcConnection = vcConnector.acquire(vcSettings)) {
            updateHbrThumbprintInHost(vcConnection, hostId, ConfigSpecOperation.remove);
        }
        forgetHost(vcId, hostId, vcSettings);
    }

    /**
     * Lists the hosts enabled in the HBR storage manager. Each host id is "vcId:hostId", so
     * "vc1:host-12" yields vc1 and host-12. A host's last error becomes an ApiError; without one
     * the field is ApiOptional.empty().
     */
    public List<HostInfo> getHbrTrustedHosts() {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationManager mgr = hbrConn.createStub(ReplicationManager.class, "HbrServer");
            StorageManager storageManager = hbrConn.createStub(StorageManager.class, mgr.getStorageManager());
            ManagedObjectReference[] hostRefs = storageManager.getEnabledHostsList();
            List<HostInfo> result = new ArrayList<>(hostRefs.length);
            for (ManagedObjectReference hostRef : hostRefs) {
                try {
                    Host host = hbrConn.createStub(Host.class, hostRef);
                    String[] tokens = host.getId().split(":");
                    String vcId = tokens[0];
                    String hostId = tokens[1];
                    Exception lastError = host.getLastError();
                    ApiOptional<ApiError> apiError = ApiOptional.empty();
                    if (lastError != null) {
                        apiError = new ApiOptional<>(apiErrorProvider.convertException(lastError));
                    }
                    HostInfo hostInfo = new HostInfo(vcId, hostId, hostAddresses(host), host.isAccessible(), apiError);
                    result.add(hostInfo);
                } catch (ManagedObjectNotFound ex) {
                    // ignore intermittent hosts
                } catch (Exception e) {
                    log.warn("Unexpected error occurred, while processing {}", hostRef, e);
                }
            }
            return result;
        }
    }

    /**
     * A null or empty address array becomes an empty list; otherwise the result is a read-only
     * view of the array.
     */
    protected List<String> hostAddresses(Host host) {
        String[] addresses = host.getAddresses();
        if (addresses == null || addresses.length == 0) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(Arrays.asList(addresses));
        }
    }

    /**
     * Builds one entry from the principal, the owner tag unique to this instance, and the HBR
     * SHA-1 thumbprint. The operation name ("add" or "remove") is passed as a string.
     */
    protected void updateHbrThumbprintInHost(VlsiConnection vcConn, String hostId, ConfigSpecOperation operation) {
        try {
            HostSystem host = vcConn.createStub(HostSystem.class, hostId);

            SslThumbprintInfo thumbprintInfo = new SslThumbprintInfo();
            thumbprintInfo.setPrincipal(getSslThumbprintPrincipal());
            thumbprintInfo.setOwnerTag(getSslThumbprintOwnerTag());
            thumbprintInfo.setSslThumbprints(new String[] { getHbrThumbprint() });

            host.updateSslThumbprintInfo(thumbprintInfo, operation.toString());

            // Read back the host config; the value itself is not used.
            host.getSummary().getConfig().getSslThumbprint();
        } catch (ManagedObjectNotFound monf) {
            log.info("Host {} is no longer present in VC inventory.", hostId);
            if (operation.equals(ConfigSpecOperation.remove)) {
                // Host is not accessible in VC, so don't do anything.
                return;
            } else {
                throw new BadUserInput("id", hostId);
            }
        }
    }

    /**
     * Registers the host with HBR under the id "vcId:hostId", the same format that
     * getHbrTrustedHosts and forgetHost split. The host thumbprint is prefixed with "-:". The wait
     * passes 100 and a limit of 600000 ms, ten minutes, and touches the parent job on progress
     * when one is given.
     */
    protected void enableInHbr(JobExecution parentJob, String vcId, String hostId, String[] ipAddresses, String hostThumbprint) {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationManager mgr = hbrConn.createStub(ReplicationManager.class, "HbrServer");
            StorageManager storageMgr = hbrConn.createStub(StorageManager.class, mgr.getStorageManager());
                          
            HostSpec nfcHostSpec = new HostSpec(vcId + ":" + hostId, null, ipAddresses, "-:" + hostThumbprint);

            ManagedObjectReference taskRef = storageMgr.enableHostAsync(nfcHostSpec);
            final TaskInfo taskInfo = taskPoller.waitForTask(taskRef, 100, TimeUnit.MINUTES.toMillis(10), hbrConn, progress -> {
                if (parentJob != null) {
                    parentJob.touch();
                }
            });

            // Any final state other than success is raised with the task's error. InvalidHostSpec
            // is wrapped the same way.
            if (taskInfo.state != TaskInfo.State.success) {
                throw new RuntimeException(taskInfo.getError());
            }
        } catch (InvalidHostSpec e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only a host already in the trusted repository can be re-enabled. A null thumbprint keeps the
     * stored one. HBR is updated first, and the record is saved with the new addresses and
     * thumbprint only if that succeeds.
     */
    protected void reEnableHost(String vcId, String hostId, String updatedThumbprint, List<String> hostIps) {
        Optional<TrustedHost> foundHost = hostRepo.findById(vcId, hostId);
        if (!foundHost.isPresent()) {
            throw new HostNotFoundException(hostId);
        }

        TrustedHost host = foundHost.get();
        String thumbprint = updatedThumbprint == null ? host.thumbprint : updatedThumbprint;
        enableInHbr(null, host.vcId, host.id, hostIps.toArray(new String[0]), thumbprint);
        hostRepo.add(host.withAddresses(hostIps.toArray(new String[0])).withThumbprint(thumbprint));
    }

    /**
     * SHA-1 of the DER-encoded HBR certificate passed through withoutAlgo, recomputed on each
     * call. It must equal the value added to hosts so that removal detection in hostUpdated
     * matches.
     */
    protected String getHbrThumbprint() {
        try {
            String hbrThumbprint = hashUtil.sha(hbrCert.getEncoded(), "SHA-1");
            hbrThumbprint = hashUtil.withoutAlgo(hbrThumbprint);
            return hbrThumbprint;
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects every IPv4 and IPv6 address of the chosen NICs. A null NIC array yields an empty
     * array, which enableNfcHost rejects.
     */
    private String[] getIpAddresses(String hostId, VlsiSettings vcSettings) {
        List<String> ipAddresses = new ArrayList<>();
        VirtualNic[] nics = getVsphereReplicationNfcNics(hostId, vcSettings);
        if (nics != null) {
            for (VirtualNic nic : nics) {
                ipAddresses.addAll(getNicAddresses(nic));
            }
        }

        return ipAddresses.toArray(new String[ipAddresses.size()]);
    }

    /**
     * Returns the IPv4 address first, then the IPv6 addresses in config order, skipping blank
     * ones. A NIC without an IP config gives an empty list.
     */
    public List<String> getNicAddresses(VirtualNic nic) {
        List<String> ipAddresses = new ArrayList<>();
        IpConfig ipConfig = nic.getSpec().getIp();
        if (ipConfig == null) {
            return ipAddresses;
        }
        if (!StringUtils.isBlank(ipConfig.getIpAddress())) {
            ipAddresses.add(ipConfig.getIpAddress());
        }

        IpConfig.IpV6AddressConfiguration ipv6Config = nic.getSpec().getIp().getIpV6Config();
        if (ipv6Config != null && ipv6Config.getIpV6Address() != null) {
            for (IpConfig.IpV6Address ipV6Address : ipv6Config.getIpV6Address()) {
                if (!StringUtils.isBlank(ipV6Address.getIpAddress())) {
                    ipAddresses.add(ipV6Address.getIpAddress());
                }
            }
        }

        return ipAddresses;
    }

    /**
     * Opens its own connection from the settings. On newer VCs it uses the NICs selected for the
     * vSphereReplicationNFC type. Pre-2015 VCs, or hosts with none selected, fall back to the
     * management NICs.
     */
    private VirtualNic[] getVsphereReplicationNfcNics(String hostId, VlsiSettings vcSettings) {

        try (VcConnection vcConn = vcConnector.acquire(vcSettings)) {
            HostSystem host = vcConn.createStub(HostSystem.class, hostId);

            ConfigManager configManager = host.getConfigManager();
            VirtualNicManager vNicManager = (VirtualNicManager) vcConn.createStub(
                    VirtualNicManager.class, configManager.getVirtualNicManager());

            // getting netConfig and selectedNics
            if (!isVcPre2015(vcConn)) {
                VirtualNicManager.NetConfig netConfig = vNicManager.queryNetConfig(VirtualNicManager.NicType.vSphereReplicationNFC.toString());
                VirtualNic[] nfcNics = getNics(netConfig);
                if (nfcNics != null && nfcNics.length > 0) {
                    return nfcNics;
                }
            }

            // fall back to the management NICs
            VirtualNicManager.NetConfig netConfig = vNicManager.queryNetConfig(VirtualNicManager.NicType.management.toString());
            return getNics(netConfig);
        } catch (HostConfigFault | InvalidArgument e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For example, "5.5" gives true and "6.0" gives false.
     */
    public static boolean isVcPre2015(VcConnection vcConn) {
        String vcApiVersion = vcConn.getContent().getAbout().getApiVersion();
        return vcApiVersion.startsWith("5."); // pre 2015 VC has a 5.x API version
    }

    /**
     * Resolves the selected NIC keys to candidate NIC objects in selection order. For example,
     * selected ["vmk1"] with candidates vmk0 and vmk1 gives [vmk1]. A null config or a null list
     * gives null. An unmatched key leaves a null slot, which the assert catches only when
     * assertions are enabled.
     */
    public VirtualNic[] getNics(VirtualNicManager.NetConfig netConfig) {
        if (netConfig == null) {
            return null;
        }
        VirtualNic[] candidateNics = netConfig.getCandidateVnic();
        String[] selectedNics = netConfig.getSelectedVnic();
        if (candidateNics == null || selectedNics == null) {
            return null;
        }

        VirtualNic[] result = new VirtualNic[selectedNics.length];
        for (int i = 0; i < selectedNics.length; i++) {
            for (VirtualNic nic : candidateNics) {
                if (selectedNics[i].equals(nic.getKey())) {
                    result[i] = nic;
                    break;
                }
            }
            assert result[i] != null;
        }
        return result;
    }

    /**
     * "com.vmware.h4-" plus this instance's UUID, so each replicator instance owns a separate
     * thumbprint entry on a host.
     */
    public String getSslThumbprintOwnerTag() {
        return SSL_THUMBPRINT_INFO_OWNER_TAG + '-' + runtimeConfig.instanceUuid();
    }

    public String getSslThumbprintPrincipal() {
        return SSL_THUMBPRINT_INFO_PRINCIPAL;
    }

    /**
     * Intersects the hosts mounting each datastore. For example, ds-1 {h1,h2} and ds-2 {h2,h3}
     * give {h2}. It returns null, not an empty set, when datastoreIds is empty.
     */
    public Set<String> findEligibleHosts(VcConnection vcConn, Set<String> datastoreIds) {
        Set<String> eligibleHosts = null;
        for (String datastoreId : datastoreIds) {
            Datastore datastore = vcConn.createStub(Datastore.class, datastoreId);

            if (eligibleHosts == null) {
                eligibleHosts = Arrays.stream(datastore.getHost()).map(h -> h.getKey().getValue()).collect(Collectors.toSet());
            } else {
                List<String> hostIds = Arrays.stream(datastore.getHost()).map(h -> h.getKey().getValue()).collect(Collectors.toList());
                eligibleHosts.retainAll(hostIds);
            }
        }
        return eligibleHosts;
    }

    /**
     * Adds the VMX datastore to the disk datastores; the set removes duplicates, so a shared
     * datastore is handled once.
     */
    private Map<String, Set<String>> findHosts(VcConnection vcConn, ReplicationPlacement placement) {
        Set<String> datastoreIds = placement.disks.stream().map(p -> p.datastoreId).collect(Collectors.toSet());
        datastoreIds.add(placement.datastoreId);

        return findHosts(vcConn, datastoreIds);
    }

    private Map<String, Set<String>> findHosts(VcConnection vcConn, Collection<DiskPlacement> placements) {
        return findHosts(vcConn, placements.stream().map(p -> p.datastoreId).collect(Collectors.toSet()));
    }

    /**
     * Inverts monitored datastore info into host to datastores. For example, ds-1 on {h1} and ds-2
     * on {h1,h2} give {h1:{ds-1,ds-2}, h2:{ds-2}}.
     */
    private Map<String, Set<String>> findHostsForDatastores(Map<String, DatastoreEntityInfo> dsToInfo) {
        Map<String, Set<String>> hostToDs = new HashMap<>();

        for (String datastoreId : dsToInfo.keySet()) {
            DatastoreEntityInfo datastoreEntity = dsToInfo.get(datastoreId);
            for (ManagedObjectReference hostMoRef : datastoreEntity.hosts) {
                String hostMoId = hostMoRef.getValue();
                Set<String> datastores = hostToDs.get(hostMoId);
                if (datastores == null) {
                    datastores = new HashSet<>();
                }
                datastores.add(datastoreId);
                hostToDs.put(hostMoId, datastores);
            }
        }

        return hostToDs;
    }
    
    /**
     * Same inversion as the DatastoreEntityInfo version, but reads each datastore's host mounts
     * from VC.
     */
    private Map<String, Set<String>> findHostsForDatastores(VcConnection vcConn, Set<String> datastoreIds) {
        Map<String, Set<String>> hostToDs = new HashMap<>();

        for (String datastoreId : datastoreIds) {
            Datastore datastore = vcConn.createStub(Datastore.class, datastoreId);
            for (Datastore.HostMount mount : datastore.getHost()) {
                String hostMoId = mount.getKey().getValue();
                Set<String> datastores = hostToDs.get(hostMoId);
                if (datastores == null) {
                    datastores = new HashSet<>();
                }
                datastores.add(datastoreId);
                hostToDs.put(hostMoId, datastores);
            }
        }

        return hostToDs;
    }
    
    /**
     * Builds datastore to mounting hosts without inverting, which is the shape enableRandomHost
     * iterates.
     */
    private Map<String, Set<String>> findHosts(VcConnection vcConn, Set<String> datastoreIds) {
        Map<String, Set<String>> datastoreHosts = new HashMap<>();
        for (String datastoreId : datastoreIds) {
            Datastore datastore = vcConn.createStub(Datastore.class, datastoreId);
            Set<String> hosts = new HashSet<>();
            for (Datastore.HostMount mount : datastore.getHost()) {
                hosts.add(mount.getKey().getValue());
            }

            datastoreHosts.put(datastoreId, hosts);
        }
        return datastoreHosts;
    }

    /**
     * Stops monitoring and drops the trusted record before touching HBR, so these steps happen
     * even if HBR fails. Only the first HBR host whose id matches "vcId:hostId" is removed; if
     * none matches, nothing is removed there.
     */
    protected void forgetHost(String vcId, String hostId, VlsiSettings vcSettings) {
        hostMonitor.forget(new EntityInfo.EntityKey(vcSettings, new MoRef(HostSystem.class, hostId)));
        hostRepo.remove(vcId, hostId);
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            ReplicationManager mgr = hbrConn.createStub(ReplicationManager.class, "HbrServer");
            StorageManager storageManager = hbrConn.createStub(StorageManager.class, mgr.getStorageManager());
            ManagedObjectReference[] hostRefs = storageManager.getEnabledHostsList();
            for (ManagedObjectReference hostRef : hostRefs) {
                Host host = hbrConn.createStub(Host.class, hostRef);
                String[] tokens = host.getId().split(":");
                if (vcId.equals(tokens[0]) && hostId.equals(tokens[1])) {
                    host.remove();
                    break;
                }
            }
        }
    }

    /**
     * Created per enabled host and bound to that host's VC id, which every callback uses for
     * repository and HBR lookups.
     */
    protected class UpdateHandler implements VimHostMonitor.HostUpdateHandler {
        
        public final String vcId;

        public UpdateHandler(String vcId) {
            this.vcId = vcId;
        }

        /**
         * No action is needed when a host is first seen, because enableNfcHost has already done
         * the setup.
         */
        @Override
        public void hostFirstSeen(ManagedObjectReference hostRef) {
        }

        @Override
        public void hostUpdated(ManagedObjectReference hostRef, HostUpdateInfo updateInfo) {
            List<String> updatedIps = updateInfo.currentHostIps.stream().filter(hostIp -> !hostIp.ip.equals(NULL_IP) && hostIp.isNfc)
                    .map(hostIp -> hostIp.ip).collect(Collectors.toList());
            if (updatedIps.isEmpty()) {
                updatedIps = updateInfo.currentHostIps.stream().filter(hostIp -> !hostIp.ip.equals(NULL_IP)).map(hostIp -> hostIp.ip).collect(Collectors.toList());
            }
            // A present certificate means a new thumbprint. A re-enable happens on a new
            // certificate or changed IPs, and throws HostNotFoundException if the host is no
            // longer trusted.
            String hostThumbprint = updateInfo.certificate != null ? calculateHostThumbprint(updateInfo.certificate) : null;

            if (hostThumbprint != null || updateInfo.hostIpsChanged) {
                reEnableHost(vcId, hostRef.getValue(), hostThumbprint, updatedIps);
            }

            // If the host dropped this instance's HBR thumbprint, it is added back through a fresh
            // connection to the host's recorded VC. Hosts no longer trusted are only logged.
            final String hbrThumbprint = getHbrThumbprint();
            if (!updateInfo.removedTrustedThumbprints.isEmpty() && new HashSet<>(updateInfo.removedTrustedThumbprints).contains(hbrThumbprint)) {
                Optional<TrustedHost> knownHost = hostRepo.findById(vcId, hostRef.getValue());
                if (!knownHost.isPresent()) {
                    log.error("Unable to update host info. Host not found in host repo: {}", hostRef);
                    return;
                }
                try (VcConnection vcConn = vcConnector.acquire(knownHost.get().vcId)) {
                    updateHbrThumbprintInHost(vcConn, hostRef.getValue(), ConfigSpecOperation.add);
                }
            }
        }

        @Override
        public void hostMissing(ManagedObjectReference hostRef, VlsiSettings vcConnSettings) {
            try {
                log.trace("Disabling missing nfc host '{}' from vc '{}'", hostRef.getValue(), vcId);
                disableNfcHost(vcId, hostRef.getValue(), vcConnSettings);
            } catch (Exception e) {
                log.warn("Failed to disable missing nfc host '{}' from vc '{}'", hostRef.getValue(), vcId, e);
            }
        }
    }

}
