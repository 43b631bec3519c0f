package com.vmware.h4.cloud.api.model.vcloud;

import com.vmware.h4.api.versioning.Since;

/**
 * L2VPN session mode of operation
 */
@Since("4.2")
public enum L2VpnSessionMode {

   /**
    * By default Jackson maps these by constant name, so renaming one changes the JSON form.
    */
   SERVER, CLIENT

}
