/*
 * Maps replicator client certificates to authenticated users and reads and writes replicator
 * records, returning them as ReplicatorInfo enriched with live peer state and build version.
 * Entity queries go through ReplicatorRepository. The set of online peers from the peer-state
 * repository is combined with those queries to filter replicators or to pick one for new work. The
 * selection methods pass candidates sorted by replication count to selectReplicatorForReplication,
 * which picks at random among the least-loaded ones. Every ReplicatorInfo is built by
 * toStatefulReplicatorInfo, so state and build version are read fresh on each call.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.peer.PeerState;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.ReplicatorAlreadyPairedException;
import com.vmware.h4.manager.api.exceptions.FailedToDetermineReplicatorException;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.model.LocalService;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.model.AuthenticatedUserDetails;
import com.vmware.h4.manager.model.ReplicatorEntity;
import com.vmware.h4.manager.model.ReplicatorInfoReplicationsCountProjection;
import com.vmware.h4.manager.model.ReplicatorRepository;
import com.vmware.h4.manager.model.ReplicatorStatsProjection;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReplicatorRepo implements ClientCertRepo {
	private static final Logger log = LoggerFactory.getLogger(ReplicatorRepo.class);

	@Autowired
	protected HashUtil hashUtil;

	@Autowired
	protected ReplicatorRepository repo;

	@Autowired
	@Qualifier("replicatorStateRepo")
	protected PeerStateRepo stateRepo;

	@Autowired
	protected RuntimeConfig runtimeConfig;

	/**
	 * Build version strings keyed by replicator instance id, read in toStatefulReplicatorInfo; a
	 * missing key yields a null build version.
	 */
	@Autowired
	protected ConcurrentHashMap<UUID, String> replicatorVersions;

	/**
	 * How many replications above the current minimum a replicator may carry and still be picked;
	 * defaults to 10 when the property is unset.
	 */
	@Value("${replication.replicator.selection.tolerance:10}")
	protected int replicationReplicatorSelectionTolerance;

	/**
	 * Source of the random pick among eligible replicators.
	 */
	private final Random random = new Random();

	@Transactional(readOnly = true)
	public Optional<ReplicatorInfo> findPeer(X509Certificate cert) {
		final byte[] certBytes;
		try {
			certBytes = cert.getEncoded();
		} catch (CertificateEncodingException e) {
			log.warn("Bad certificate passed to PeerRepo::find");
			return Optional.empty();
		}
		String certThumbprint; // computed for each hashing algorithm
		for (String algo : hashUtil.algos) {
			certThumbprint = hashUtil.sha(certBytes, algo);
			Optional<ReplicatorInfo> replicatorInfo = findPeer(certThumbprint);
			if (replicatorInfo.isPresent()) {
				return replicatorInfo;
			}
		}

		log.warn("Unrecognized peer certificate:{}{}", System.lineSeparator(), CertUtil.toHumanFriendlyString(cert));
		return Optional.empty();
	}

	@Transactional(readOnly = true)
	public Optional<ReplicatorInfo> findPeer(String thumbprint) {
		Optional<ReplicatorEntity> replicatorEntity = repo.findByCertThumbprint(thumbprint);
		if (replicatorEntity.isPresent()) {
			return getStatefulReplicatorInfo(replicatorEntity);
		}
		return Optional.empty();
	}

	@Transactional(readOnly = true)
	@Override
	public UserDetails find(X509Certificate cert) {
		Optional<ReplicatorInfo> replicator = findPeer(cert);
		if (!replicator.isPresent()) {
			return null;
		}
		return new AuthenticatedUserDetails(replicator.get());
	}

	@Transactional
	public int add(ReplicatorInfo newPeer) {
		return repo.save(new ReplicatorEntity(newPeer)).getId();
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findAll(String owner, boolean isAdmin) {
		return repo.findAll(owner, isAdmin).stream()
				.map((r) -> getStatefulReplicatorInfo(r).get())
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<com.vmware.h4.manager.api.model.ReplicatorStats> replicatorStats(String owner, boolean isAdmin) {
		return repo.replicatorStats(owner, isAdmin).stream()
				.map(r -> r.toReplicationStats())
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<com.vmware.h4.manager.api.model.ReplicatorStats> onlineReplicatorStatsByOwnerSiteExcludingRep(String owner, boolean isAdmin, String site, UUID replicatorId) {
		Set<UUID> onlinePeers = stateRepo.findOnlinePeers();
		// Exclude the given replicator itself
		onlinePeers.remove(replicatorId);
		return repo.replicatorStatsByOwnerSiteReplicatorIds(owner, isAdmin, site, onlinePeers).stream()
				.map(ReplicatorStatsProjection::toReplicationStats)
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<com.vmware.h4.manager.api.model.ReplicatorStats> replicatorDestinationStatsByIds(List<UUID> replicatorIds) {
		return repo.replicatorDestinationStatsByIds(replicatorIds).stream()
				.map(r -> r.toReplicationStats())
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public Optional<ReplicatorInfo> findByOwnerAndId(String owner, boolean isAdmin, UUID id) {
		return getStatefulReplicatorInfo(repo.findByOwnerAndInstanceId(owner, isAdmin, id));
	}

	@Transactional(readOnly = true)
	public Optional<ReplicatorInfo> findByOwnerAndIdAndSite(String owner, boolean isAdmin, UUID id, String site) {
		return getStatefulReplicatorInfo(repo.findByOwnerAndInstanceIdAndSite(owner, isAdmin, id, site));
	}

	@Transactional(readOnly = true)
	public Optional<ReplicatorInfo> findByInstanceId(UUID instanceId) {
		Optional<ReplicatorEntity> replicator = repo.findByInstanceId(instanceId);
		if (replicator.isPresent()) {
			return getStatefulReplicatorInfo(repo.findByInstanceId(instanceId));
		}
		return Optional.empty();
	}

	@Transactional(readOnly = true)
	public ReplicatorInfo findByEntityId(int id) {
		ReplicatorEntity replicator = repo.findById(id)
				.orElseThrow(() -> new ReplicatorNotFoundException("" + id));
		return toStatefulReplicatorInfo(replicator);
	}

	@Transactional(readOnly = true)
	public ReplicatorInfo getByInstanceId(UUID instanceId) {
		Optional<ReplicatorInfo> replicator = findByInstanceId(instanceId);
		if (!replicator.isPresent()) {
			throw new ReplicatorNotFoundException(instanceId.toString());
		}
		return replicator.get();
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findOnlineReplicators() {
		Set<UUID> onlineReplicators = stateRepo.findOnlinePeers();
		// With no online peers, no query is made and an empty list is returned.
		if (onlineReplicators.size() == 0) {
			return Collections.emptyList();
		}

		return repo.findAllByIds(onlineReplicators).stream()
				.map(r -> toStatefulReplicatorInfo(r))
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findOnlineLocalReplicators() {
		Set<UUID> onlineReplicators = stateRepo.findOnlinePeers();
		if (onlineReplicators.isEmpty()) {
			return Collections.emptyList();
		}

		// Filters local-site replicators in memory against the online set.
		return repo.findBySite(runtimeConfig.localSite()).stream()
				.filter(r -> onlineReplicators.contains(r.getInstanceId()))
				.map(r -> toStatefulReplicatorInfo(r))
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findOfflineReplicators() {
		Set<UUID> onlineReplicators = stateRepo.findOnlinePeers();
		return repo.findByApiUrlIsNotNull().stream()
				.filter(x -> !onlineReplicators.contains(x.getInstanceId()))
				.map(r -> toStatefulReplicatorInfo(r))
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findOnlineReplicatorsByOwnerAndSite(String owner, String site, boolean isAdmin) {
		Set<UUID> onlineReplicators = stateRepo.findOnlinePeers();
		// Returns an empty list without querying when nothing is online.
		if (onlineReplicators.isEmpty()) {
			return Collections.emptyList();
		}

		return repo.findByOwnerAndSiteAndIds(owner, site, isAdmin, onlineReplicators).stream()
				.map(this::toStatefulReplicatorInfo)
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findOnlineReplicatorsByOwner(String owner, boolean isAdmin) {
		Set<UUID> onlineReplicators = stateRepo.findOnlinePeers();
		if (onlineReplicators.isEmpty()) {
			return Collections.emptyList();
		}

		return repo.findByOwnerAndIds(owner, isAdmin, onlineReplicators).stream()
				.map(this::toStatefulReplicatorInfo)
				.collect(Collectors.toList());
	}

	@Transactional
	public int update(ReplicatorInfo replicator, Transformer transformer) {
		Optional<ReplicatorEntity> existing = Optional.empty();
		if (replicator.id != null) {
			log.debug("Trying to match updated entity by instanceId = {}", replicator.id);
			existing = repo.findByInstanceId(replicator.id);
		}
		if (existing.isEmpty() && replicator.pairingCookie != null) {
			log.debug("Trying to match updated entity by pairingCookie");
			existing = repo.findByPairingCookie(replicator.pairingCookie);
		}
		if (existing.isEmpty()) {
			throw new ReplicatorNotFoundException(String.valueOf(replicator.id));
		}

		// The transformer receives the caller's info, not the stored row, so the fields it returns
		// are what get stored.
		ReplicatorInfo updated = transformer.transform(replicator);
		log.debug("Updating replicator from {} to {}", replicator, updated);
		ReplicatorEntity updatedEntity = new ReplicatorEntity(updated);
		// Reusing the existing primary key makes the save overwrite that row instead of inserting
		// a new one.
		updatedEntity.setId(existing.get().getId());
		repo.save(updatedEntity);
		return existing.get().getId();
	}

	@Transactional
	public ReplicatorInfo updateByPairingCookie(ReplicatorInfo replicator) {
		try {
			// The repository reports how many rows it changed; zero means no row matched the
			// instance id and pairing cookie.
			int changed = repo.updatePairingInfo(
					replicator.id,
					replicator.apiUrl,
					replicator.certThumbprint,
					replicator.pairingCookie);
			if (changed == 0) {
				log.error("Unable to find replicator with the given pairingCookie and instanceId: {} or null.", replicator.id);
				// Thrown inside the try, but the catch below handles only
				// DataIntegrityViolationException, so this exception reaches the caller unchanged.
				throw new NotAuthenticatedException();
			}
			// Re-reads the row so the caller sees the stored values with live state.
			return this.getByInstanceId(replicator.id);
		} catch (DataIntegrityViolationException e) {
			// A constraint violation on the pairing update is reported as the replicator already
			// being paired.
			log.error("Unable to update pairing info. Replicator with instanceId: {} is already paired", replicator.id);
			throw new ReplicatorAlreadyPairedException();
		}
	}

	@Transactional
	public int removeByInstanceId(String owner, boolean isAdmin, UUID instanceId, String site) {
		// Returns the count from the repository delete, scoped by owner, admin flag and site.
		return repo.deleteByInstanceId(owner, isAdmin, instanceId, site);
	}

	@Transactional(readOnly = true)
	public ReplicatorInfo getDstReplicatorForHbrReplication(String owner, String site, boolean isAdmin) {
		// Throws FailedToDetermineReplicatorException at once when no replicator is online.
		Set<UUID> onlineReplicators = getOnlineReplicators(site);

		// The query result must be sorted by replication count ascending, as
		// selectReplicatorForReplication requires; an empty result means no online candidate for
		// this owner and site.
		List<ReplicatorInfoReplicationsCountProjection> replicators = repo.getDstReplicatorWithFewestHbrReplications(owner, site, isAdmin, onlineReplicators);
		if (replicators.isEmpty()) {
			log.debug("Unable to find suitable dst replicators from owner {} for site {}", owner, site);
			throw new FailedToDetermineReplicatorException(site);
		}

		return selectReplicatorForReplication(replicators);
	}

	@Transactional(readOnly = true)
	public ReplicatorInfo getLeastUsedDestinationDmReplicator(String owner, String site, boolean isAdmin) {
		Set<UUID> onlineReplicators = getOnlineReplicators(site);

		List<ReplicatorInfoReplicationsCountProjection> replicators = repo.getLeastUsedDestinationDmReplicator(owner, site, isAdmin, onlineReplicators);
		if (replicators.isEmpty()) {
			log.debug("Unable to find suitable dst replicators from owner {} for site {}", owner, site);
			throw new FailedToDetermineReplicatorException(site);
		}

		return selectReplicatorForReplication(replicators);
	}

	@Transactional(readOnly = true)
	public ReplicatorInfo getLeastUsedSourceDmReplicator(String owner, String site, boolean isAdmin) {
		Set<UUID> onlineReplicators = getOnlineReplicators(site);

		List<ReplicatorInfoReplicationsCountProjection> replicators = repo.getLeastUsedSourceDmReplicator(owner, site, isAdmin, onlineReplicators);
		if (replicators.isEmpty()) {
			log.debug("Unable to find suitable dst replicators from owner {} for site {}", owner, site);
			throw new FailedToDetermineReplicatorException(site);
		}

		return selectReplicatorForReplication(replicators);
	}

	@Transactional(readOnly = true)
	public ReplicatorInfo getSrcReplicatorForHbrReplication(String owner, String site, boolean isAdmin) {
		Set<UUID> onlineReplicators = getOnlineReplicators(site);

		List<ReplicatorInfoReplicationsCountProjection> replicators = repo.getSrcReplicatorWithFewestHbrReplications(owner, site, isAdmin, onlineReplicators);
		if (replicators.isEmpty()) {
			log.debug("Unable to find suitable src replicators from owner {} for site {}", owner, site);
			throw new FailedToDetermineReplicatorException(site);
		}

		return selectReplicatorForReplication(replicators);
	}

	/**
	 * Selects a replicator among the replicators with the fewest replications.
	 *
	 * @param replicators - list of candidate replicators. The list needs to be sorted based on the
	 *                    number of replications in an ascending manner!
	 * @return The selected replicator
	 */
	protected ReplicatorInfo selectReplicatorForReplication(List<ReplicatorInfoReplicationsCountProjection> replicators) {
		// The first entry holds the minimum count, so the threshold is minimum plus tolerance.
		// With counts 3, 7, 14, 20 and tolerance 10, the threshold is 13 and only the first two
		// are eligible. An empty input list throws here, which is why callers check for emptiness
		// first.
		int countThreshold = replicators.get(0).getReplicationsCount() + replicationReplicatorSelectionTolerance;
		// The eligible list is never empty, because the first candidate always meets its own
		// threshold.
		List<ReplicatorEntity> eligibleReplicators = replicators.stream()
				.filter(proj -> proj.getReplicationsCount() <= countThreshold)
				.map(ReplicatorInfoReplicationsCountProjection::getRtrInfo)
				.collect(Collectors.toList());
		// Picks uniformly among eligible replicators, spreading new replications across similarly
		// loaded ones.
		return toStatefulReplicatorInfo(eligibleReplicators.get(random.nextInt(eligibleReplicators.size())));
	}

	@Transactional
	public int removeByPairingCookie(String owner, boolean isAdmin, String pairingCookie, String site) {
		return repo.deleteByPairingCookie(owner, isAdmin, pairingCookie, site);
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findByOwnerAndSite(String owner, String site, boolean isAdmin) {
		return repo.findByOwnerAndSite(owner, site, isAdmin).stream().map(r -> toStatefulReplicatorInfo(r)).collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findBySite(String site) {
		return repo.findBySite(site).stream().map(r -> toStatefulReplicatorInfo(r)).collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findBySites(Collection<String> sites) {
		// An empty site collection returns an empty list without a query.
		if (sites.isEmpty()) {
			return Collections.emptyList();
		}
		return repo.findBySites(sites).stream().map(r -> toStatefulReplicatorInfo(r)).collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> all() {
		return repo.findAll().stream().map(r -> toStatefulReplicatorInfo(r)).collect(Collectors.toList());
	}

	@Transactional
	public void updateApiVersion(UUID id, String apiVersion) {
		// The negotiated version is set on the loaded entity with no save call, so it is written
		// only if the entity is managed by this transaction. An unknown id is silently ignored.
		Optional<ReplicatorEntity> peer = repo.findByInstanceId(id);
		peer.ifPresent(p ->
				p.setApiVersion(ApiVersion.negotiateVersion(apiVersion)));
	}

	@Transactional
	public void updateApiVersion(int entityId, String apiVersion) {
		Optional<ReplicatorEntity> peer = repo.findById(entityId);
		peer.ifPresent(p ->
				p.setApiVersion(ApiVersion.negotiateVersion(apiVersion)));
	}

	@Transactional
	public void updateDataAddress(UUID id, String dataAddress) {
		Optional<ReplicatorEntity> peer = repo.findByInstanceId(id);
		peer.ifPresent(p ->
				p.setDataAddress(dataAddress));
	}

	@Transactional
	public void updateReplicatorApiUrl(UUID id, String url) {
		// Delegates to a repository update query instead of loading and modifying the entity.
		repo.updateApiUrl(id, url);
	}

	@Transactional
	public void updateDescription(UUID id, String description) {
		// An unknown id leaves nothing changed and raises no error.
		Optional<ReplicatorEntity> peer = repo.findByInstanceId(id);
		peer.ifPresent(p -> p.setDescription(description));
	}

	/**
	 * Unwraps the Optional so lookups that may find nothing share one mapping path.
	 */
	private Optional<ReplicatorInfo> getStatefulReplicatorInfo(Optional<ReplicatorEntity> entity) {
		if (!entity.isPresent()) {
			return Optional.empty();
		}
		return getStatefulReplicatorInfo(entity.get());
	}

	/**
	 * State and build version need an instance id as key; a row without one maps with both left
	 * null.
	 */
	private ReplicatorInfo toStatefulReplicatorInfo(ReplicatorEntity entity) {
		PeerState state = null;
		String buildVersion = null;
		if (entity.getInstanceId() != null) {
			state = stateRepo.getState(entity.getInstanceId());
			buildVersion = replicatorVersions.get(entity.getInstanceId());
		}
		return new ReplicatorInfo(
				entity.getInstanceId(),
				entity.getOwner(),
				entity.getSite(),
				entity.getDescription(),
				entity.getApiUrl(),
				entity.getCertThumbprint(),
				entity.getPairingCookie(),
				state,
				entity.isInMaintenanceMode(),
				entity.getApiVersion(),
				entity.getDataAddress(),
				buildVersion);
	}

	/**
	 * A null entity maps to empty rather than throwing.
	 */
	private Optional<ReplicatorInfo> getStatefulReplicatorInfo(ReplicatorEntity entity) {
		if (entity == null) {
			return Optional.empty();
		}
		return Optional.of(toStatefulReplicatorInfo(entity));
	}

	/**
	 * The site parameter is used only in the exception, which is thrown when no peer at all is
	 * online.
	 */
	private Set<UUID> getOnlineReplicators(String site) {
		Set<UUID> onlineReplicators = stateRepo.findOnlinePeers();
		if (onlineReplicators.isEmpty()) {
			log.debug("Unable to find online replicators");
			throw new FailedToDetermineReplicatorException(site);
		}
		return onlineReplicators;
	}

	@Transactional(readOnly = true)
	public List<LocalService> findReplicatorEndpoints(String site) {
		// Converts each endpoint row the repository returns for this site into a LocalService.
		return repo.findReplicatorEndpoints(site).stream()
				.map(e -> e.toEndpoint())
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findAllFullyPairedReplicators() {
		// Fully paired replicators across all sites, each mapped with live state.
		return repo.findAllFullyPairedReplicators().stream().map(r -> toStatefulReplicatorInfo(r)).collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findAllFullyPairedReplicatorsBySite(String site) {
		return repo.findAllFullyPairedReplicatorsBySite(site).stream().map(r -> toStatefulReplicatorInfo(r)).collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<ReplicatorInfo> findAllFullyPairedReplicatorsBySites(List<String> sites) {
		// An empty site list returns an empty list without a query.
		if (sites.isEmpty()) {
			return Collections.emptyList();
		}
		return repo.findAllFullyPairedReplicatorsBySites(sites).stream().map(r -> toStatefulReplicatorInfo(r)).collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public ReplicatorInfo findAnyOnlineReplicator(String owner, String site, boolean isAdmin) {
		Set<UUID> onlineRepIds = stateRepo.findOnlinePeers();
		List<ReplicatorInfo> onlineReps = findByOwnerAndSite(owner, site, isAdmin).stream()
				.filter(rep -> onlineRepIds.contains(rep.id))
				.collect(Collectors.toList());
		Collections.shuffle(onlineReps);
		return onlineReps.stream()
				.findAny()
				.orElseThrow(() -> new FailedToDetermineReplicatorException(site));
	}

	/**
	 * Callback for update that turns the caller's replicator info into the values to persist.
	 */
	public interface Transformer {
		ReplicatorInfo transform(ReplicatorInfo replicator);
	}

}
