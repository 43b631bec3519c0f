// Stand-in for the virtualization manager's binding type vim.vm.ReplicationConfigSpec.
package com.vmware.vim.binding.vim.vm;

public class ReplicationConfigSpec {
   public long generation;
   public String vmReplicationId;
   public String destination;
   public int port;
   public long rpo;
   public boolean quiesceGuestEnabled;
   public boolean paused;
   public boolean oppUpdatesEnabled;
   public Boolean netCompressionEnabled;
   public Boolean netEncryptionEnabled;
   public String encryptionDestination;
   public Integer encryptionPort;
   public String remoteCertificateThumbprint;
   public DiskSettings[] disk;

   public ReplicationConfigSpec() {
   }

   public ReplicationConfigSpec(long generation, String vmReplicationId, String destination, int port, long rpo, boolean quiesceGuestEnabled, boolean paused, boolean oppUpdatesEnabled, Boolean netCompressionEnabled, Boolean netEncryptionEnabled, String encryptionDestination, Integer encryptionPort, String remoteCertificateThumbprint, DiskSettings[] disk) {
      this.generation = generation;
      this.vmReplicationId = vmReplicationId;
      this.destination = destination;
      this.port = port;
      this.rpo = rpo;
      this.quiesceGuestEnabled = quiesceGuestEnabled;
      this.paused = paused;
      this.oppUpdatesEnabled = oppUpdatesEnabled;
      this.netCompressionEnabled = netCompressionEnabled;
      this.netEncryptionEnabled = netEncryptionEnabled;
      this.encryptionDestination = encryptionDestination;
      this.encryptionPort = encryptionPort;
      this.remoteCertificateThumbprint = remoteCertificateThumbprint;
      this.disk = disk;
   }

   public void setGeneration(long generation) { this.generation = generation; }
   public String getVmReplicationId() { return vmReplicationId; }
   public String getDestination() { return destination; }
   public void setDestination(String destination) { this.destination = destination; }
   public int getPort() { return port; }
   public void setPort(int port) { this.port = port; }
   public long getRpo() { return rpo; }
   public void setRpo(long rpo) { this.rpo = rpo; }
   public boolean getQuiesceGuestEnabled() { return quiesceGuestEnabled; }
   public void setQuiesceGuestEnabled(boolean quiesceGuestEnabled) { this.quiesceGuestEnabled = quiesceGuestEnabled; }
   public boolean getPaused() { return paused; }
   public void setPaused(boolean paused) { this.paused = paused; }
   public boolean getOppUpdatesEnabled() { return oppUpdatesEnabled; }
   public void setOppUpdatesEnabled(boolean oppUpdatesEnabled) { this.oppUpdatesEnabled = oppUpdatesEnabled; }
   public Boolean getNetCompressionEnabled() { return netCompressionEnabled; }
   public void setNetCompressionEnabled(Boolean netCompressionEnabled) { this.netCompressionEnabled = netCompressionEnabled; }
   public Boolean getNetEncryptionEnabled() { return netEncryptionEnabled; }
   public void setNetEncryptionEnabled(Boolean netEncryptionEnabled) { this.netEncryptionEnabled = netEncryptionEnabled; }
   public String getEncryptionDestination() { return encryptionDestination; }
   public void setEncryptionDestination(String encryptionDestination) { this.encryptionDestination = encryptionDestination; }
   public Integer getEncryptionPort() { return encryptionPort; }
   public void setEncryptionPort(Integer encryptionPort) { this.encryptionPort = encryptionPort; }
   public String getRemoteCertificateThumbprint() { return remoteCertificateThumbprint; }
   public void setRemoteCertificateThumbprint(String remoteCertificateThumbprint) { this.remoteCertificateThumbprint = remoteCertificateThumbprint; }
   public DiskSettings[] getDisk() { return disk; }
   public void setDisk(DiskSettings[] disk) { this.disk = disk; }

   public static class DiskSettings {
      public int key;
      public String diskReplicationId;

      public DiskSettings() {
      }

      public DiskSettings(int key, String diskReplicationId) {
         this.key = key;
         this.diskReplicationId = diskReplicationId;
      }

      public int getKey() { return key; }
      public String getDiskReplicationId() { return diskReplicationId; }
   }
}
