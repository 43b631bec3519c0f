package com.vmware.h4.common.repo;

import com.vmware.h4.replicator.api.lwd.LwdSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LwdSettingsRepo {

  private static final Logger log = LoggerFactory.getLogger(LwdSettingsRepo.class);

  protected final ConcurrentHashMap<UUID, LwdSettings> repo = new ConcurrentHashMap<>();

  /**
   * Put the newly received settings to the "cache", keeping them only if they replace the
   * previously saved ones.
   * 
   * @return true, if the new settings are equal to the previously saved settings, false otherwise.
   */
  public boolean put(UUID replicatorId, LwdSettings newSettings) {

    // Holds the value seen inside compute, because a lambda cannot assign a local variable.
    LwdSettings[] oldSettings = new LwdSettings[1];

    // compute runs atomically per id, so the read, compare and replace cannot interleave with
    // another put for the same replicator. newSettings must not be null.
    repo.compute(replicatorId, (id, currentSettings) -> {
      oldSettings[0] = currentSettings;

      if (currentSettings == null) {
        log.debug("Adding {} for {}. No other settings are saved yet!", newSettings, replicatorId);
        return newSettings;
      }

      // Settings with no runtimeId always replace the saved ones, whatever their version.
      if (newSettings.runtimeId == null) {
        log.debug("Assuming replicator {}'s latest settings are {}. Dropping the old {}",
            replicatorId, newSettings, currentSettings);
        return newSettings;
      }

      // A different runtimeId replaces without comparing versions, since versions restart with the
      // new runtime.
      if (!newSettings.runtimeId.equals(currentSettings.runtimeId)) {
        log.debug("Replicator {} has been rebooted. Overriding old {} settings with {}", replicatorId,
            currentSettings, newSettings);
        return newSettings;
      }


      // Same runtime: only a strictly higher version wins; an equal version keeps the saved
      // settings.
      if (newSettings.version > currentSettings.version) {
        log.debug("Overriding replicator {}'s current settings {} with {} because they are newer",
            replicatorId, currentSettings, newSettings);
        return newSettings;
      }

      log.debug("Ignoring {} because they're older than {}", newSettings, currentSettings);
      return currentSettings;
    });

    // True means the saved value already equalled the new settings.
    return newSettings.equals(oldSettings[0]);
  }


  /**
   * Go through the requested ids and collect the settings that are known.
   * 
   * @param replicatorIds
   *          the replicators to get the settings for.
   * @return the list of known settings.
   */
  public List<LwdSettings> getSettings(List<UUID> replicatorIds) {
    // Unknown ids are skipped, so the result can be shorter than the input and is not aligned with
    // it by position.
    return replicatorIds.stream()
        .map(id -> repo.get(id))
        .filter(s -> s != null)
        .collect(Collectors.toList());
  }

  /**
   * @return a map of id-LwdSettings that are currently remembered.
   */
  public Map<UUID, LwdSettings> all() {
    // Create clone/copy so nothing messes with the iterator that are operating on the result.
    return new HashMap<>(repo);
  }


  /**
   * Remove the remembered settings on a replicator with the given id.
   */
  public void forget(UUID replicatorId) {
    repo.remove(replicatorId);
  }

  /**
   * @return the current LwdSettings for the replicator with the given id.
   */
  public LwdSettings get(UUID id) {
    return repo.get(id);
  }
}
