/*
 * Holds the REST path templates for diagnostic bundles and the Jackson type tokens for reading
 * their responses; item paths append a {bundleId} placeholder, so "/diagnostics/bundles" becomes
 * "/diagnostics/bundles/{bundleId}".
 */
package com.vmware.h4.common.api.diagnostics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;

public class SupportBundleConst {

   public static final String SUPPORT_BUNDLE = "/diagnostics/bundles";
   public static final String SUPPORT_BUNDLE_COOKIE =
         "/diagnostics/bundles/cookie";
   public static final String SUPPORT_BUNDLE_ITEM =
         SUPPORT_BUNDLE + "/{bundleId}";
   public static final String SUPPORT_BUNDLE_ITEM_COOKIE = 
         SUPPORT_BUNDLE_COOKIE + "/{bundleId}"; 

   /**
    * The empty anonymous subclass keeps the full generic type past erasure, so Jackson can
    * deserialize straight into it.
    */
   public static final TypeReference<ApiTask<SupportBundleInfo>> TASK_OF_SUPPORT_BUNDLE =
         new TypeReference<ApiTask<SupportBundleInfo>>() {};

   public static final TypeReference<List<SupportBundleInfo>> LIST_OF_SUPPORT_BUNDLE =
         new TypeReference<List<SupportBundleInfo>>() {};
}
