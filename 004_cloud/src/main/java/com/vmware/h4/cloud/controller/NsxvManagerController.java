/*
 * Exposes REST endpoints to list, reconfigure and remove the NSX-V managers known to
 * NsxvManagerService. Each manager is passed through NsxvManagerInfo.sanitize before it is
 * returned, both in the list and after an update.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.NsxvManagerInfo;
import com.vmware.h4.cloud.api.model.NsxvManagerUpdateSpec;
import com.vmware.h4.cloud.service.NsxvManagerService;
import com.vmware.h4.common.annotation.H4RequestMapping;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NsxvManagerController extends ControllerBase {
	
	@Autowired
	private NsxvManagerService nsxvManagerService;

    @H4RequestMapping(method = RequestMethod.GET, value = "/nsxv-managers")
	public List<NsxvManagerInfo> listManagers() {
		// Every element is sanitized, not only the first, so the list goes through the same
		// reduction as a single updated manager.
		return nsxvManagerService.listManagers().stream().map(NsxvManagerInfo::sanitize).collect(Collectors.toList());
	}

    @H4RequestMapping(method = RequestMethod.PUT, value = "/nsxv-managers/{id}/configure")
	public NsxvManagerInfo updateManager(@PathVariable String id, @Validated @RequestBody NsxvManagerUpdateSpec nsxvManagerUpdateSpec) {
		NsxvManagerInfo nsxvManagerInfo = nsxvManagerService.updateNsxvManager(id, nsxvManagerUpdateSpec);
		// The service's result is sanitized before it is returned, as the list endpoint does.
		return nsxvManagerInfo.sanitize();
	}

	@ResponseStatus(HttpStatus.NO_CONTENT)
    @H4RequestMapping(method = RequestMethod.DELETE, value = "/nsxv-managers/{id}")
	public void removeManagerDetails(@PathVariable String id) {
		// Answers 204 with no body once the service call returns without throwing.
		nsxvManagerService.removeManagerDetails(id);
	}
}
