package com.vmware.h4.common.util;

import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValidationUtil {

    /**
     * Given a set of ValidationResult instances, reduce the set such that each resulting element
     * is a unique (validationType, validationResourceId) instance. The algorithm for reducing the set is
     * to retain the validation result which is more 'severe' (i.e. FAILURE > WARN > SUCCESS); if the
     * severity is the same, retain the newer one and add the errors of the other one to it.
     *
     * @param results set of validation results
     * @return reduced set with unique elements by type & id
     */
    public static Set<ValidationResult> squashResults(Set<ValidationResult> results) {
        // The key is a plain concatenation. Pairs that join to the same string, such as "ab"+"c"
        // and "a"+"bc", are squashed together.
        Map<String, ValidationResult> resultsToRetain = new HashMap<>();
        for (ValidationResult r : results) {
            // v is null on the first occurrence of a key. null scores -1, so r is always kept
            // then.
            resultsToRetain.compute(r.validationType + r.validationResourceId,
                    (k, v) -> squashResult(v, r)
            );
        }
        // Iteration over a Set has no fixed order, so when equal timestamps tie, which result
        // survives depends on that order.
        return new HashSet<>(resultsToRetain.values());
    }

    /**
     * Given two ValidationResult instances, return a single one according to the following rules :
     * - retain the validation result which is more 'severe' (i.e. FAILURE > WARN > SUCCESS)
     * - if the severity is the same, retain the newer one (the first one if both have the same time)
     *   and add the errors of the other one to it
     * @param first first validation result
     * @param second second validation result
     * @return a single squashed validation result
     */
    public static ValidationResult squashResult(ValidationResult first, ValidationResult second) {
        int firstScore = scoreResult(first);
        int secondScore = scoreResult(second);
        if (firstScore > secondScore) {
            return first;
        } else if (secondScore > firstScore) {
            return second;
        } else {
            // same score - keep the newer result and combine the errors
            if (first.timestamp >= second.timestamp) {
                return first.addErrors(second.validationErrors);
            } else {
                return second.addErrors(first.validationErrors);
            }
        }
    }

    private static int scoreResult(ValidationResult vr) {
        if (vr == null) {
            return -1;
        }
        // valueOf throws IllegalArgumentException for a string that names no Result constant.
        switch (ValidationResult.Result.valueOf(vr.validationResult))
        {
            case FAILURE:
                return 3;
            case WARN:
                return 2;
            case SUCCESS:
                return 1;
        }
        // A constant not listed above scores 0, which ranks above null but below SUCCESS.
        return 0;
    }

}
