/*
 * Checks a retention policy's rules against configurable limits: no more than a maximum number of
 * rules, strictly increasing distances, and optionally a cap on the total instances the rules
 * request. Each failed check throws its own exception, which carries the limit where one applies.
 */
package com.vmware.h4.common.replication;

import com.vmware.h4.exceptions.common.InvalidRetentionPolicyAdvancedRulesCountException;
import com.vmware.h4.exceptions.common.InvalidRetentionPolicyAdvancedRulesDistanceException;
import com.vmware.h4.exceptions.common.InvalidRetentionPolicyMPITCountException;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.RetentionRule;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;

public class BaseRetentionPolicyService {

    /**
     * Defaults: 5 rules, instance check on, 24 instances.
     */
    @Value("${retention.rules.max.count:5}")
    protected int maxCountRetentionRules;

    @Value("${retention.rules.validate.instances:true}")
    protected boolean validateRetentionRulesInstances;

    @Value("${retention.rules.instances.limit:24}")
    protected int instancesLimit;

    public void validateRetentionRules(RetentionPolicy policy) {
        // A missing policy or an empty rule list counts as valid and skips every check.
        if (policy == null || policy.rules == null || policy.rules.isEmpty()) {
            return;
        }

        List<RetentionRule> rules = policy.rules;

        if (rules.size() > maxCountRetentionRules) {
            throw new InvalidRetentionPolicyAdvancedRulesCountException(Integer.toString(maxCountRetentionRules));
        }

        // Rules must be given in ascending order of distance, with no duplicate distances.
        if (!rules.stream().sorted((r1, r2) -> r1.distance - r2.distance).collect(Collectors.toList()).equals(rules)) {
            throw new InvalidRetentionPolicyAdvancedRulesDistanceException();
        }

        // The sorted-equals check lets duplicates through, because a stable sort leaves equal
        // distances in place: [2, 2] sorts to itself, so this count catches it.
        if (rules.stream().map(r -> r.distance).distinct().count() != rules.size()) {
            throw new InvalidRetentionPolicyAdvancedRulesDistanceException();
        }

        if (validateRetentionRulesInstances) {
            validateInstances(policy, instancesLimit);
        }
    }

    public void validateInstances(RetentionPolicy policy, int instancesLimit) {
        // Example: rules asking for 10 and 20 instances sum to 30, which exceeds the default limit
        // of 24 and throws.
        if (wantedInstances(policy) > instancesLimit) {
            throw new InvalidRetentionPolicyMPITCountException(Integer.toString(instancesLimit));
        }
    }

    public int wantedInstances(RetentionPolicy policy) {
        return policy.rules.stream().mapToInt((r) -> r.numberOfInstances).sum();
    }
}
