/*
 * Fault for a sort request naming an unsupported field. The message's one placeholder takes field,
 * while direction is kept only as a field and in args.
 */
package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 *  The requested sorting field is not supported.
 */
@Fault(
        httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        errorCode = "UnsupportedSortingField",
        defaultMessage = "'%s' is not a supported sorting field.")
public class UnsupportedSortingField extends GenericServerException {
    public final String field;
    public final String direction;

    /**
     * Two String parameters match a provider lookup with two args.
     */
    public UnsupportedSortingField(String field, String direction) {
        super(field, direction);
        this.field = field;
        this.direction = direction;
    }
}
