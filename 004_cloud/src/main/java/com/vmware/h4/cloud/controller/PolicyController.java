/*
 * Exposes the REST endpoints for replication policies. Listing, single lookup and org-to-policy
 * mappings take an optional site and go through a provider that policyProviderFactory picks for
 * each request. Status, create, update, delete, assign and clone go straight to PolicyService, and
 * sync is handed to JobFactory, which returns a task. The class keeps no state of its own beyond
 * the three injected beans, so calls may come in any order.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.NewReplicationPolicyRequest;
import com.vmware.h4.cloud.api.model.ReplicationPolicyComplianceStatus;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.service.PolicyProviderFactory;
import com.vmware.h4.cloud.service.PolicyService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.util.ObjectUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = { "policies" })
@RestController
public class PolicyController extends ControllerBase {

  @Autowired
  protected PolicyService policyService;

  @Autowired
  protected JobFactory jobFactory;

  @Autowired
  protected PolicyProviderFactory policyProviderFactory;

  // The provider is picked again on every request from the optional site. A missing site still
  // goes through the same factory call, and the factory decides which provider serves it.
  @H4RequestMapping(method = RequestMethod.GET, value = "/policies")
  @ApiOperation(
          nickname = "policies",
          value = "${policy.query.summary}",
          notes = "${policy.query.notes}")
  public List<ReplicationPolicyInfo> all(
          @ApiParam(example="site1", value = "${policy.site}")
          @RequestParam Optional<String> site){
    return policyProviderFactory.provider(site).all();
  }

  // The lookup is scoped the same way as the listing, so the same policyId can resolve against a
  // different provider depending on the site passed.
  @H4RequestMapping(method = RequestMethod.GET, value = "/policies/{policyId}")
  @ApiOperation(
          nickname = "policy",
          value = "${policy.get.summary}",
          notes = "${policy.get.notes}")
  public ReplicationPolicyInfo getPolicy(
          @ApiParam(example="site1", value = "${policy.site}")
          @RequestParam Optional<String> site,
          @ApiParam(example="d2d7e5ce-2994-4c48-82d1-a206c45237fc", value = "${policy.assign.policyId}", required = true)
          @PathVariable String policyId){
    return policyProviderFactory.provider(site).get(policyId);
  }

  // Unlike listing and lookup, status takes no site parameter and always asks PolicyService
  // directly.
  @H4RequestMapping(method = RequestMethod.GET, value = "/policies/{policyId}/status")
  @ApiOperation(
          nickname = "policy-status",
          value = "${policy.status.summary}",
          notes = "${policy.status.notes}")
  public List<ReplicationPolicyComplianceStatus> status(
          @ApiParam(example="d2d7e5ce-2994-4c48-82d1-a206c45237fc", value = "${policy.assign.policyId}", required = true)
          @PathVariable String policyId){
    return policyService.policyStatus(policyId);
  }


  // Kept out of the generated API docs by hidden = true. The orgs parameter is required, so Spring
  // rejects a request without it before this method runs.
  @ApiOperation(
          nickname = "policy-mappings",
          value = "Retrieve org-to-policy mappings",
          hidden = true)
  @H4RequestMapping(method = RequestMethod.GET, value = "/policy-mappings")
  public Map<String, String> mappings(
           @RequestParam Optional<String> site,
           @RequestParam String orgs) {
      // isBlank catches an empty or whitespace-only value such as "  ". The call fails with
      // BadUserInput naming the parameter before any list is built or any provider is asked.
      if (StringUtils.isBlank(orgs)) {
          throw new BadUserInput("orgs", orgs);
      }
      // The identity mapper keeps each org element exactly as received, so no trimming or
      // conversion happens here.
      final List<String> orgsList = ObjectUtil.toList(orgs, org -> org);
      return policyProviderFactory.provider(site).policyMappings(orgsList);
  }

  // @Validated runs bean validation on the body before the method body executes, so an invalid
  // request never reaches PolicyService. Success answers 201 Created with the saved policy.
  @H4RequestMapping(method = RequestMethod.POST, value = "/policies")
  @ApiOperation(
          nickname = "create-policy",
          value = "${policy.new.summary}",
          notes = "${policy.new.notes}")
  @ResponseStatus(HttpStatus.CREATED)
  public ReplicationPolicyInfo newPolicy(@Validated @RequestBody NewReplicationPolicyRequest request) {
    return policyService.save(request);
  }

  // Answers 202 Accepted with the task handle that JobFactory builds, instead of the synchronised
  // policies.
  @H4RequestMapping(method = RequestMethod.POST, value = "/policies/sync")
  @ApiOperation(
          nickname = "sync-policy",
          value = "${policy.sync.summary}",
          notes = "${policy.sync.notes}")
  @ResponseStatus(HttpStatus.ACCEPTED)
  public C4ApiTask<Void> syncPolicy() {
    return jobFactory.policySyncJob(false);
  }

  // Update reuses the create request type and its validation. The target comes only from the path
  // policyId, not from the body.
  @H4RequestMapping(method = RequestMethod.PUT, value = "/policies/{policyId}")
  @ApiOperation(
          nickname = "update-policy",
          value = "${policy.update.summary}",
          notes = "${policy.update.notes}")
  public ReplicationPolicyInfo updatePolicy(
          @ApiParam(example="d2d7e5ce-2994-4c48-82d1-a206c45237fc", value = "${policy.assign.policyId}", required = true)
          @PathVariable String policyId,
          @RequestBody @Validated NewReplicationPolicyRequest request) {
    return policyService.update(policyId, request);
  }

  // Answers 204 No Content, so the client gets only the status and no body.
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @H4RequestMapping(method = RequestMethod.DELETE, value = "/policies/{policyId}")
  @ApiOperation(
          nickname = "delete-policy",
          value = "${policy.delete.summary}",
          notes = "${policy.delete.notes}")
  public void deletePolicy(
          @ApiParam(example="d2d7e5ce-2994-4c48-82d1-a206c45237fc", value = "${policy.assign.policyId}", required = true)
          @PathVariable String policyId) {
    policyService.delete(policyId);
  }

  // Assignment is a PATCH on the org sub-resource. It answers 202 Accepted with no body, whatever
  // PolicyService does afterwards.
  @H4RequestMapping(method = RequestMethod.PATCH, value = "/policies/{policyId}/orgs/{org}")
  @ApiOperation(
          nickname = "assign-policy-to-org",
          value = "${policy.assign.summary}",
          notes = "${policy.assign.notes}")
  @ResponseStatus(HttpStatus.ACCEPTED)
  public void assign(
          @ApiParam(example="d2d7e5ce-2994-4c48-82d1-a206c45237fc", value = "${policy.assign.policyId}", required = true)
          @PathVariable String policyId,
          @ApiParam(example="org1", value = "${policy.assign.org}", required = true)
          @PathVariable String org) {
    policyService.assign(policyId, org);
  }

  // Mapped through RequestMappingVer45Plus instead of H4RequestMapping. The optional name is
  // passed on unchanged, so PolicyService decides what an absent name means.
  @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/policies/{policyId}/clone")
  @ApiOperation(
          nickname = "clone-policy",
          value = "${policy.clone.summary}",
          notes = "${policy.clone.notes}")
  public ReplicationPolicyInfo clone(
          @ApiParam(example="d2d7e5ce-2994-4c48-82d1-a206c45237fc", value = "${policy.clone.policyId}", required = true)
          @PathVariable String policyId,
          @ApiParam(example="copy of Default Policy", value = "${policy.clone.name}", required = false)
          @RequestParam Optional<String> name) {
    return policyService.clone(policyId, name);
  }
}
