/*
 * Registers two UI plugins in the vCD plugin registry and then allows the vCD portal's origin in
 * this server's CORS configuration. The stub plugin is built from a packaged jar. The live plugin
 * is built by patching a packaged zip. installC4Plugin runs the whole sequence: delete and
 * re-register the stub, delete and re-register the live plugin, then set up CORS. The publish and
 * unpublish methods find a plugin by name and apply the action for the given tenants. The live
 * plugin's name, route, localized keys and bundle API address are suffixed or filled with the
 * local site name, the instance UUID or this server's public address.
 */
package com.vmware.h4.cloud.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.h4.cloud.api.exceptions.FailedToPublishPluginException;
import com.vmware.h4.cloud.api.exceptions.FailedToUnpublishPluginException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.vcloud.VcloudEndpointConfiguration;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.h4.common.api.UiPluginStatus;
import com.vmware.h4.common.security.DynamicCorsConfiguration;
import com.vmware.h4.version.ProductVersion;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.util.StreamUtil;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.model.Plugin;
import com.vmware.vcloud.client.json.model.TenantInfo;
import com.vmware.vcloud.client.json.model.VcdPluginDetails;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for registering the vCD UI plugin in the vCD plugin registry.
 */
@Service
public class VcloudUiPluginInstaller {

	private static final Logger log = LoggerFactory.getLogger(VcloudUiPluginInstaller.class);
	/**
	 * Directory holding the stub jar and the raw live zip; each is matched by a glob containing
	 * "plugin", and the first match is used.
	 */
	private static final String WEB_PATH = "/opt/vmware/h4/web/";

	/**
	 * Template for the live plugin; registration copies it with this server's API address as link
	 * and a site-suffixed name, and its name and description also become the localized navigator
	 * texts.
	 */
	private static final VcdPluginDetails LIVE_VCD_PLUGIN_DETAILS = new VcdPluginDetails(
			"Availability",
			"VMware Cloud Director Availability\u2122",
			ProductVersion.VERSION,
			"VMware",
			"Copyright (C) VMware 2018-2020. All rights reserved."
	);

	/**
	 * Template for the stub plugin; lookups match its name exactly, with no site suffix.
	 */
	private static final VcdPluginDetails STUB_VCD_PLUGIN_DETAILS = new VcdPluginDetails(
			"Setup DRaaS and Migration",
			"Setup DRaaS and Migration",
			ProductVersion.VERSION,
			"VMware",
			"Copyright (C) VMware 2018-2020. All rights reserved."
	);

	/**
	 * Placeholder inside bundle.js that patchBundle replaces with this server's public API
	 * address.
	 */
	private static final String VCAV_URL_TEMPLATE="https://vcav-server.vmware.com:8046";

	/**
	 * Localization keys that patchBundle and patchI18n rename by appending "." and the instance
	 * UUID.
	 */
	private static final String NAVIGATOR_LABEL = "h4.navigator.label";
	private static final String NAVIGATOR_DESCRIPTION = "h4.navigator.description";

	private static final String VCD_BASE_ACTION_MENU_TEMPLATE = "\\w*\\.EntityActionExtensionComponent";
	private static final String VCD_BASE_ACTION_MENU_REPLACEMENT = "Object";

	@Autowired
	protected JsonVcloudConnector jsonVcloudConnector;

	@Autowired
	protected VcloudConnector vcloudConnector;

	@Autowired
	protected LocalVcloudConfigurationService localVcloudConfigurationService;

	@Autowired
	protected DynamicCorsConfiguration dynamicCorsConfiguration;

	@Autowired
	protected RuntimeConfig runtimeConfig;

	@Autowired
	protected ObjectMapper objectMapper;

	@Autowired
	protected JobFactory jobFactory;


	/**
	 * When true, setupCors also allows the origins already configured in vCD.
	 */
	@Value("${web.cors.auto-detect:false}")
	protected boolean detectExternalCorsConfigurations;

	/**
	 * Optional StrSubstitutor templates for buildPluginAddress; a blank value selects the built-in
	 * default path.
	 */
	@Value("${auth-challenge.plugin.tenant.address:}")
	protected String tenantPluginAddressTemplate;

	@Value("${auth-challenge.plugin.provider.address:}")
	protected String providerPluginAddressTemplate;

	/**
	 * Each existing registration is deleted before a new one is registered, so a rerun replaces
	 * plugins rather than adding copies. An exception in any step is logged and skips all later
	 * steps; for example, a failed stub deployment leaves the live plugin unchanged and CORS
	 * unset.
	 */
	public void installC4Plugin() {
		try (JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
			deleteStubPlugin(client);
			registerStubC4Plugin(client);

			deleteLivePlugin(client);
			registerLiveC4Plugin(client);

			setupCors();
		} catch (Exception e) {
			log.warn("Unable to register vCAV plugin in vCD!", e);
		}
	}

	/**
	 * The plugin is found by its site-suffixed name; if none is registered,
	 * FailedToPublishPluginException is thrown and no tenant is changed.
	 */
	public void publishLivePlugin(List<TenantInfo> tenants) {
		log.info("Publishing the live plugin to tenants {}..", tenants);
		executePublishAction(findLivePlugin(), tenants, true);
		log.info("The live plugin was published successfully!");
	}

	public void unpublishLivePlugin(List<TenantInfo> tenants) {
		log.info("Un-publishing the live plugin to tenants {}..", tenants);
		executePublishAction(findLivePlugin(), tenants, false);
		log.info("The live plugin was unpublished successfully!");
	}

	public void publishStubPlugin(List<TenantInfo> tenants) {
		log.info("Publishing the stub plugin to tenants {}..", tenants);
		executePublishAction(findStubPlugin(), tenants, true);
		log.info("The stub plugin was published successfully!");
	}

	public void unpublishStubPlugin(List<TenantInfo> tenants) {
		log.info("Un-publishing the stub plugin to tenants {}..", tenants);
		executePublishAction(findStubPlugin(), tenants, false);
		log.info("The stub plugin was unpublished successfully!");
	}

	/**
	 * Enables sending API HTTP requests from vCD to C4's API server.
	 */
	public void setupCors(VcloudClient client) {
		// The vCD public address (scheme and host, no port when it is 443) is always allowed, and
		// any detected endpoints are appended after it.
		URI publicAddress = vcloudPublicAddress(client);

		// automatically detect cross-origin endpoints but only when explicitly enabled
		List<URI> externalCorsEndpoints;
		if (detectExternalCorsConfigurations) {
			externalCorsEndpoints = getExternalCorsEndpoints(client);
		} else {
			externalCorsEndpoints = Collections.emptyList();
		}

		URI[] allowedOrigins = Stream.concat(
				Stream.of(publicAddress), externalCorsEndpoints.stream()
			).toArray(URI[]::new);

		dynamicCorsConfiguration.allowOrigin(allowedOrigins);
	}

	/**
	 * Uninstalls all C4 plugins that are installed on the vCD
	 */
	public void uninstallC4Plugins() {
		// Unlike installC4Plugin, this method catches no exceptions, so a failed delete also skips
		// the CORS revert below.
		try (JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
			deleteLivePlugin(client);
			deleteStubPlugin(client);
		}
		
		log.info("Reverting CORS configuration...");
		try (VcloudClient vcoud = vcloudConnector.acquireAdmin()){
			// Only the vCD public address is passed here, so origins that were added through
			// auto-detection stay allowed.
			dynamicCorsConfiguration.disallowOrigin(new URI[] {vcloudPublicAddress(vcoud)});
		}
	}

	public String buildPluginAddress(String org) {
		String vcdAddress;
		int vcdPort;
		try (VcloudClient vcloudClient = vcloudConnector.acquireAdmin()) {
			URI vcdEndpoint = vcloudPublicAddress(vcloudClient);
			vcdAddress = vcdEndpoint.getHost();
			// A URI without an explicit port reports -1, meaning the https default, so 443 is
			// used; vcloudPublicAddress strips 443, so that case always arrives here as -1.
			vcdPort = vcdEndpoint.getPort() == -1 ? 443 : vcdEndpoint.getPort();
		}

		String template;
		// The provider org is recognized by the name System, ignoring case; every other org gets
		// the tenant template.
		if ("System".equalsIgnoreCase(org)) {
			if (StringUtils.isBlank(providerPluginAddressTemplate)) {
				template = "/provider/plugins/Vk13YXJl/${livePluginRoute}";
			} else {
				template = providerPluginAddressTemplate;
			}
		} else {
			if (StringUtils.isBlank(tenantPluginAddressTemplate)) {
				template = "/tenant/${currentOrg}/plugins/Vk13YXJl/${livePluginRoute}";
			} else {
				template = tenantPluginAddressTemplate;
			}
		}

		Map<String, String> valuesMap = new HashMap<>();
		valuesMap.put("currentOrg", org);
		valuesMap.put("livePluginRoute", livePluginRoute());
		valuesMap.put("vcdAddress", vcdAddress);
		valuesMap.put("vcdPort", Integer.toString(vcdPort));
		valuesMap.put("c4InstanceId", runtimeConfig.instanceUuid().toString());
		// The plugin id costs an extra registry query, so it is looked up only when the template
		// uses it; urn2id reduces the URN, and a missing live plugin aborts with a
		// RuntimeException.
		if (template.contains("${pluginId}")) {
			valuesMap.put("pluginId", findLivePlugin().map(plugin -> VcdApiUtil.urn2id(plugin.id))
					.orElseThrow(() -> new RuntimeException("could not find the live plugin")));
		}
		// Example: org "acme" with the default tenant template gives /tenant/acme/plugins/<fixed
		// segment>/h4-<instance UUID>, which mkUri joins with the vCD host and port. Placeholders
		// with no entry in the map are left as written.
		String path = new StrSubstitutor(valuesMap).replace(template);

		return UriHelper.mkUri(vcdAddress, vcdPort, path).toString();
	}

	/**
	 * Shared by the four publish methods. An empty plugin raises the publish or unpublish
	 * exception that matches the flag, and the admin client is closed in either case.
	 */
	private void executePublishAction(Optional<Plugin> plugin, List<TenantInfo> tenants, boolean publish) {
		try (JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
			Plugin c4Plugin = plugin.orElseThrow(() -> publish ? new FailedToPublishPluginException() : new FailedToUnpublishPluginException());

			log.info("Using plugin {}", c4Plugin);
			if (publish) {
				client.publish(c4Plugin.id, tenants);
			} else {
				client.unpublish(c4Plugin.id, tenants);
			}
		}
	}

	private List<URI> getExternalCorsEndpoints(VcloudClient xmlClient) {
		try (JsonVcloudClient jsonClient = jsonVcloudConnector.acquireAdmin()) {
			return jsonClient.getAllowedOrigins().stream()
					.map(x -> {
						try {
							if (x.origin.startsWith("http://")) {
								return null;
							}

							URI uri = new URI(x.origin);
							if (uri.getScheme() != null) {
								return uri;
							}

							return null;
						} catch (Exception e) {
							log.warn("vCD provided a malformed origin: {}", x.origin, e);
							return null;
						}
					})
					.filter(x -> x != null)
					.collect(Collectors.toList());			
		} catch (Exception e) {
			log.warn("Failed to retrieve vCD allowed origins");
			return Collections.emptyList();
		}
	}

	/**
	 * Opens its own admin client for the endpoint lookup; installC4Plugin calls it as the last
	 * step.
	 */
	private void setupCors() {
		try (VcloudClient client = vcloudConnector.acquireAdmin()) {
			setupCors(client);
		}
	}

	/**
	 * Returns the first plugin whose name exactly equals the site-suffixed live name; each call
	 * queries the registry with a fresh admin client.
	 */
	public Optional<Plugin> findLivePlugin() {
		try (JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
			return client.plugins().stream()
					.filter(p -> getLivePluginName().equals(p.pluginName))
					.findFirst();
		}
	}

	/**
	 * Reports OK only when a live plugin is registered under this site's name; the stub's state is
	 * not considered.
	 */
	public UiPluginStatus checkPluginStatus() {
		return findLivePlugin().isPresent() ? new UiPluginStatus(UiPluginStatus.Status.OK) :
				new UiPluginStatus(UiPluginStatus.Status.MISSING);
	}

	/**
	 * Opens its own admin client, even when deleteStubPlugin already holds one.
	 */
	private Optional<Plugin> findStubPlugin() {
		try (JsonVcloudClient client = jsonVcloudConnector.acquireAdmin()) {
			return client.plugins().stream()
					.filter(p -> STUB_VCD_PLUGIN_DETAILS.pluginName.equals(p.pluginName))
					.findFirst();
		}
	}

	/**
	 * Removes every plugin whose name is the current live name or one of the legacy names, which
	 * may be more than one plugin; when nothing matches, it only logs.
	 */
	private void deleteLivePlugin(JsonVcloudClient client) {
		List<Plugin> plugins = client.plugins();
		Set<String> legacyPluginNames = getLegacyPluginNames();
		List<Plugin> vcavPlugins = plugins.stream()
				.filter(p -> getLivePluginName().equals(p.pluginName) || legacyPluginNames.contains(p.pluginName))
				.collect(Collectors.toList());

		log.info("The following plugins are registered {}", plugins);
		if (vcavPlugins.isEmpty()) {
			log.info("The live vCAV UI plugin is not registered, there's nothing to delete..");
			return;
		}

		for (Plugin vcavPlugin : vcavPlugins) {
			log.info("Deleting vCAV plugin {} - {}", vcavPlugin.id, vcavPlugin.pluginName);
			client.deletePlugin(vcavPlugin.id);
		}
	}

	/**
	 * Only the first plugin carrying the stub name is deleted.
	 */
	private void deleteStubPlugin(JsonVcloudClient client) {
		Optional<Plugin> stubPlugin = findStubPlugin();
		if (stubPlugin.isPresent()) {
			log.info("Deleting stub plugin {}", stubPlugin.get());
			client.deletePlugin(stubPlugin.get().id);
			log.info("Deleted stub plugin {}", stubPlugin.get());
		} else {
			log.info("Could not find stub plugin - there's nothing to delete");
		}
	}

	/**
	 * The order matters: registering the metadata yields the plugin id, the deployment slot is
	 * opened for that id and sized to the jar, and the bytes go into that slot. Publishing comes
	 * last. The jar is uploaded under the name plugin.zip.
	 */
	private void registerStubC4Plugin(JsonVcloudClient client) {
		log.info("Registering stub plugin..");
		Plugin plugin = client.registerPlugin(newStubPlugin());
		log.info("Created a new vCD plugin: {}", plugin);

		byte[] zip = readStubPlugin();
		String deploymentId = client.newDeployment(plugin.id, "plugin.zip", zip.length);
		log.info("Created a new deployment slot {}", deploymentId);

		client.deployPlugin(zip, deploymentId);
		log.info("Successfully deployed the ZIP");

		// with auto plugin management enabled the plugin is published
		// asynchronously
		if (!runtimeConfig.autoPluginManagement()) {
			client.publish(plugin.id);
			log.info("Published the stub plugin: {}", plugin.id);
		} else {
			log.info("The stub plugin will be asynchronously published");
		}
	}

	/**
	 * The zip is built before the plugin is registered, so a build failure leaves no new
	 * registration. With auto plugin management, publishing is left to a policy sync job; its task
	 * id is only logged and the job is not awaited.
	 */
	private void registerLiveC4Plugin(JsonVcloudClient client) {

		byte[] updatedZip = createLiveZipPlugin();

		URI publicAddress = publicAddress();

		Plugin plugin = client.registerPlugin(
				newLivePlugin(publicAddress.toString(), getLivePluginName())
		);
		log.info("Created a new vCD plugin ({}) using {}", plugin.id, publicAddress.toString());

		String deploymentId = client.newDeployment(plugin.id, "plugin.zip", updatedZip.length);
		log.info("Created a new deployment slot {}", deploymentId);

		client.deployPlugin(updatedZip, deploymentId);
		log.info("Successfully deployed the ZIP");

		// publish the plugin if the auto plugin management is disabled
		if (runtimeConfig.autoPluginManagement()) {
			C4ApiTask<Void> policySyncJob = jobFactory.policySyncJob(true);
			log.info("Executing a policy sync job ({}), which will eventually publish the plugin.", policySyncJob.id);
		} else {
			client.publish(plugin.id);
		}
	}

	private VcdPluginDetails newLivePlugin(String publicAddress, String pluginName) {
		return LIVE_VCD_PLUGIN_DETAILS.withLink(publicAddress).withPluginName(pluginName);
	}

	private VcdPluginDetails newStubPlugin() {
		// The stub is registered as not provider-scoped, with this server's public API address as
		// its link.
		return STUB_VCD_PLUGIN_DETAILS.withProviderScoped(false).withLink(publicAddress().toString());
	}

	private byte[] readStubPlugin() {
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(WEB_PATH), "*plugin*.jar")) {
			// Reads the whole of the first file that matches the glob, in directory-stream order.
			return Files.readAllBytes(dirStream.iterator().next());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the live plugin ZIP from the raw one:
	 *   bundle.js -> replace the API address placeholder and the navigator keys
	 *   locale json files -> rewrite the navigator label and description keys
	 *   manifest.json -> replace the plugin route
	 *   any other entry is copied unchanged
	 */
	private byte[] createLiveZipPlugin() {
		// The bytes are collected in memory and read only after the try block closes the
		// ZipOutputStream, because closing it writes the central directory that completes the
		// archive.
		ByteArrayOutputStream updatedZipOs = new ByteArrayOutputStream();

		try (ZipOutputStream updatedZip = new ZipOutputStream(updatedZipOs);
			 ZipFile rawZip = new ZipFile(rawZipFile());) {

			Enumeration<? extends ZipEntry> entries = rawZip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry rawEntry = entries.nextElement();
				String name = rawEntry.getName();

				// Names are compared exactly, so only entries at the archive root are patched; a
				// nested entry such as i18n/en.json falls through to the unchanged copy.
				if (name.equals("bundle.js")) {
					ZipEntry newEntry = new ZipEntry(name);
					updatedZip.putNextEntry(newEntry);
					updatedZip.write(patchBundle(rawZip.getInputStream(rawEntry)));
				}
				// modify i18n properties
				else if (name.equals("en.json") || name.equals("es.json") || 
						 name.equals("de.json") || name.equals("fr.json") || 
						 name.equals("it.json") || name.equals("ja.json") ||
						 name.equals("ko.json") || name.equals("pt-BR.json") || 
						 name.equals("zh-CN.json") || name.equals("zh-TW.json")) {
					// Strips ".json" (five characters): "pt-BR.json" gives "pt-BR", the key of the
					// object that patchI18n edits inside the file.
					String locale = name.substring(0, name.length() - 5);
					ZipEntry newEntry = new ZipEntry(name);
					updatedZip.putNextEntry(newEntry);
					updatedZip.write(patchI18n(rawZip.getInputStream(rawEntry), locale));
				} else if (name.equals("manifest.json")) {
					ZipEntry newEntry = new ZipEntry(name);
					updatedZip.putNextEntry(newEntry);
					updatedZip.write(patchManifest(rawZip.getInputStream(rawEntry)));
				} else {
					// Copying the raw entry keeps its original metadata, except the compressed size,
					// which is recomputed when the entry is written.
					ZipEntry copiedEntry = new ZipEntry(rawEntry);
					copiedEntry.setCompressedSize(-1);
					updatedZip.putNextEntry(copiedEntry);
					StreamUtil.copyStream(rawZip.getInputStream(rawEntry), updatedZip);
				}

				updatedZip.closeEntry();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return updatedZipOs.toByteArray();
	}

	private byte[] patchBundle(InputStream bundleStream) {
		// The \A delimiter makes Scanner return the whole stream as one token; getBytes then
		// encodes it with the platform default charset.
		String result = new Scanner(bundleStream).useDelimiter("\\A").next()
			.replace(VCAV_URL_TEMPLATE, publicAddress().toString())
			.replace(NAVIGATOR_LABEL, getUniquePropertyName(NAVIGATOR_LABEL))
			.replace(NAVIGATOR_DESCRIPTION, getUniquePropertyName(NAVIGATOR_DESCRIPTION));
		return result.getBytes();
	}

	private byte[] patchI18n(InputStream i18n, String locale) throws IOException {
		JsonNode root = objectMapper.readTree(i18n);
		// Expects the root to hold an object under the locale key. The generic keys are removed
		// and re-added under UUID-suffixed names, with the site-suffixed live name and description
		// as their values.
		ObjectNode lang = (ObjectNode) root.get(locale);
		lang.remove(NAVIGATOR_LABEL);
		lang.remove(NAVIGATOR_DESCRIPTION);
		lang.put(getUniquePropertyName(NAVIGATOR_LABEL), getLivePluginName());
		lang.put(getUniquePropertyName(NAVIGATOR_DESCRIPTION), getLivePluginDescription());
		return objectMapper.writeValueAsBytes(root);
	}

	/**
	 * Example: instance UUID U gives route "h4-U", which is used in the manifest and for the
	 * ${livePluginRoute} placeholder.
	 */
	public String livePluginRoute() {
		return "h4-" + runtimeConfig.instanceUuid().toString();
	}

	private byte[] patchManifest(InputStream manifest) {
		// Every occurrence of "h4" in the manifest text is replaced, not only the route field.
		return new Scanner(manifest).useDelimiter("\\A").next()
				.replace("h4", livePluginRoute())
				.getBytes();
	}

	private URI publicAddress() {
		// Built from the configured API public address and port, with no path.
		return UriHelper.mkUri(runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort(), null);
	}

	/**
	 * The URLs are tried in order of rising precedence: private REST URL, then public REST URL,
	 * then public tenant portal URL. A public value that does not parse is logged, and the
	 * previous choice is kept. Path, query and fragment are dropped, and port 443 becomes -1, so
	 * the result carries no explicit port; for example, a portal URL on 443 with a path yields
	 * only scheme and host, while port 8443 is kept.
	 */
	public URI vcloudPublicAddress(VcloudClient client) {
		VcloudEndpointConfiguration cfg = localVcloudConfigurationService.getEndpointConfig(client);

		URI baseURI = URI.create(cfg.privateBaseRestApiUrl);

		if (org.springframework.util.StringUtils.hasText(cfg.publicBaseRestApiUrl)) {
			try {
				baseURI = URI.create(cfg.publicBaseRestApiUrl);
			} catch (IllegalArgumentException e) {
				log.warn("vCD's public tenant rest url {} is not a valid URI!", cfg.publicBaseRestApiUrl);
			}
		}

		// always use the tenant portal url
		if (org.springframework.util.StringUtils.hasText(cfg.publicBaseTenantPortalUrl)) {
			try {
				baseURI = URI.create(cfg.publicBaseTenantPortalUrl);
			} catch (IllegalArgumentException e) {
				log.warn("vCD's public tenant portal url {} is not a valid URI!", cfg.publicBaseTenantPortalUrl);
			}
		}

		int port = baseURI.getPort() == 443 ? -1 : baseURI.getPort();

		try {
			return new URI(
					baseURI.getScheme(),
					null,
					baseURI.getHost(),
					port,
					null, null, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first zip matching the glob is the raw live plugin that createLiveZipPlugin patches.
	 */
	private File rawZipFile() {
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(WEB_PATH), "*plugin*.zip")) {
			return dirStream.iterator().next().toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Example: local site "site1" gives "Availability (site1)".
	 */
	private String getLivePluginName() {
		return LIVE_VCD_PLUGIN_DETAILS.pluginName + " (" + runtimeConfig.localSite() + ")";
	}

	/**
	 * Yields four names: "vcav" and "vCloud Availability", plus each of them with " (<local
	 * site>)" appended.
	 */
	private Set<String> getLegacyPluginNames() {
		Collection<String> pluginNames = Arrays.asList("vcav", "vCloud Availability");
		Set<String> legacyPluginNames = new HashSet<>(pluginNames);
		for (String pluginName : pluginNames) {
			legacyPluginNames.add(pluginName + " (" + runtimeConfig.localSite() + ")");
		}

		return legacyPluginNames;
	}

	private String getLivePluginDescription() {
		return LIVE_VCD_PLUGIN_DETAILS.description + " (" + runtimeConfig.localSite() + ")";
	}

	/**
	 * Example: "h4.navigator.label" becomes "h4.navigator.label.<instance UUID>".
	 */
	private String getUniquePropertyName(String oldPropertyName) {
		return oldPropertyName + "." + runtimeConfig.instanceUuid().toString();
	}
}
