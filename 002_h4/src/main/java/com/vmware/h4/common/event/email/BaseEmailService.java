/*
 * Sends plain-text or HTML email through Spring's JavaMail sender, one message per recipient.
 * sendEmail first builds a sender from EmailParams via createJavaMailSender. That method turns
 * host, port, credentials, timeouts and secure mode into JavaMail properties and, for TLS, adds a
 * socket factory from createSocketFactory. createMimeMessages then builds the messages, and all of
 * them go out in one batch. The handling mode decides whether a MailSendException from the batch
 * is rethrown after the counts are logged.
 */
package com.vmware.h4.common.event.email;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public abstract class BaseEmailService {

   private static final Logger log = LoggerFactory.getLogger(BaseEmailService.class);

   /**
    * Sends one message per non-blank recipient. Depending on the exception handling mode,
    * send failures are either rethrown or only logged.
    */
   public void sendEmail(
         final EmailParams emailParams,
         final Collection<String> emailTo,
         final EnumEmailerExceptionHandling exceptionHandling) throws Exception {
      // Stays null when the batch succeeds; otherwise it holds the failed messages mapped to their
      // exceptions and feeds the failure count below.
      Map<Object, Exception> failedMessages = null;
      final JavaMailSender jms = createJavaMailSender(emailParams);

      // Messages are built before the try block, so an AddressException or MessagingException from
      // a malformed sender or recipient propagates whatever the handling mode is.
      final MimeMessage[] messages = createMimeMessages(jms, emailParams, emailTo, exceptionHandling);

      Exception emailException = null;

      // save ClassLoader for later
      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

      // Only MailSendException is handled here; any other exception from send propagates, though
      // the finally block still restores the thread's class loader.
      try {
         // load the activation framework classes through the mail classloader
         Thread.currentThread().setContextClassLoader(MailcapCommandMap.class.getClassLoader());
         // The default command map is a static of the activation framework, so replacing it
         // affects every later mail user in the JVM, not just this call.
         CommandMap.setDefaultCommandMap(new MailcapCommandMap());

         log.debug("Sending email: \"{}\" to {} from {}",
               emailParams.getSubjectText(), emailTo, emailParams.getEmailFrom());
         jms.send(messages);
      } catch (MailSendException e) {
         failedMessages = e.getFailedMessages();
         // In this mode any MailSendException is kept and rethrown once the counts are logged.
         if (exceptionHandling == EnumEmailerExceptionHandling.ThrowAllExceptions) {
            emailException = e;
         } else if (exceptionHandling == EnumEmailerExceptionHandling.IgnoreOnlyAddressExceptions) {
            // Only failures of type SendFailedException are ignored.
            if (e.getFailedMessages() != null) {
               // A single failure of another type is enough to rethrow the whole batch exception;
               // if every failure is a SendFailedException, nothing is thrown.
               for (Exception failedEx: e.getFailedMessages().values()) {
                  if (failedEx instanceof SendFailedException) {
                     continue;
                  }
                  // the Exception type is different to SendFailedException. It means things are broken...
                  emailException = e;
                  break;
               }
            } else {
               // Without a failure map the cause cannot be checked, so the exception is kept.
               emailException = e;
            }
         }
         // otherwise (EnumEmailerExceptionHandling.IgnoreAllExceptions)
         // it is not going to throw the exception...
      } finally {
         // reset ClassLoader to prior state
         Thread.currentThread().setContextClassLoader(contextClassLoader);
      }
      // Example: 5 messages with 2 entries in the failure map log 3 successes; when send succeeds,
      // every message counts as sent.
      final int successCount = messages.length - (failedMessages == null ? 0 : failedMessages.size());
      if (failedMessages != null && !failedMessages.isEmpty()){
         log.info("Sent email to {} recipients, emails to {} recipients failed.", successCount, failedMessages.size());
      } else {
         log.info("Sent email to {} recipients. No failures", successCount);
      }
      if (emailException != null) {
         // Log exception
         log.debug("Error when sending emails", emailException);
         // Thrown only here, after the class loader is restored and the counts are logged.
         throw emailException;
      }
   }
   /**
    * Builds a new sender on every call. A port of zero or less keeps the sender's default port,
    * and a null or empty username leaves SMTP authentication off. Timeouts of zero or less are
    * left unset.
    */
   private static JavaMailSender createJavaMailSender(final EmailParams emailParams) throws IOException, GeneralSecurityException {
      final JavaMailSenderImpl jms = new JavaMailSenderImpl();

      final Properties jmsProperties = jms.getJavaMailProperties();

      jms.setHost(emailParams.getHostname());
      if (emailParams.getPort() > 0) {
         jms.setPort(emailParams.getPort());
      }

      // auth
      if (!StringUtils.isEmpty(emailParams.getUsername())) {
         jmsProperties.setProperty("mail.smtp.auth", "true");
         jms.setUsername(emailParams.getUsername());
         jms.setPassword(emailParams.getPassword());
      }

      if (emailParams.getConnectionTimeoutMs() > 0) {
         jmsProperties.setProperty("mail.smtp.connectiontimeout", Long.toString(emailParams.getConnectionTimeoutMs()));
      }

      if (emailParams.getTimeoutMs() > 0) {
         jmsProperties.setProperty("mail.smtp.timeout", Long.toString(emailParams.getTimeoutMs()));
      }

      final SmtpSecureMode secureMode = emailParams.getSecureMode();
      // Callers must supply a secure mode; toEmailParams in EmailBuilder falls back to NONE when
      // none is configured.
      assert secureMode != null;

      if (secureMode != SmtpSecureMode.NONE) {
         if (secureMode.equals(SmtpSecureMode.START_TLS)) {
            jmsProperties.setProperty("mail.smtp.starttls.enable", "true");
         } else if (secureMode.equals(SmtpSecureMode.SSL)) {
            jmsProperties.setProperty("mail.smtp.ssl.enable", "true");
            // In SSL mode the socket factory port follows the configured port, but only when one
            // is given.
            if (emailParams.getPort() > 0) {
               jmsProperties.setProperty("mail.smtp.socketFactory.port", Integer.toString(emailParams.getPort()));
            }
         }

         // Both secure modes share this factory, built from the custom trust store when one is
         // given, otherwise the JVM default.
         final SSLSocketFactory sockFactory = createSocketFactory(emailParams.getSslTrustStore());
         // used for both SSL and STARTTLS connections
         jmsProperties.put("mail.smtp.ssl.socketFactory", sockFactory);

         // disable the fallback so mail is never sent in insecure mode
         jmsProperties.setProperty("mail.smtp.ssl.socketFactory.fallback", "false");
      }

      // send to the valid recipients even if some addresses are rejected
      jmsProperties.setProperty("mail.smtp.sendpartial", "true");

      return jms;
   }

   /**
    * With no trust store this returns the JVM default factory. Otherwise it builds a TLS context
    * whose X509 trust managers check server certificates against the given store, with no client
    * key managers.
    */
   private static SSLSocketFactory createSocketFactory(final KeyStore trustStore) throws IOException,
         GeneralSecurityException {
      // default store
      if (trustStore == null) {
         return (SSLSocketFactory) SSLSocketFactory.getDefault();
      }

      // custom store
      final TrustManagerFactory tmf;
      SSLContext sc;
      try {
         tmf = TrustManagerFactory.getInstance("X509");
         tmf.init(trustStore);

         sc = SSLContext.getInstance("TLS");
         sc.init(null, tmf.getTrustManagers(), new SecureRandom());
      } catch(NoSuchAlgorithmException | KeyManagementException e) {
         // eliminate this checked exception
         throw new RuntimeException(e);
      }

      return sc.getSocketFactory();
   }

   /**
    * Builds one message per recipient with the same sender, subject and body, so recipients never
    * see each other's addresses. Null, empty or whitespace-only entries are skipped, so a
    * collection of one address, one blank string and one null yields a single message.
    */
   private static MimeMessage[] createMimeMessages(
         final JavaMailSender jms,
         final EmailParams emailParams,
         final Collection<String> emailTo,
         EnumEmailerExceptionHandling exceptionHandling) throws AddressException, MessagingException {
      final List<MimeMessage> messagesList = new ArrayList<MimeMessage>();
      for (final String emailSingleUserTo : emailTo) {
         if (StringUtils.trimToEmpty(emailSingleUserTo).isEmpty()) {
            continue;
         }

         final MimeMessage message = jms.createMimeMessage();
         final MimeMessageHelper helper = new MimeMessageHelper(message);
         helper.setFrom(new InternetAddress(emailParams.getEmailFrom()));
         helper.addTo(new InternetAddress(emailSingleUserTo));
         helper.setSubject(emailParams.getSubjectText());
         // The second argument marks the body as HTML, so it is the inverse of isTextBody.
         helper.setText(emailParams.getBodyText(), !emailParams.isTextBody());

         messagesList.add(message);
      }
      return messagesList.toArray(new MimeMessage[messagesList.size()]);
   }
}
