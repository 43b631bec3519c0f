// Stand-in for the virtualization manager client library's connection to the virtualization manager (in-memory inventory).
package com.vmware.vlsi.client.vc;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.sim.Sim;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class VcConnection extends VlsiConnection {
   private final String sessionId = UUID.randomUUID().toString();

   public VcConnection(VlsiSettings settings) {
      super(Sim.vc(), settings);
      sessions().put(sessionId, user == null ? "" : user);
   }

   // Session id to user of the sessions opened (the oldest are forgotten past 10000); connections are shared, so closing one keeps its session.
   @SuppressWarnings("unchecked")
   public static Map<String, String> sessions() {
      return (Map<String, String>) Sim.vc().state.computeIfAbsent("sessions", k -> Collections.synchronizedMap(new LinkedHashMap<String, String>() {
         @Override
         protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 10000;
         }
      }));
   }

   public ServiceInstanceContent getContent() {
      return createStub(ServiceInstance.class, "ServiceInstance").getContent();
   }

   public ExtensionManager getExtensionManager() {
      return createStub(ExtensionManager.class, getContent().getExtensionManager());
   }

   public SessionManager getSessionManager() {
      return createStub(SessionManager.class, getContent().getSessionManager());
   }

   public AuthorizationManager getAuthorizationManager() {
      return createStub(AuthorizationManager.class, getContent().getAuthorizationManager());
   }

   public UserSession getSession() {
      UserSession session = new UserSession();
      session.key = sessionId;
      session.userName = user;
      return session;
   }

   public ClientConfig getClientConfig() {
      return new ClientConfig();
   }

   public String getApiVersion() {
      return getContent().getAbout().getApiVersion();
   }

   public ProtocolBinding getProtocolBinding() {
      return new ProtocolBinding();
   }

   // The client configuration: where the connection points.
   public class ClientConfig {
      public ClientConfig getExtraClient() {
         return this;
      }

      public ClientConfig getBinding() {
         return this;
      }

      public URI getEndpointUri() {
         return settings.getHttpSettings().makeUri();
      }
   }

   // The connection's transport; holds the session.
   public class ProtocolBinding {
      public Session getSession() {
         return new Session();
      }
   }

   // The login session of the connection.
   public class Session {
      public String getId() {
         return sessionId;
      }
   }
}
