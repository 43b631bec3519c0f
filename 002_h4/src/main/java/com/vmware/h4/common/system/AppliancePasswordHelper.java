/*
 * Checks and changes the appliance root password, and reads its expiry date, by running helper
 * scripts under sudo as subprocesses. The command line holds only sudo and the script path; any
 * password goes in Subprocess.exec's second argument. authenticate and updateRootPassword both
 * pass the subprocess result to handleResult, which logs the output streams and returns the exit
 * code unchanged. Each caller then decides whether to return or to throw its own exception. The
 * class keeps no mutable state, only constant script paths.
 */
package com.vmware.h4.common.system;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.security.SecurityConst;
import com.vmware.h4.exceptions.common.CannotChangePasswordException;
import com.vmware.h4.exceptions.common.FailedToCheckRootPassExpirationDateException;
import com.vmware.h4.exceptions.common.InvalidPasswordException;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.spring.security.creds.generic.GenericCredentialsAuthenticator;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.StringUtils;

public class AppliancePasswordHelper implements GenericCredentialsAuthenticator {
   private static final Logger log = LoggerFactory.getLogger(AppliancePasswordHelper.class);
   private static final String SUDO = "/usr/bin/sudo";
   private static final String AUTHENTICATE = "/opt/vmware/h4/bin/authenticate.py";
   private static final String CHPASSWD = "/opt/vmware/h4/bin/chpasswd.py";
   private static final String ROOT_PASS_EXPIRATION_DATE = "/opt/vmware/h4/bin/root_pass_expiration_date.py";

   /**
    * The null and equality checks run before any subprocess starts, so bad input never reaches the
    * script. After the script runs, exit code 0 means success. Codes 1 and 2 become
    * InvalidPasswordException; every other non-zero code, for example 4, becomes
    * CannotChangePasswordException.
    */
   public void updateRootPassword(final String oldPassword, final String newPassword) {
      if (newPassword == null) {
         log.warn("Missing new password");
         // The reported value is a fixed placeholder, so the password text never appears in the
         // error.
         throw new BadUserInput("newPassword", "(censored)");
      }
      if (newPassword.equals(oldPassword)) {
         log.error("The old password and new password should not match!");
         throw new BadUserInput("newPassword", "(censored)");
      }
      try {
         // Both passwords travel in one input string: the old one on the first line, the new one
         // on the second.
         final ShellResult result = Subprocess.exec(null, oldPassword + "\n" + newPassword, Collections.emptyMap(), SUDO,
               CHPASSWD);

         final int code = this.handleResult(result);
         if (code != 0) {
            // According to handleResult's log messages, 1 is a wrong password and 2 is a failure
            // parsing /etc/shadow. Both are reported to the caller as an invalid password.
            if (code == 1 || code == 2) {
               throw new InvalidPasswordException();
            }
            throw new CannotChangePasswordException();
         }
      } catch (IOException e) {
         log.error("Could not execute chpasswd program", e);
         throw new CannotChangePasswordException();
      }
   }

   /**
    * Accepts only the username "root" and a non-null password, then asks the authenticate script
    * to verify it. Any failure to launch the script, or any non-zero exit code, becomes
    * NotAuthenticatedException. Only exit code 0 grants the admin authorities.
    */
   @Override
   public Collection<? extends GrantedAuthority> authenticate(final String username, final String password) {

      if (!"root".equals(username)) {
         log.error("Only the 'root' username can use this authentication mechanism!");
         throw new NotAuthenticatedException();
      }

      if (password == null) {
         log.warn("Missing root password");
         throw new NotAuthenticatedException();
      }

      final ShellResult result;
      try {
         result = Subprocess.exec(null, password, Collections.emptyMap(), SUDO, AUTHENTICATE);
      } catch (Exception e) {
         log.error("Could not execute authenticate program", e);
         throw new NotAuthenticatedException();
      }

      final int code = this.handleResult(result);

      if (code != 0) {
         throw new NotAuthenticatedException();
      }

      return SecurityConst.ADMIN_AUTHORITIES;
   }

   /**
    * Runs the script with no input. Stderr output is logged but does not fail the call. Stdout is
    * trimmed and must be an ISO yyyy-MM-dd date. A launch failure, a parse failure or missing
    * stdout is caught and rethrown as FailedToCheckRootPassExpirationDateException.
    */
   public LocalDate getRootPassExpirationDate() {
      try {
         final ShellResult result = Subprocess.exec(null, null, Collections.emptyMap(), SUDO, ROOT_PASS_EXPIRATION_DATE);
         if (StringUtils.hasText(result.getStderr())) {
            log.warn("stderr: {}", result.getStderr());
         }
         return LocalDate.parse(result.getStdout().trim());

      } catch (Exception e) {
         log.error("Could not execute root password expiration date check program", e);
         throw new FailedToCheckRootPassExpirationDateException();
      }
   }

   /**
    * Only logs and maps nothing: the returned exit code is exactly the script's code, and callers
    * interpret it. Stdout is logged only at debug level.
    */
   protected int handleResult(final ShellResult result) {
      if (StringUtils.hasText(result.getStderr())) {
         log.warn("stderr: {}", result.getStderr());
      }

      if (log.isDebugEnabled() && StringUtils.hasText(result.getStdout())) {
         log.debug("stdout: {}", result.getStdout());
      }

      switch (result.getExitCode()) {
      case 0:
         log.debug("Appliance password is correct.");
         break;

      case 1:
         log.warn("Incorrect appliance password received!");
         break;

      case 2:
         log.warn("Error while parsing /etc/shadow");
         break;

      case 3:
         log.warn("Unhandled exception while verifying the password");
         break;

      case 4:
      case 5:
         log.warn("Error while changing the password");
         break;

      // Covers every code outside 0 to 5, including negative values.
      default:
         log.error("Appliance password verification failure: " + result.getExitCode());
      }

      return result.getExitCode();
   }

}
