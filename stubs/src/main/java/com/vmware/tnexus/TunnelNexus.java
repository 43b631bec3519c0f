// Stand-in for the tunnel engine: listens on its port(s) and relays each TCP connection to a destination
// that the routing table gives for the TLS server name (SNI) the client asks for; connections without a
// known name go to the default destination. The TLS stream itself is relayed untouched. A relayed connection
// leaves from the address the client reached the tunnel at, so its destination sees the tunnel's address.
// Reverse transports: for each reverse server in the table this tunnel keeps TLS connections open to that
// remote tunnel (client certificate from the tunnel keystore, remote certificate checked against the
// given SHA-512 fingerprints). The remote tunnel parks them and, when a client asks for a server name that
// a reverse route gives to this tunnel's fingerprint, sends one byte on a parked transport and relays the
// client's stream over it; this tunnel then routes that stream by its own table, as if it had accepted it.
package com.vmware.tnexus;

import com.vmware.tnexus.model.Destination;
import com.vmware.tnexus.model.ReverseServer;
import com.vmware.tnexus.model.RoutingTable;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelNexus implements Closeable {
   private static final Logger log = LoggerFactory.getLogger(TunnelNexus.class);

   /** The server name a reverse transport asks for; such connections end at this tunnel. */
   public static final String REVERSE_TRANSPORT_NAME = "reverse-transport.tnexus.io";

   private static final int CONNECT_TIMEOUT = 10_000;
   private static final int HELLO_TIMEOUT = 2_000;
   private static final int RETRY_DELAY = 5_000;

   private final int listenPort;
   private final int extraPort;
   private final int reverseTransportCount;
   private final RoutingTable routingTable;
   private final SSLContext sslContext;
   private final ExecutorService handlers;
   private final ExecutorService pipes;

   private final List<ServerSocket> listeners = new ArrayList<>();
   /** Transports other tunnels hold open to this one, by the fingerprint of their certificate. */
   private final Map<String, BlockingDeque<Socket>> parked = new ConcurrentHashMap<>();
   /** Idle transports this tunnel holds open to reverse servers. */
   private final Set<Socket> outgoing = ConcurrentHashMap.newKeySet();
   private final AtomicInteger generation = new AtomicInteger();
   private volatile boolean closed;

   public TunnelNexus(int listenPort, int extraPort, int threadCount, int reverseTransportCount,
                      RoutingTable routingTable, KeyStore keyStore, String keyPassword)
         throws GeneralSecurityException {
      this.listenPort = listenPort;
      this.extraPort = extraPort;
      this.reverseTransportCount = reverseTransportCount;
      this.routingTable = routingTable;
      this.sslContext = sslContext(keyStore, keyPassword);
      this.handlers = threadCount > 0
            ? Executors.newFixedThreadPool(threadCount, this::daemon)
            : Executors.newCachedThreadPool(this::daemon);
      this.pipes = Executors.newCachedThreadPool(this::daemon);
   }

   /** Opens the listening port(s) and the reverse transports; returns once the ports are bound. */
   public synchronized void run() throws IOException {
      listen(listenPort);
      if (extraPort > 0) {
         listen(extraPort);
      }
      updateReverseTunnels();
   }

   /** Closes the idle reverse transports this tunnel holds open; relays in progress go on. */
   public void stopReverseTransports() {
      generation.incrementAndGet();
      for (Socket s : new ArrayList<>(outgoing)) {
         closeQuietly(s);
      }
      outgoing.clear();
   }

   /** Opens reverse transports to the reverse servers the routing table now names. */
   public void updateReverseTunnels() {
      final int gen = generation.incrementAndGet();
      for (ReverseServer server : routingTable.reverseServers()) {
         for (int i = 0; i < reverseTransportCount; i++) {
            handlers.submit(() -> reverseTransport(server, gen));
         }
      }
   }

   @Override
   public synchronized void close() {
      closed = true;
      stopReverseTransports();
      listeners.forEach(TunnelNexus::closeQuietly);
      parked.values().forEach(q -> q.forEach(TunnelNexus::closeQuietly));
      handlers.shutdownNow();
      pipes.shutdownNow();
   }

   private void listen(int port) throws IOException {
      ServerSocket server = new ServerSocket();
      server.setReuseAddress(true);
      server.bind(new InetSocketAddress(port));
      listeners.add(server);
      log.info("Tunnel listening on port {}", server.getLocalPort());
      Thread acceptor = daemon(() -> {
         while (!closed) {
            try {
               Socket client = server.accept();
               handlers.submit(() -> handle(client));
            } catch (IOException e) {
               if (!closed) {
                  log.warn("Accept failed on port {}", port, e);
               }
            }
         }
      });
      acceptor.setName("tnexus-accept-" + port);
      acceptor.start();
   }

   /** Routes one connection by the server name of its TLS hello. */
   private void handle(Socket client) {
      try {
         byte[] hello = readHello(client);
         String serverName = serverName(hello);
         log.debug("Connection from {} for {}", client.getRemoteSocketAddress(), serverName);
         if (REVERSE_TRANSPORT_NAME.equalsIgnoreCase(serverName)) {
            acceptReverseTransport(client, hello);
            return;
         }
         String remoteSha = routingTable.reverseRoute(serverName).orElse(null);
         if (remoteSha != null) {
            relayReverse(client, hello, remoteSha);
            return;
         }
         for (Destination dst : routingTable.forwardDestinations(serverName)) {
            Socket target = new Socket();
            try {
               target.bind(new InetSocketAddress(client.getLocalAddress(), 0));
               target.connect(new InetSocketAddress(dst.address, dst.port), CONNECT_TIMEOUT);
            } catch (IOException e) {
               log.debug("Destination {} is not reachable", dst, e);
               closeQuietly(target);
               continue;
            }
            target.getOutputStream().write(hello);
            relay(client, target);
            return;
         }
         log.info("No route for server name {}", serverName);
         closeQuietly(client);
      } catch (IOException | RuntimeException e) {
         log.debug("Connection from {} failed", client.getRemoteSocketAddress(), e);
         closeQuietly(client);
      }
   }

   private void relayReverse(Socket client, byte[] hello, String remoteSha) throws IOException {
      BlockingDeque<Socket> queue = parked.get(remoteSha);
      Socket transport;
      while (queue != null && (transport = queue.pollFirst()) != null) {
         countParked(remoteSha);
         try {
            OutputStream out = transport.getOutputStream();
            out.write(1);
            out.write(hello);
            out.flush();
         } catch (IOException e) {
            closeQuietly(transport);
            continue;
         }
         relay(client, transport);
         return;
      }
      log.info("No reverse transport from tunnel {}", remoteSha);
      closeQuietly(client);
   }

   private void acceptReverseTransport(Socket socket, byte[] hello) throws IOException {
      SSLSocket tls = (SSLSocket) sslContext.getSocketFactory()
            .createSocket(socket, new ByteArrayInputStream(hello), true);
      tls.setUseClientMode(false);
      tls.setNeedClientAuth(true);
      tls.startHandshake();
      X509Certificate peer = (X509Certificate) tls.getSession().getPeerCertificates()[0];
      String sha = routingTable.reverseRouteKey(sha512(peer)).orElse(null);
      if (sha == null) {
         log.info("Refused a reverse transport from tunnel {}", sha512(peer));
         closeQuietly(tls);
         return;
      }
      parked.computeIfAbsent(sha, k -> new LinkedBlockingDeque<>()).addLast(tls);
      countParked(sha);
   }

   private void countParked(String sha) {
      BlockingDeque<Socket> queue = parked.get(sha);
      if (queue != null) {
         queue.removeIf(Socket::isClosed);
      }
      routingTable.reverseTransportCount(sha, queue == null ? 0 : queue.size());
   }

   /** Keeps one transport to the reverse server open, until the routes change or the nexus closes. */
   private void reverseTransport(ReverseServer server, int gen) {
      while (!closed && generation.get() == gen) {
         SSLSocket tls = null;
         try {
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(server.address, server.port), CONNECT_TIMEOUT);
            tls = (SSLSocket) sslContext(server).getSocketFactory()
                  .createSocket(plain, server.address, server.port, true);
            SSLParameters params = tls.getSSLParameters();
            params.setServerNames(Collections.singletonList(new SNIHostName(REVERSE_TRANSPORT_NAME)));
            tls.setSSLParameters(params);
            outgoing.add(tls);
            if (generation.get() != gen) {
               break;
            }
            tls.startHandshake();
            int signal = tls.getInputStream().read();
            outgoing.remove(tls);
            if (signal != 1) {
               throw new EOFException("Reverse transport closed by " + server);
            }
            final SSLSocket active = tls;
            tls = null;
            handlers.submit(() -> handle(active));
         } catch (IOException | GeneralSecurityException | RuntimeException e) {
            if (tls != null) {
               outgoing.remove(tls);
               closeQuietly(tls);
            }
            if (closed || generation.get() != gen) {
               break;
            }
            log.debug("Reverse transport to {} failed", server, e);
            try {
               Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException ie) {
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
   }

   private void relay(Socket a, Socket b) {
      pipes.submit(() -> pipe(a, b));
      pipe(b, a);
   }

   private static void pipe(Socket from, Socket to) {
      byte[] buf = new byte[16 * 1024];
      try {
         from.setSoTimeout(0);
         InputStream in = from.getInputStream();
         OutputStream out = to.getOutputStream();
         int n;
         while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            out.flush();
         }
      } catch (IOException e) {
         log.trace("Relay ended", e);
      } finally {
         closeQuietly(from);
         closeQuietly(to);
      }
   }

   /**
    * Reads the first TLS record (the client hello). A client that sends something else, or nothing within
    * a short time, gets what it sent relayed as it is.
    */
   static byte[] readHello(Socket socket) throws IOException {
      socket.setSoTimeout(HELLO_TIMEOUT);
      InputStream in = socket.getInputStream();
      byte[] header = new byte[5];
      int read = 0;
      try {
         while (read < header.length) {
            int n = in.read(header, read, header.length - read);
            if (n < 0) {
               break;
            }
            read += n;
            if (header[0] != 0x16) {
               break;
            }
         }
      } catch (SocketTimeoutException e) {
         // no (complete) hello: route what arrived as it is
      }
      if (read < header.length || header[0] != 0x16) {
         return Arrays.copyOf(header, read);
      }
      int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
      byte[] record = Arrays.copyOf(header, 5 + length);
      new DataInputStream(in).readFully(record, 5, length);
      return record;
   }

   /** The host name of the SNI extension of a TLS client hello, or null. */
   static String serverName(byte[] hello) {
      try {
         if (hello.length < 43 || hello[0] != 0x16 || hello[5] != 0x01) {
            return null;
         }
         int pos = 5 + 4 + 2 + 32;
         pos += 1 + (hello[pos] & 0xff);                          // session id
         pos += 2 + u16(hello, pos);                              // cipher suites
         pos += 1 + (hello[pos] & 0xff);                          // compression methods
         int end = pos + 2 + u16(hello, pos);
         pos += 2;
         while (pos + 4 <= end && pos + 4 <= hello.length) {
            int type = u16(hello, pos);
            int len = u16(hello, pos + 2);
            if (type == 0) {
               int p = pos + 4 + 2;
               if (hello[p] == 0) {
                  int nameLen = u16(hello, p + 1);
                  return new String(hello, p + 3, nameLen, StandardCharsets.US_ASCII);
               }
            }
            pos += 4 + len;
         }
      } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
         // a malformed hello has no usable name
      }
      return null;
   }

   private static int u16(byte[] b, int pos) {
      return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
   }

   static String sha512(X509Certificate cert) {
      try {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA-512").digest(cert.getEncoded())) {
            sb.append(String.format("%02x", b));
         }
         return sb.toString();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }

   private KeyManager[] keyManagers;

   private SSLContext sslContext(KeyStore keyStore, String keyPassword) throws GeneralSecurityException {
      if (keyStore != null) {
         KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         kmf.init(keyStore, keyPassword == null ? new char[0] : keyPassword.toCharArray());
         keyManagers = kmf.getKeyManagers();
      }
      // Reverse transports are accepted from any certificate here; the fingerprint is checked against
      // the reverse routes after the handshake.
      return context(new ShaTrust(null));
   }

   /** Trusts the reverse server only by the fingerprints the route gives for it. */
   private SSLContext sslContext(ReverseServer server) throws GeneralSecurityException {
      return context(new ShaTrust(server.shas == null ? Collections.emptyList() : server.shas));
   }

   private SSLContext context(X509TrustManager trust) throws GeneralSecurityException {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(keyManagers, new TrustManager[]{trust}, null);
      return ctx;
   }

   private static class ShaTrust implements X509TrustManager {
      private final List<String> shas;

      ShaTrust(List<String> shas) {
         this.shas = shas;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         String sha = sha512(chain[0]);
         if (shas.stream().noneMatch(s -> RoutingTable.normalizeSha(s).equals(sha))) {
            throw new CertificateException("Unexpected tunnel certificate " + sha);
         }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }

   private Thread daemon(Runnable r) {
      Thread t = new Thread(r, "tnexus");
      t.setDaemon(true);
      return t;
   }

   private static void closeQuietly(Closeable c) {
      try {
         c.close();
      } catch (IOException ignore) {
      }
   }
}
