package com.vmware.h4.common.diagnostics;

import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.diagnostics.jpa.SupportBundleEntity;
import com.vmware.h4.common.diagnostics.jpa.SupportBundleRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * {@link SupportBundleInfo} repository service.
 *
 */
public class SupportBundleRepo {

   protected final SupportBundleRepository supportBundleRepository;

   public SupportBundleRepo(SupportBundleRepository supportBundleRepository) {
      this.supportBundleRepository = supportBundleRepository;
   }

   /**
    * Create a new {@code SupportBundleInfo} entry, persist it to the database and
    * return it.
    *
    * @param id        id of the support bundle
    * @param timestamp generation timestamp of the bundle.
    * @param sha       actual SHA checksum of the bundle.
    * @param owner     owner of the bundle.
    * @return persisted support bundle info.
    */
   public SupportBundleInfo create(final UUID id,
                                   final Date timestamp,
                                   final String sha,
                                   String owner) {
      SupportBundleEntity entity =
            new SupportBundleEntity(id, timestamp, sha, owner);

      supportBundleRepository.save(entity);

      // Returns the info built from the entity handed to save, not whatever save returns.
      return entity.toInfo();
   }

   /**
    * Return {@code SupportBundleInfo} entry with the specified id or
    * {@link Optional#empty()} if non exists.
    *
    * @param bundleId {@link SupportBundleInfo} entry's id to look for.
    * @return A {@code SupportBundleInfo} entry or {@link Optional#empty()} if non exists.
    */
   public Optional<SupportBundleInfo> findById(UUID bundleId) {
      return supportBundleRepository.findById(bundleId).map(entity -> entity.toInfo());
   }

   /**
    * Return {@code SupportBundleInfo} entry with the specified id or
    * {@link Optional#empty()} if non exists. Besides the id, this method also filters by owner.
    *
    * @param bundleId {@link SupportBundleInfo} entry's id to look for.
    * @param owner bundle owner.
    * @return A {@code SupportBundleInfo} entry or {@link Optional#empty()} if non exists.
    */
   public Optional<SupportBundleInfo> findById(UUID bundleId, String owner) {
      // Looks up by id, then compares owners for exact equality. A bundle of another owner reads
      // as empty, the same as a missing one. owner must not be null.
      return supportBundleRepository.findById(bundleId)
            .filter(entity -> owner.equals(entity.getOwner())).map(entity -> entity.toInfo());
   }

   /**
    * Return all {@code SupportBundleInfo}s, newest first.
    *
    * @return List of all {@code SupportBundleInfo} entries.
    */
   public List<SupportBundleInfo> all() {
      return supportBundleRepository.findAllByOrderByGeneratedOnDesc()
            .stream()
            .map(entity -> entity.toInfo())
            .collect(Collectors.toList());
   }

   /**
    * Unlike findById with an owner, this matches by prefix, so "admin" also matches
    * "administrator". All bundles are loaded and filtered in memory, and the newest-first order is
    * kept.
    */
   public List<SupportBundleInfo> allForOwner(String ownerPrefix) {
      return this.all().stream()
            .filter(bundle -> bundle.owner.startsWith(ownerPrefix))
            .collect(Collectors.toList());
   }

   public long count() {
      // Counts bundles of every owner. This is the figure the quota check uses.
      return supportBundleRepository.count();
   }

   /**
    * Delete a {@code SupportBundleInfo} entry with specified id.
    *
    * @param bundleId {@link SupportBundleInfo} entry's id.
    */
   public void delete(UUID bundleId) {
      // An unknown id can surface as EmptyResultDataAccessException, which the removal job
      // tolerates.
      supportBundleRepository.deleteById(bundleId);
   }
}
