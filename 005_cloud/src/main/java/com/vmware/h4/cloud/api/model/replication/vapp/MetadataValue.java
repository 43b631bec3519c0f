/*
 * Holds one metadata entry as an immutable key, access level, declared type and raw string value,
 * and converts the string on demand through typed accessors. Each accessor first calls checkType,
 * so a value can only be read through the accessor that matches its declared type. The parse runs
 * again on every call and its result is not cached. Jackson builds instances through the annotated
 * constructor, and equals, hashCode and toString cover all four fields.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/** Represents information related to VMware Cloud Director metadata entry. */
@ApiModel(description = "Represents information related to VMware Cloud Director metadata entry.")
public class MetadataValue {
  /**
   * Declared kind of the value; it decides which of the as-methods may read the stored string.
   */
  @ApiModel(description = "Enumeration representing the type of the metadata.")
  public enum MetadataType {
    STRING,
    NUMBER,
    DATETIME,
    BOOLEAN
  }

  @ApiModel(description = "Enumeration representing the access permissions of the metadata.")
  public enum MetadataAccess {
    READWRITE,
    READONLY,
    PRIVATE
  }

  @ApiModelProperty(value = "The key of the metadata.", example = "val1")
  public final String key;

  @ApiModelProperty(value = "The access permissions of the metadata.", example = "READONLY")
  public final MetadataAccess access;

  @ApiModelProperty(value = "The type of the metadata.", example = "STRING")
  public final MetadataType type;

  /**
   * Always kept as text whatever the type, and nothing checks it on construction, so a malformed
   * string is stored without complaint and only fails later when a typed accessor parses it.
   */
  @ApiModelProperty(value = "The value of the metadata.", example = "Hello, world!")
  public final String value;

  /** The constructor for this class containing all the VMware Cloud Director metadata information. */
  @JsonCreator
  public MetadataValue(
      @JsonProperty("key") String key,
      @JsonProperty("access") MetadataAccess access,
      @JsonProperty("type") MetadataType type,
      @JsonProperty("value") String value) {
    this.key = key;
    this.access = access;
    this.type = type;
    this.value = value;
  }

  /** Returns the metadata value as a String. */
  public String asString() {
    checkType(MetadataType.STRING);
    return value;
  }

  /** Returns the metadata value as a boolean. */
  public boolean asBoolean() {
    checkType(MetadataType.BOOLEAN);
    // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
    // including null, gives false rather than an error.
    return Boolean.parseBoolean(value);
  }

  /** Returns the metadata value as a number. */
  public long asNumber() {
    checkType(MetadataType.NUMBER);
    // Long.parseLong throws NumberFormatException for null, empty, fractional or out-of-range
    // text, for example "12.5" or "9223372036854775808".
    return Long.parseLong(value);
  }

  /** Returns the metadata value as a datetime. */
  public Date asDateTime() {
    checkType(MetadataType.DATETIME);
    // The text is read as milliseconds since the epoch, so "0" gives the epoch itself and "1000"
    // one second after it; text that is not a whole number fails with NumberFormatException.
    return new Date(Long.parseLong(value));
  }

  protected void checkType(MetadataType expectedType) {
    // Enum values compare exactly by identity; a null type matches no expected type, so with a
    // null type every accessor throws IllegalStateException.
    if (this.type != expectedType) {
      throw new IllegalStateException(
          "Cannot cast value " + this.value + " of type " + this.type + " to type " + expectedType);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof, so an instance of a subclass can be equal to a MetadataValue that has the
    // same four fields.
    if (!(o instanceof MetadataValue)) {
      return false;
    }

    MetadataValue that = (MetadataValue) o;

    if (this.key != null ? !this.key.equals(that.key) : that.key != null) {
      return false;
    }
    if (this.access != that.access) {
      return false;
    }
    if (this.type != that.type) {
      return false;
    }
    return this.value != null ? this.value.equals(that.value) : that.value == null;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, multiplying by 31 at each step and
    // counting null as 0, so equal objects always get equal hashes.
    int result = this.key != null ? this.key.hashCode() : 0;
    result = 31 * result + (this.access != null ? this.access.hashCode() : 0);
    result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
    result = 31 * result + (this.value != null ? this.value.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MetadataValue{"
        + "key='"
        + this.key
        + '\''
        + ", access="
        + this.access
        + ", type="
        + this.type
        + ", value='"
        + this.value
        + '\''
        + '}';
  }
}
