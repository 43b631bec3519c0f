/*
 * Holds the last known connection state of each NSX-V manager in memory, keyed by manager id. An
 * empty Optional means the last contact succeeded, and a present one holds the error converted to
 * ApiError. A missing entry means no state is known: getState reports it as null, the same as
 * success, but findOnlineNsxvs does not count it as online.
 */
package com.vmware.h4.cloud.service;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.stream.Collectors.toList;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.error.ApiErrorProvider;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NsxvStateRepo {
   @Autowired
   private ApiErrorProvider apiErrorProvider;

   private final ConcurrentHashMap<UUID, Optional<ApiError>> nsxvStates = new ConcurrentHashMap<>();

   public ApiError getState(UUID id) {
      Optional<ApiError> state = nsxvStates.get(id);
      return state != null && state.isPresent() ? state.get() : null;
   }

   public void updateState(UUID id, Exception e) {
      nsxvStates.put(id, e != null ? of(apiErrorProvider.convertException(e)) : empty());
   }

   public void clearState(UUID id) {
      nsxvStates.remove(id);
   }

   public List<UUID> findOnlineNsxvs() {
      return nsxvStates.entrySet().stream()
            .filter(kv -> kv.getValue() != null && kv.getValue().isEmpty())
            .map(kv -> kv.getKey()).collect(toList());
   }
}
