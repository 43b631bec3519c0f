/*
 * Ensures that vCloud Director has an admin extension service named and namespaced "VCDA", plus a
 * view right and a modify right under it. register() first looks the extension up and either
 * reuses its ID or creates it, then creates both rights in the "OTHER" rights category under that
 * ID. If creating a right fails because it already exists, the existing right is found and
 * registration carries on. isReadOnlyRight and isReadWriteRight check a right name against the
 * "{VCDA}:"-prefixed form that vCD reports.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminServiceRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.RightType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.AdminServiceType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.query.FilterBuilder;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcloudExtensionService {

    private static final Logger log = LoggerFactory.getLogger(VcloudExtensionService.class);

    private static final String SERVICE_NAME = "VCDA";
    private static final String SERVICE_NAMESPACE = "VCDA";

    private static final String VIEW_RIGHT_TYPE = "VIEW";
    private static final String MODIFY_RIGHT_TYPE = "MODIFY";

    private static final String VIEW_RIGHT_BUNDLE_KEY = "VCDA_VIEW_RIGHT";
    private static final String VIEW_RIGHT_DESCRIPTION = "View replications";
    private static final String VIEW_RIGHT_NAME = "View replications";
    
    private static final String MODIFY_RIGHT_BUNDLE_KEY = "VCDA_MODIFY_RIGHT";
    private static final String MODIFY_RIGHT_NAME = "View and manage replications";
    private static final String MODIFY_RIGHT_DESCRIPTION = "View and manage replications";

    @Autowired
    private VcloudConnector vcloudConnector;
    
    @Autowired
    private JsonVcloudConnector jsonVcloudConnector;

    public void register() {
        // This is an AtomicReference because both lambdas passed to ifPresentOrElse must set the
        // ID, and lambdas can only capture effectively final locals. After that call it holds the
        // ID of the found or newly created extension, which both registerRight calls need.
        AtomicReference<String> serviceId = new AtomicReference<>();
        
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            // Create the extension, if it doesn't exist.
            findOurExtension().ifPresentOrElse( //
                existingExtension -> {
                    // urn2id turns the query record's URN into the plain ID passed to
                    // registerRight below.
                    serviceId.set(VcdApiUtil.urn2id(existingExtension.getId()));
                    log.debug("The VCDA extension is already registered: {}. Skipping registration.", serviceId.get());
                }, //
                () -> {
                    // Routing key and exchange are not used, so they get placeholder values.
                    AdminServiceType service = new AdminServiceType();
                    service.setName(SERVICE_NAME);
                    service.setNamespace(SERVICE_NAMESPACE);
                    service.setRoutingKey("unused");
                    service.setExchange("unused");
                    
                    // This branch runs only when findOurExtension found no record whose name and
                    // namespace both equal "VCDA".
                    AdminServiceType createdService = vcloud.createService(service);
                    serviceId.set(VcdApiUtil.urn2id(createdService.getId()));
                    log.info("Successfully created the VCDA extension: {}", serviceId.get());
                });
            
            // Register its rights.
            RightType readRight = new RightType();
            // Each call to getOtherCategory does its own category lookup through the JSON client.
            // If no "OTHER" category exists, register fails here, after the extension already
            // exists but before any right is created.
            readRight.setCategory(getOtherCategory());
            readRight.setServiceNamespace(SERVICE_NAMESPACE);
            readRight.setRightType(VIEW_RIGHT_TYPE);
            readRight.setBundleKey(VIEW_RIGHT_BUNDLE_KEY);
            readRight.setDescription(VIEW_RIGHT_DESCRIPTION);
            readRight.setName(VIEW_RIGHT_NAME);
            // Both rights are registered one after the other, and each one independently tolerates
            // already existing. Calling register again therefore leaves the same two rights in
            // place.
            registerRight(serviceId.get(), readRight);
            
            RightType readWriteRight = new RightType();
            readWriteRight.setCategory(getOtherCategory());
            readWriteRight.setServiceNamespace(SERVICE_NAMESPACE);
            readWriteRight.setRightType(MODIFY_RIGHT_TYPE);
            readWriteRight.setBundleKey(MODIFY_RIGHT_BUNDLE_KEY);
            readWriteRight.setDescription(MODIFY_RIGHT_DESCRIPTION);
            readWriteRight.setName(MODIFY_RIGHT_NAME);
            registerRight(serviceId.get(), readWriteRight);
            
            uploadLocalizationBundle();
        }
    }
    
    /**
     * The name is compared in prefixed form, so "{VCDA}:View replications" matches but the bare
     * "View replications" does not.
     */
    public boolean isReadOnlyRight(String name) {
        return formatRightName(VIEW_RIGHT_NAME).equals(name);
    }
    
    /**
     * Matches only "{VCDA}:View and manage replications". Because the view and modify names
     * differ, at most one of these two checks is true for any given name.
     */
    public boolean isReadWriteRight(String name) {
        return formatRightName(MODIFY_RIGHT_NAME).equals(name);
    }

    private void uploadLocalizationBundle() {
        // Nothing is uploaded for now.
    }

    /**
     * Creates the right under serviceId. A VcloudException whose message contains both "Right with
     * name" and "already exists" is handled by searching the service's existing rights and
     * returning quietly. If no match is found, a RuntimeException is thrown that wraps the
     * original error. Any other VcloudException is rethrown unchanged.
     */
    private void registerRight(String serviceId, RightType rightSpec) {
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            try {
                RightType createdRight = vcloud.createServiceRight(serviceId, rightSpec);
                String rightId = VcdApiUtil.urn2id(createdRight.getId());
                log.info("Successfully created {} {} right ({})", createdRight.getRightType(), createdRight.getName(), rightId);
            } catch (VcloudException e) {
                if (e.getMessage().contains("Right with name") && e.getMessage().contains("already exists")) {
                    // The right already exists, so look up its ID instead.
                    Optional<String> existingRightId = vcloud.getServiceRights(serviceId) //
                        .getRight().stream() //
                        .filter(r -> rightSpec.getRightType().equals(rightSpec.getRightType())) //
                        .filter(r -> formatRightName(rightSpec.getName()).equals(r.getName())) //
                        .findFirst() //
                        .map(r -> VcdApiUtil.href2id(r.getHref()));
                    
                    // The found ID is used only for the debug log below.
                    String result = existingRightId.orElseThrow(() -> new RuntimeException("We couldn't create " + rightSpec.getRightType() + " " + rightSpec.getName() + " right, but it also doesn't exist", e));
                    log.debug("{} right '{}' already exists: {}. Skipping registration.", rightSpec.getRightType(), formatRightName(rightSpec.getName()), result);
                    return;
                }
                throw e;
            }
        }
    }

    private Optional<QueryResultAdminServiceRecordType> findOurExtension() {
        try (VcloudClient vcloud = this.vcloudConnector.acquireAdmin()) {
            // Both filter terms must match. If no record matches, an empty Optional comes back and
            // register creates the extension.
            return vcloud.query.findFirst(QueryType.ADMIN_SERVICE, QueryFormat.IDRECORDS, //
                    new FilterBuilder().equals("name", SERVICE_NAME).equals("namespace", SERVICE_NAMESPACE).toString());
        }
    }

    /**
     * Returns the ID of the generic Other (OTHER) rights category.
     */
    private String getOtherCategory() {
        try (JsonVcloudClient vcloud = this.jsonVcloudConnector.acquireAdmin()) {
            // The category name must equal "OTHER" exactly, and its id is returned.
            return vcloud.findCategoryByName().stream().filter(c -> "OTHER".equals(c.name)).findFirst() //
                    .map(c -> c.id).orElseThrow(() -> new RuntimeException("Could not find the default 'OTHER' rights category"));
        }
    }

    private String formatRightName(String name) {
        // For example, "View replications" becomes "{VCDA}:View replications".
        return "{" + SERVICE_NAMESPACE + "}:" + name;
    }
}
