/*
 * Reads the @Fault values of an exception class by reflection. Fault is not @Inherited, so a
 * subclass without its own annotation yields null here and then a NullPointerException.
 */
package com.vmware.h4.api.error;

import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 *  return message , httpstatus and errorcode
 */
public class FaultUtils {

    public static String getMessage(Class<? extends GenericServerException> type) {
        return type.getAnnotation(Fault.class).defaultMessage();
    }

    public static int getHttpStatus(Class<? extends GenericServerException> type) {
        return type.getAnnotation(Fault.class).httpStatus();
    }

    public static String getErrorCode(Class<? extends GenericServerException> type) {
        return type.getAnnotation(Fault.class).errorCode();
    }

}
