/*
 * Serves report downloads through a two-step cookie flow. A POST creates a download cookie for one
 * report type, and a GET that carries that cookie validates it against the same type before
 * writing a TSV or HTML file to the servlet response. RPO compliance and activity summary also
 * have plain GETs that return the report object, picked when no cookie parameter is sent. For the
 * activity summary, cookieToOrg is shared state between the POST and the HTML GET: the POST
 * records the caller's org, and the later GET uses it instead of re-checking who is asking.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.report.ActivitySummaryReport;
import com.vmware.h4.cloud.api.model.report.RpoComplianceReport;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ReportService;
import com.vmware.h4.cloud.service.report.ActivitySummaryReportService;
import com.vmware.h4.cloud.service.report.ReportType;
import com.vmware.h4.cloud.service.report.RpoComplianceReportService;
import com.vmware.h4.cloud.service.report.VelocityTemplateRenderer;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer46Plus;
import com.vmware.h4.common.api.diagnostics.DownloadCookie;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.common.util.VersionUtils;

import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReportController extends ControllerBase {
  /**
   * Filled in order with the report type string, the instance UUID, the formatted generation time
   * and the file extension.
   */
  private static final String REPORT_FILE_NAME_PATTERN = "%s-report-%s-%s.%s";
  /**
   * Uses underscores and hyphens instead of colons and ends with the time zone, so the timestamp
   * can sit inside a download file name.
   */
  private static final String DATE_PATTERN = "yyyy-MM-dd_HH-mm-ss_z";

  /**
   * HTML and TSV serve twice: as request parameter names that pick the handler variant, and as
   * file extensions in reportFileName.
   */
  public static final String HTML = "html";
  public static final String TSV = "tsv";
  /**
   * COOKIE is negated in params ("!cookie") so the object-returning GETs only match requests that
   * send no cookie.
   */
  public static final String COOKIE = "cookie";

  @Autowired
  protected ReportService reportService;

  @Autowired
  protected DownloadCookieUtil downloadCookieUtil;

  @Autowired
  protected RpoComplianceReportService rpoReportService;

  @Autowired
  protected ActivitySummaryReportService activitySummaryReportService;

  @Autowired
  protected VelocityTemplateRenderer templateRenderer;

  @Autowired
  protected C4SecurityHolder securityHolder;

  /**
   * Maps an activity-summary cookie to the org chosen when it was made: the caller's org for
   * non-admins, Optional.empty() for admins. It is a ConcurrentHashMap because POST and GET
   * requests write to it and remove from it concurrently. Only activitySummaryReportHtml removes
   * entries.
   */
  protected Map<String, Optional<String>> cookieToOrg = new ConcurrentHashMap<>();

  /**
   * All three TSV download handlers follow the same order. The cookie is validated against this
   * report type first, and only then is the response handed to ReportService to write.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/reports/usage", produces = {
      "text/tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.5+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.6+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.7+tab-separated-values;charset=UTF-8" })
  public void downloadUsageReport(
      final HttpServletRequest request, final HttpServletResponse response,
      @RequestParam final String cookie,
      @RequestParam final Optional<Long> start, @RequestParam final Optional<Long> end) {

    // A cookie generated for another report type is checked against USAGE here, not against its
    // own type.
    downloadCookieUtil.validateCookie(cookie, ReportType.USAGE.reportType());

    reportService.usageReport(request, response, start, end);
  }

  @H4RequestMapping(method = RequestMethod.POST, value = "/reports/usage")
  public DownloadCookie generateUsageReportCookie() {
    return downloadCookieUtil.generateCookie(ReportType.USAGE.reportType());
  }

  @RequestMapping(method = RequestMethod.GET, value = "/reports/traffic", produces = {
      "text/tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.5+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.6+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.7+tab-separated-values;charset=UTF-8" })
  public void downloadTrafficReport(
      final HttpServletRequest request, final HttpServletResponse response,
      @RequestParam final String cookie,
      @RequestParam final Optional<Long> start, @RequestParam final Optional<Long> end) {

    downloadCookieUtil.validateCookie(cookie, ReportType.TRAFFIC.reportType());

    reportService.trafficReport(request, response, start, end);
  }

  @H4RequestMapping(method = RequestMethod.POST, value = "/reports/traffic")
  public DownloadCookie generateTrafficReportCookie() {
    return downloadCookieUtil.generateCookie(ReportType.TRAFFIC.reportType());
  }

  @RequestMapping(method = RequestMethod.GET, value = "/reports/disk-usage", produces = {
      "text/tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.5+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.6+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.7+tab-separated-values;charset=UTF-8" })
  public void downloadDiskUsageReport(
      final HttpServletRequest request, final HttpServletResponse response,
      @RequestParam final String cookie,
      @RequestParam final Optional<Long> start, @RequestParam final Optional<Long> end) {

    downloadCookieUtil.validateCookie(cookie, ReportType.DISK_USAGE.reportType());

    reportService.diskUsageReport(request, response, start, end);
  }

  @H4RequestMapping(method = RequestMethod.POST, value = "/reports/disk-usage")
  public DownloadCookie generateDiskUsageReportCookie() {
    return downloadCookieUtil.generateCookie(ReportType.DISK_USAGE.reportType());
  }

  /**
   * Matches only when no cookie parameter is present, which keeps it apart from the cookie-based
   * downloads on the same path. An absent sanitize counts as false.
   */
  @H4RequestMapping(method = RequestMethod.GET, value = "/reports/rpo-compliance", params = "!" + COOKIE)
  public RpoComplianceReport rpoComplianceReport(
      @RequestParam final Optional<String> orgName,
      @RequestParam final Optional<Boolean> sanitize,
      @RequestParam final Optional<Long> start, @RequestParam final Optional<Long> end) {
    return rpoReportService.generateRpoComplianceReport(
        orgName, sanitize.orElse(false), start, end);
  }

  /**
   * Picked only when an html parameter is present, whatever its value, together with the matching
   * produces type. The tsv variant below uses the same path with a tsv parameter.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/reports/rpo-compliance", produces = {
      "text/html;charset=UTF-8", "text/vnd.vmware.h4-v4.5+html;charset=UTF-8",
      "text/vnd.vmware.h4-v4.6+html;charset=UTF-8", "text/vnd.vmware.h4-v4.7+html;charset=UTF-8" },
      params = HTML)
  public void rpoComplianceReportHtml(final HttpServletResponse response,
      @RequestParam final String cookie,
      @RequestParam final Optional<String> orgName, @RequestParam final Optional<Boolean> sanitize,
      @RequestParam final Optional<Long> start, @RequestParam final Optional<Long> end) {

    downloadCookieUtil.validateCookie(cookie, ReportType.RPO_COMPLIANCE.reportType());

    final RpoComplianceReport report = rpoReportService.generateRpoComplianceReport(
        orgName, sanitize.orElse(false), start, end);

    // Headers and the file name must be set before the writer is opened, because once the servlet
    // writer sends output the headers are committed. The file name uses the report's own
    // generatedOn, not the request time.
    prepareDownloadHttpResponse(response, "text/html;charset=UTF-8",
        reportFileName(ReportType.RPO_COMPLIANCE, report.generatedOn, HTML));

    // try-with-resources closes the writer after rendering, which flushes the rendered template to
    // the client.
    try (PrintWriter writer = getResponseWriter(response)) {
      templateRenderer.render("rpo.compliance.html", report, writer);
    }
  }

  @RequestMapping(method = RequestMethod.GET, value = "/reports/rpo-compliance", produces = {
      "text/tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.5+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.6+tab-separated-values;charset=UTF-8",
      "text/vnd.vmware.h4-v4.7+tab-separated-values;charset=UTF-8" }, params = TSV)
  public void rpoComplianceReportTsv(
      final HttpServletRequest request, final HttpServletResponse response,
      @RequestParam final String cookie,
      @RequestParam final Optional<String> orgName, @RequestParam final Optional<Boolean> sanitize,
      @RequestParam final Optional<Long> start, @RequestParam final Optional<Long> end) {

    downloadCookieUtil.validateCookie(cookie, ReportType.RPO_COMPLIANCE.reportType());

    final RpoComplianceReport report = rpoReportService.generateRpoComplianceReport(
        orgName, sanitize.orElse(false), start, end);

    // Unlike the HTML variant's fixed type, the content type comes from the request, so the TSV
    // response follows the versioned media type the client asked for.
    prepareDownloadHttpResponse(response, VersionUtils.resolveTsvContentType(request),
        reportFileName(ReportType.RPO_COMPLIANCE, report.generatedOn, TSV));

    try (PrintWriter writer = getResponseWriter(response)) {
      templateRenderer.render("rpo.compliance.tsv", report, writer);
    }
  }

  @H4RequestMapping(method = RequestMethod.POST, value = "/reports/rpo-compliance")
  public DownloadCookie generateRpoComplianceReportCookie() {
    return downloadCookieUtil.generateCookie(ReportType.RPO_COMPLIANCE.reportType());
  }

  @RequestMappingVer46Plus(method = RequestMethod.GET, value = "/reports/activity-summary", params = "!" + COOKIE)
  public ActivitySummaryReport activitySummaryReport(
          @RequestParam final Optional<String> orgName,
          @RequestParam final Optional<Boolean> sanitize,
          @RequestParam final Optional<Long> start,
          @RequestParam final Optional<Long> end) {

    // The period is checked before any org logic, so an invalid start and end fail the same way
    // for admins and non-admins.
    ActivitySummaryReportService.validateActivitySummaryPeriod(start, end);

    Optional<String> orgNameParam = orgName;
    Optional<Boolean> sanitizeParam = sanitize;

    // anyone other than an admin will get org info for their org only.
    if (!securityHolder.isAdmin()) {
      // For non-admins, the caller-supplied orgName and sanitize are overwritten, so passing
      // another org's name has no effect.
      sanitizeParam = Optional.of(Boolean.TRUE);
      orgNameParam = Optional.of(securityHolder.getUserOrg());
    }

    return activitySummaryReportService.generateActivitySummaryReport(
            orgNameParam, start, end, sanitizeParam.orElse(false));
  }

  @RequestMapping(method = RequestMethod.GET, value = "/reports/activity-summary", produces = {
          "text/html;charset=UTF-8", "text/vnd.vmware.h4-v4.6+html;charset=UTF-8",
          "text/vnd.vmware.h4-v4.7+html;charset=UTF-8" }, params = HTML)
  public void activitySummaryReportHtml(final HttpServletResponse response,
                                        @RequestParam final String cookie,
                                        @RequestParam final Optional<String> orgName,
                                        @RequestParam final Optional<Boolean> sanitize,
                                        @RequestParam final Optional<Long> start,
                                        @RequestParam final Optional<Long> end) {

    // The cookie check and the period check both run before the stored org is read, so a failing
    // check leaves the cookieToOrg entry in place.
    downloadCookieUtil.validateCookie(cookie, ReportType.ACTIVITY_SUMMARY.reportType());
    ActivitySummaryReportService.validateActivitySummaryPeriod(start, end);

    // remove reads the org recorded at cookie creation and drops the entry in one step. The
    // non-admin restriction comes from the POST call, not from the current security context.
    Optional<String> orgNameParam = cookieToOrg.remove(cookie);
    Optional<Boolean> sanitizeParam = sanitize;

    // anyone other than an admin will get org info for their org only;
    // an admin's cookie is stored without an org.
    if (orgNameParam.isEmpty()) {
      // An empty stored value marks an admin's cookie, so the request's own orgName and sanitize
      // apply. Any other stored org forces sanitize to true while keeping that org.
      orgNameParam = orgName;
    } else {
      sanitizeParam = Optional.of(Boolean.TRUE);
    }

    final ActivitySummaryReport report = activitySummaryReportService.generateActivitySummaryReport(
            orgNameParam, start, end, sanitizeParam.orElse(false));

    prepareDownloadHttpResponse(response, "text/html;charset=UTF-8",
            reportFileName(ReportType.ACTIVITY_SUMMARY, report.generatedOn, HTML));

    try (PrintWriter writer = getResponseWriter(response)) {
      templateRenderer.render("activity.summary.html", report, writer);
    }
  }

  /**
   * Must be called before activitySummaryReportHtml, because the org decided here, from the
   * caller's admin status, is what the download later uses.
   */
  @RequestMappingVer46Plus(method = RequestMethod.POST, value = "/reports/activity-summary")
  public DownloadCookie generateActivitySummaryReportCookie() {

    final DownloadCookie downloadCookie = downloadCookieUtil
            .generateCookie(ReportType.ACTIVITY_SUMMARY.reportType());


    Optional<String> orgName;
    // anyone other than an admin will get org info for their org only.
    if (!securityHolder.isAdmin()) {
      orgName = Optional.of(securityHolder.getUserOrg());
    } else {
      orgName = Optional.empty();
    }
    // Keyed by the cookie string itself, the same value the client sends back as the cookie
    // parameter.
    cookieToOrg.put(downloadCookie.cookie, orgName);

    return downloadCookie;
  }

  /**
   * A new SimpleDateFormat is built on each call because that class is not thread-safe and
   * requests run concurrently. It formats in the JVM default time zone. runtimeConfig is not
   * declared here, so it comes from ControllerBase.
   */
  protected String reportFileName(
      final ReportType reportType, final long generatedOn, final String fileType) {
    final Format fileNameDateFormat = new SimpleDateFormat(DATE_PATTERN);
    return String.format(REPORT_FILE_NAME_PATTERN,
        reportType.reportType(), runtimeConfig.instanceUuid(),
        fileNameDateFormat.format(new Date(generatedOn)), fileType);
  }
}
