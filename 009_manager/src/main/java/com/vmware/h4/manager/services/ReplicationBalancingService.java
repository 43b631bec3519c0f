package com.vmware.h4.manager.services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.stereotype.Service;

@Service
public class ReplicationBalancingService {
  /**
   * Gets re-balancing suggestions from the passed set of replication ids
   * in order to balance their traffic
   *
   * @param replicatorIds The set of replicators to include in the re-balancing
   * @param replicationIds The "load" to re-balance. The replication ids
   * @return Returns a mapping from replication id to the recommended replicator id.
   */
  public Map<String, UUID> rebalance(List<UUID> replicatorIds,
                                     Function<UUID, List<String>> replicationIds) {
    // List of count-id pairs
    List<Count> counts = new ArrayList<>();

    Map<UUID, LinkedList<String>> replicationMap = new HashMap<>();
    for (UUID replicatorId : replicatorIds) {
      List<String> replications = replicationIds.apply(replicatorId);

      // Remember the objects in a map and not in the sorted array for efficiency
      // (deletion/removal from a linked list is O(1) vs O(n) on an array)
      replicationMap.put(replicatorId, new LinkedList<>(replications));

      counts.add(new Count(replicatorId, replications.size()));
    }

    // Holds the re-balancing recommendations, i.e. re-balanced replications
    // mapped to their suggested replicators
    Map<String, UUID> moves = new HashMap<>();

    int total = counts.stream()
                      .map(c -> c.count)
                      .reduce(0, (sum, c) -> sum + c);
    // With no replicators this is 0/0 (NaN), but the loop below never runs and an empty map is
    // returned.
    float avg = (float) total / counts.size();

    counts.sort(Comparator.comparingInt(c -> c.count));

    // Two pointers move inward from the least and most loaded replicators. Replications move only
    // while the donor is at least 1 above the average and the receiver is at least 1 below it.
    // Counts 0 and 6 (avg 3) end as 3 and 3 after three moves.
    for (int left = 0, right = counts.size() - 1; left < right;) {
      Count leftCount = counts.get(left);
      Count rightCount = counts.get(right);

      // Nothing more can be balanced. If the count differs by 1, it's effectively balanced
      if (rightCount.count - leftCount.count <= 1) {
        break;
      }

      while (rightCount.count - avg >= 1
             && avg - leftCount.count >= 1) {

        // TODO: Take prioritization into account.
        String replicationId = replicationMap.get(rightCount.replicatorId).removeLast();

        // The moved id joins the receiver's list so that its list and count stay in step.
        replicationMap.get(leftCount.replicatorId).add(replicationId);

        leftCount.count++;
        rightCount.count--;

        // A replication moved more than once keeps only its last target.
        moves.put(replicationId, leftCount.replicatorId);
      }

      if (rightCount.count - avg < 1) {
        right--;
      }

      if (avg - leftCount.count < 1) {
        left++;
      }
    }

    return moves;
  }

  protected static class Count {
    public final UUID replicatorId;
    public int count;

    public Count(UUID replicatorId,
                 int count) {
      this.replicatorId = replicatorId;
      this.count = count;
    }
  }
}
