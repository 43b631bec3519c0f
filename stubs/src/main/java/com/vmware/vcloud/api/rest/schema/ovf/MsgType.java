// Stand-in for the cloud director API schema type MsgType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

public class MsgType {
   private String msgid;
   private String value;
   public String getMsgid() { return msgid; }
   public void setMsgid(String v) { this.msgid = v; }
   public String getValue() { return value; }
   public void setValue(String v) { this.value = v; }
}
