// Stand-in for the cloud director client's QueryFormat: the query API result formats by their wire name.
package com.vmware.vcloud.client.query;

public enum QueryFormat {
   IDRECORDS("idrecords"), RECORDS("records"), REFERENCES("references");

   public final String val;

   QueryFormat(String val) {
      this.val = val;
   }
}
