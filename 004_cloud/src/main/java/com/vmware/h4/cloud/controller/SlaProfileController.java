/*
 * Exposes REST endpoints for SLA profiles and for assigning them to organizations. Reads take an
 * optional site and go through SlaProfileProviderFactory, which supplies a provider for the site
 * that getSite resolves. These reads are the list, single-profile, assigned-list and bulk-mapping
 * endpoints. Creates, clones, updates, renames, deletes, assignments and unassignments go straight
 * to SlaProfileService, with no site argument. Most endpoints are marked hidden, which keeps them
 * out of the generated Swagger documentation; only list, assign and unassign are documented.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.NewSlaProfileRequest;
import com.vmware.h4.cloud.api.model.ReplaceAssignedSlaProfilesRequest;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.service.SlaProfileProviderFactory;
import com.vmware.h4.cloud.service.SlaProfileService;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.util.ObjectUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "sla-profiles")
@RestController
public class SlaProfileController extends ControllerBase {

    /**
     * Handles every write, plus the read-back after replaceAssigned.
     */
    @Autowired
    protected SlaProfileService profileService;
    @Autowired
    protected JobFactory jobFactory;
    /**
     * Supplies a provider for each site for the read endpoints; every call asks it again, so the
     * controller keeps no provider of its own.
     */
    @Autowired
    protected SlaProfileProviderFactory profileProviderFactory;

    @ApiOperation(nickname = "sla-profiles", value = "${slaprofile.list.summary}", notes = "${slaprofile.list.notes}")
    @H4RequestMapping(method = RequestMethod.GET, value = "/sla-profiles")
    public List<SlaProfile> list(@ApiParam(example = "site1", value = "${slaprofile.site}")
                                 @RequestParam Optional<String> site) {
        // Returns every profile the provider knows for the resolved site; how an absent site is
        // resolved is left to getSite.
        return profileProviderFactory.provider(getSite(site)).all();
    }

    @ApiOperation(value = "Details of a specific SLA profile", hidden = true)
    @H4RequestMapping(method = RequestMethod.GET, value = "/sla-profiles/{profileId}")
    public SlaProfile get(@RequestParam Optional<String> site, @PathVariable String profileId) {
        // Looks up one profile by id within the resolved site; what happens for an unknown id is
        // up to the provider.
        return profileProviderFactory.provider(getSite(site)).get(profileId);
    }

    @ApiOperation(value = "Create a new SLA profile which can be assigned to various organizations", hidden = true)
    @H4RequestMapping(method = RequestMethod.POST, value = "/sla-profiles")
    @ResponseStatus(HttpStatus.CREATED)
    public SlaProfile create(@RequestBody @Validated NewSlaProfileRequest request) {
        return profileService.save(request);
    }

    @ApiOperation(value = "Create a new SLA profile by cloning an existing one", hidden = true)
    @H4RequestMapping(method = RequestMethod.POST, value = "/sla-profiles/{profileId}/clone")
    @ResponseStatus(HttpStatus.CREATED)
    public SlaProfile clone(@PathVariable String profileId, @RequestParam String displayName) {
        // displayName is a required query parameter, so Spring rejects a request without it before
        // this method runs.
        return profileService.clone(profileId, displayName);
    }

    @ApiOperation(value = "Update a SLA profile", hidden = true)
    @H4RequestMapping(method = RequestMethod.PUT, value = "/sla-profiles/{profileId}")
    public SlaProfile update(@PathVariable String profileId, @RequestBody @Validated NewSlaProfileRequest request) {
        // Update takes the same request type as create, validated the same way, and applies it to
        // the profile named in the path.
        return profileService.update(profileId, request);
    }

    @ApiOperation(value = "Rename a SLA profile", hidden = true)
    @H4RequestMapping(method = RequestMethod.POST, value = "/sla-profiles/{profileId}/rename")
    public SlaProfile rename(@PathVariable String profileId, @RequestParam String displayName) {
        return profileService.rename(profileId, displayName);
    }

    /**
     * Answers 204 No Content with no body once the service has deleted the profile.
     */
    @ApiOperation(value = "Delete a SLA profile", hidden = true)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @H4RequestMapping(method = RequestMethod.DELETE, value = "/sla-profiles/{profileId}")
    public void delete(@PathVariable String profileId) {
        profileService.delete(profileId);
    }

    /**
     * Assigns one profile to one org and answers 201 Created with an empty body.
     */
    @ApiOperation(nickname = "assign-sla-profile", value = "${slaprofile.assign.summary}", notes = "${slaprofile.assign.notes}")
    @ResponseStatus(HttpStatus.CREATED)
    @H4RequestMapping(method = RequestMethod.POST, value = "/sla-profiles/orgs/{org}/profiles/{profileId}")
    public void assign(@ApiParam(value = "${slaprofile.org}", example = "org1", required = true)
                       @PathVariable String org,
                       @ApiParam(value = "${slaprofile.profileId}", example = "9365494c-286b-4459-8be2-e7d0799a887b", required = true)
                       @PathVariable String profileId) {
        profileService.assign(org, profileId);
    }

    @ApiOperation(value = "Replace all assigned SLA profiles", hidden = true)
    @H4RequestMapping(method = RequestMethod.PUT, value = "/sla-profiles/orgs/{org}/profiles")
    public List<SlaProfile> replaceAssigned(@PathVariable String org, @Validated @RequestBody ReplaceAssignedSlaProfilesRequest request) {
        // Replaces the org's whole set of assignments, then reads it back through the bulk query
        // with a one-element org list and takes that org's entry. This read-back uses
        // SlaProfileService, not a site provider, and if the returned map has no entry for the org
        // the response body is null.
        profileService.replaceAssigned(org, request);
        return profileService.getBulkAssigned(Arrays.asList(org)).get(org);
    }

    @ApiOperation(value = "Get assigned SLA profiles", hidden = true)
    @H4RequestMapping(method = RequestMethod.GET, value = "/sla-profiles/orgs/{org}/profiles")
    public List<SlaProfile> getAssigned(@RequestParam Optional<String> site, @PathVariable String org) {
        return profileProviderFactory.provider(getSite(site)).getAssigned(org);
    }

    @ApiOperation(value = "Retrieve org-to-sla-profiles mappings", hidden = true)
    @H4RequestMapping(method = RequestMethod.GET, value = "/sla-profiles/orgs")
    public Map<String, List<SlaProfile>> listAssigned(@RequestParam Optional<String> site, @RequestParam Optional<String> orgs) {
        // orgsList stays null when the orgs parameter is absent, so the provider receives null
        // rather than an empty list; how it treats null is up to the provider.
        List<String> orgsList = null;
        if (orgs.isPresent()) {
            // Converts the orgs parameter to a list through ObjectUtil.toList with an identity
            // mapper, so each element stays the string it was parsed as.
            orgsList = ObjectUtil.toList(orgs.get(), org -> org);
        }
        // Returns a map from each org to its assigned profiles, for the resolved site.
        return profileProviderFactory.provider(getSite(site)).getBulkAssigned(orgsList);
    }

    @ApiOperation(nickname = "unassign-sla-profile", value = "${slaprofile.unassign.summary}", notes = "${slaprofile.unassign.notes}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @H4RequestMapping(method = RequestMethod.DELETE, value = "/sla-profiles/orgs/{org}/profiles/{profileId}")
    public void unassign(@ApiParam(value = "${slaprofile.org}", example = "org1", required = true)
                         @PathVariable String org,
                         @ApiParam(value = "${slaprofile.profileId}", example = "9365494c-286b-4459-8be2-e7d0799a887b", required = true)
                         @PathVariable String profileId) {
        // Removes one profile from one org; the endpoint answers 204 No Content.
        profileService.unassign(org, profileId);
    }
}
