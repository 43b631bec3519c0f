// Stand-in for the cloud director API schema type SmtpSecureModeType: a plain enum with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public enum SmtpSecureModeType {
   NONE, START_TLS, SSL;
}
