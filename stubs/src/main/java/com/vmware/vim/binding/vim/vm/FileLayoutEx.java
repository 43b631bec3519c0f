// Stand-in for the virtualization manager's binding type vim.vm.FileLayoutEx.
package com.vmware.vim.binding.vim.vm;

public class FileLayoutEx {
   /**
    * Only files; the API's disk and snapshot layouts are absent.
    */
   public FileInfo[] file;

   public FileInfo[] getFile() { return file; }

   public static class FileInfo {
      public int key;
      public String name;
      public String type;
      public long size;

      public int getKey() { return key; }
      public String getName() { return name; }
      public String getType() { return type; }
      public long getSize() { return size; }
   }
}
