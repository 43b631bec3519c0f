// Stand-in for the virtualization manager's binding type hbr.replica.Location.
package com.vmware.vim.binding.hbr.replica;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_type", defaultImpl = Location.class)
public class Location {
}
