package com.vmware.h4.common.jpa;

import com.vmware.h4.api.error.exceptions.UnsupportedSortingField;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class SortingUtil {

    /**
     * Parses sorting information and stores it in a {@link List} of {@link SortingInfo}.
     *
     * @param sort comma-separated, ordered list of fields pairs by which the responses are supposed to be sorted.
     *             Each field is specified as a field or a field followed by an operator, which specifies the
     *             sorting direction. Ascending is the default. `-` denotes descending sorting. For example, if sort
     *             is "id-,name", then the result will be sorted by id (desc) and then name (asc).
     * @param supportedFields supported sort fields
     *
     * @return list of sorting information
     */
    public List<SortingInfo> sortingInfo(String sort, Set<String> supportedFields) {
        // No trimming: "id, name" yields " name", which is rejected. Trailing empty pieces are
        // dropped by split, but "a,,b" yields an empty field that fails unless "" is supported. A
        // null sort throws NullPointerException.
        String[] fields = sort.split(",");
        List<SortingInfo> result = new ArrayList<>(fields.length);
        for (String field : fields) {
            SortingInfo.Direction direction = SortingInfo.Direction.ASC;
            // Only one trailing '-' is removed, so "id--" is checked as "id-" with descending
            // direction.
            if (field.endsWith("-")) {
                field = field.substring(0, field.length() - 1);
                direction = SortingInfo.Direction.DESC;
            }
            if (!supportedFields.contains(field)) {
                // The error reports the field without its '-' suffix, plus the parsed direction.
                throw new UnsupportedSortingField(field, direction.name());
            }
            // Order is kept: "id-,name" gives [id DESC, name ASC].
            result.add(new SortingInfo(field, direction));
        }

        return result;
    }

    /**
     * Optionally parses sorting information and stores it in a {@link List} of {@link SortingInfo}.
     *
     * @param sort optional comma-separated, ordered list of fields pairs by which the responses are supposed to be sorted.
     *             Each field is specified as a field or a field followed by an operator, which specifies the
     *             sorting direction. Ascending is the default. `-` denotes descending sorting. For example, if sort
     *             is "id-,name", then the result will be sorted by id (desc) and then name (asc).
     * @param supportedFields supported sort fields
     *
     * @return optional list of sorting information
     */
    public Optional<List<SortingInfo>> optionalSortingInfo(Optional<String> sort, Set<String> supportedFields) {
        // When ObjectUtil.isNotBlank rejects the value, nothing is parsed and the result is empty
        // rather than an exception.
        return ObjectUtil.isNotBlank(sort)
                ? Optional.of(sortingInfo(sort.get(), supportedFields))
                : Optional.empty();
    }

}
