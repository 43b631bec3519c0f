/*
 * Declares two constants, HBRSRV and H4DM, with no fields or methods.
 */
package com.vmware.h4.cloud.model;

public enum DataEngine {
   HBRSRV,
   H4DM
}
