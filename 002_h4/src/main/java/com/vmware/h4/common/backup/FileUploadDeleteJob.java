/*
 * Runs the transfer client script once per job to upload a local file to, or delete a file from,
 * an SFTP file server described by a FileServerSpec. execute checks the URL's protocol first. It
 * puts the URL, user name, authentication mode, operation and file path on the command line,
 * passes the password to Subprocess.exec, and pumps script output into the job execution. Failures
 * become specific exceptions chosen by exit code. getWorkflowInfo labels the job as either an
 * upload of a file or a delete of a remote file.
 */
package com.vmware.h4.common.backup;

import com.vmware.exception.UriSyntaxException;
import com.vmware.h4.api.error.exceptions.client.DnsResolutionException;
import com.vmware.h4.common.api.backup.FileServerAuthentication;
import com.vmware.h4.common.job.JobExecutionPumpThread;
import com.vmware.h4.common.thread.MDCThreadConfigurer;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.exceptions.common.backup.AccessDeniedException;
import com.vmware.h4.exceptions.common.backup.FailedToDeleteRemoteFileException;
import com.vmware.h4.exceptions.common.backup.FailedToUploadFileException;
import com.vmware.h4.exceptions.common.backup.GenericConnectException;
import com.vmware.h4.exceptions.common.backup.ServerNotTrustedException;
import com.vmware.h4.exceptions.common.backup.SshErrorException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendableJob;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Uploads a file to or deletes a file from a remote file server using the transfer script.
 */
public class FileUploadDeleteJob implements SuspendableJob<Void> {
    private static final Logger log = LoggerFactory.getLogger(FileUploadDeleteJob.class);

    protected static final String TRANSFER_SCRIPT = "/opt/vmware/h4/bin/transfer_client.py";
    protected static final String UPLOAD = "upload";
    protected static final String DELETE = "delete";

    /**
     * Translates the server's authentication mode into the argument the transfer script expects;
     * only these two SFTP modes are mapped.
     */
    protected static final Map<FileServerAuthentication, String> AUTH_TO_TRANSFER_SCRIPT_ARG = Map.of(
            FileServerAuthentication.SFTP_PASSWORD, "password",
            FileServerAuthentication.SFTP_KEY, "key"
    );

    /**
     * We are using this timeout for upload/delete
     */
    @Value("${file.transfer.timeout:10}")
    protected long fileTransferTimeoutInMinutes;

    protected final FileServerSpec fileServerSpec;
    protected final String filePath;
    protected final String resourceId;
    protected final boolean isUpload;
    /**
     * Used only to build the workflow info.
     */
    protected final boolean isPrivate;
    
    public FileUploadDeleteJob(FileServerSpec fileServerSpec, String filePath, String resourceId,
            boolean isUpload, boolean isPrivate) {
        this.fileServerSpec = fileServerSpec;
        this.filePath = filePath;
        this.resourceId = resourceId;
        this.isUpload = isUpload;
        this.isPrivate = isPrivate;
    }

    /**
     * The protocol is checked outside the try block, so an unsupported URL fails with
     * UnsupportedFileStreamingProtocolException instead of being wrapped as an upload or delete
     * failure. The timeout setting is in minutes and is converted, so the default of 10 becomes
     * 600000 milliseconds.
     */
    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        Protocol protocol = Protocol.determineProtocol(fileServerSpec.url);
        // A single MDC configurer is shared by both output pump threads.
        ThreadConfigurer<?> threadConfigurer = ThreadConfigurer.initialize(MDCThreadConfigurer.class);
        try {
            ShellResult result = Subprocess.exec(0, TimeUnit.MINUTES.toMillis(fileTransferTimeoutInMinutes),
                    fileServerSpec.password, null,
                    (in, out) -> new JobExecutionPumpThread<Void>(in, out, jobExecution, List.of(threadConfigurer)),
                    (in, out) -> new JobExecutionPumpThread<Void>(in, out, jobExecution, List.of(threadConfigurer)),
                    new String[]{TRANSFER_SCRIPT, fileServerSpec.url, fileServerSpec.username,
                            AUTH_TO_TRANSFER_SCRIPT_ARG.get(fileServerSpec.authentication), isUpload ? UPLOAD : DELETE, filePath});
            if (!"".equals(result.getStdout().trim())) {
                log.debug("transfer_client.py stdout: {}", result.getStdout());
            }

            if (!"".equals(result.getStderr().trim())) {
                log.warn("transfer_client.py stderr: {}", result.getStderr());
            }
        } catch (BadExitCodeException e) {
            // Exceptions thrown from this handler, including the one from fail, propagate
            // directly; the Exception handler below does not catch them.
            log.error("Unable to {} file {}.", isUpload ? UPLOAD : DELETE, filePath);
            log.debug("Exit code = {}", e.shellResult.getExitCode());
            log.debug("stdout = {} ", e.shellResult.getStdout());
            log.debug("stderr = {} ", e.shellResult.getStderr());

            // map transfer script exit codes to specific errors
            switch (e.shellResult.getExitCode()) {
                case 2:
                    // For a DNS failure, the exception reports the host taken from the server URL;
                    // a URL that cannot be parsed throws UriSyntaxException instead.
                    URI serverUri;
                    try {
                        serverUri = new URI(fileServerSpec.url);
                    } catch (Exception ex) {
                        throw new UriSyntaxException(fileServerSpec.url, ex);
                    }
                    throw new DnsResolutionException(serverUri.getHost());
                case 3:
                    throw new GenericConnectException();
                case 4:
                    throw new AccessDeniedException();
                case 5:
                    throw new ServerNotTrustedException();
                case 6:
                    throw new RemoteAuthenticationFailureException();
                // exit code 7 signals an SSH error when using SFTP
                case 7:
                    // For any other protocol, code 7 falls through to the generic failure.
                    if (protocol == Protocol.SFTP) {
                        throw new SshErrorException();
                    }
                default:
                    fail(e);
            }
        } catch (Exception e) {
            // Any other error while running the script, such as an I/O error, becomes the upload
            // or delete failure.
            fail(e);
        }
        // Reached only on success, because fail always throws.
        return null;
    }

    /**
     * Always throws: FailedToUploadFileException for uploads, or FailedToDeleteRemoteFileException
     * with the file path for deletes.
     */
    public void fail(Exception e) {
        if (isUpload) {
            throw new FailedToUploadFileException(e);
        } else {
            throw new FailedToDeleteRemoteFileException(e, filePath);
        }
    }

    /**
     * The workflow operation and resource type are upload/file or delete/remoteFile, keyed by the
     * resource id.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(isUpload ? UPLOAD : DELETE,
                isUpload ? "file" : "remoteFile",
                resourceId, isPrivate, null);
    }
}
