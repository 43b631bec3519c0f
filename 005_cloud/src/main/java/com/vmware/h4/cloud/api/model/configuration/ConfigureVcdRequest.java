/*
 * Request body for connecting the appliance to VMware Cloud Director. It carries the API URL, an
 * optional certificate thumbprint, and the system account username and password as immutable
 * public fields bound from JSON. Unlike the neighbouring models, it overrides neither equals,
 * hashCode nor toString, so two requests compare by identity and the default string form shows no
 * field values.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request model for VMware Cloud Director configuration.
 */
@Api("${configure.vcd.request.example}")
@ApiModel(description = "Contains the information necessary when configuring the VMware Cloud Director.")
public class ConfigureVcdRequest {

   @ApiModelProperty(value = "The URL API endpoint of the VMware Cloud Director.",
           example = "https://vcdaddr:443/api")
   public final String vcdUrl;
   @ApiModelProperty(value = "The thumbprint of the VMware Cloud Director API endpoint. When present, "
           + "the certificate of VMware Cloud Director will be trusted if its thumbprint matches the "
           + "thumbprint given here. When omitted, full certificate verification is performed when "
           + "connecting to VMware Cloud Director.",
           example = "SHA-256:D3:A3:4B:1F:B6:42:AB:F9:D6:FF:D5:AB:F4:14:9F:B5:F8:3B:E7:42:09:53:2D:6E:28:32:28:CE:B3:CB:DB:2A")
   public final String vcdThumbprint;
   @ApiModelProperty(value = "The VMware Cloud Director system account username.",
           example = "root@System")
   public final String vcdUsername;
   @ApiModelProperty(value = "The VMware Cloud Director system account password.",
           example = "somepassword")
   public final String vcdPassword;

   /**
    * Each parameter is stored as given, with no null or format check, so a JSON property that is
    * missing leaves its field null.
    */
   @JsonCreator
   public ConfigureVcdRequest(@JsonProperty("vcdUrl") String vcdUrl,
                              @JsonProperty("vcdThumbprint") String vcdThumbprint,
                              @JsonProperty("vcdUsername") String vcdUsername,
                              @JsonProperty("vcdPassword") String vcdPassword) {
      this.vcdUrl = vcdUrl;
      this.vcdThumbprint = vcdThumbprint;
      this.vcdUsername = vcdUsername;
      this.vcdPassword = vcdPassword;
   }
}
