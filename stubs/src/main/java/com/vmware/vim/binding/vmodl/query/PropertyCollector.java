// Stand-in for the virtualization manager's managed object vmodl.query.PropertyCollector (answered by the in-memory inventory).
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

public interface PropertyCollector extends ManagedObject {
   ObjectContent[] retrieveContents(FilterSpec[] specSet);

   RetrieveResult retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options);

   RetrieveResult continueRetrievePropertiesEx(String token);

   class FilterSpec {
      public PropertySpec[] propSet;
      public ObjectSpec[] objectSet;
      public Boolean reportMissingObjectsInResults;

      public FilterSpec() {
      }

      public FilterSpec(PropertySpec[] propSet, ObjectSpec[] objectSet, Boolean reportMissingObjectsInResults) {
         this.propSet = propSet;
         this.objectSet = objectSet;
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }

      public PropertySpec[] getPropSet() { return propSet; }
      public void setPropSet(PropertySpec[] propSet) { this.propSet = propSet; }
      public ObjectSpec[] getObjectSet() { return objectSet; }
      public void setObjectSet(ObjectSpec[] objectSet) { this.objectSet = objectSet; }
      public Boolean getReportMissingObjectsInResults() { return reportMissingObjectsInResults; }
      public void setReportMissingObjectsInResults(Boolean report) { this.reportMissingObjectsInResults = report; }
   }

   class PropertySpec {
      public TypeName type;
      public Boolean all;
      public String[] pathSet;

      public PropertySpec() {
      }

      public PropertySpec(TypeName type, Boolean all, String[] pathSet) {
         this.type = type;
         this.all = all;
         this.pathSet = pathSet;
      }

      public TypeName getType() { return type; }
      public void setType(TypeName type) { this.type = type; }
      public Boolean getAll() { return all; }
      public void setAll(Boolean all) { this.all = all; }
      public String[] getPathSet() { return pathSet; }
      public void setPathSet(String[] pathSet) { this.pathSet = pathSet; }
   }

   class ObjectSpec {
      public ManagedObjectReference obj;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public ObjectSpec() {
      }

      public ObjectSpec(ManagedObjectReference obj, Boolean skip, SelectionSpec[] selectSet) {
         this.obj = obj;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
      public Boolean getSkip() { return skip; }
      public void setSkip(Boolean skip) { this.skip = skip; }
      public SelectionSpec[] getSelectSet() { return selectSet; }
      public void setSelectSet(SelectionSpec[] selectSet) { this.selectSet = selectSet; }
   }

   class SelectionSpec {
      public String name;

      public SelectionSpec() {
      }

      public SelectionSpec(String name) {
         this.name = name;
      }

      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
   }

   class TraversalSpec extends SelectionSpec {
      public TypeName type;
      public String path;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public TraversalSpec() {
      }

      public TraversalSpec(String name, TypeName type, String path, Boolean skip, SelectionSpec[] selectSet) {
         super(name);
         this.type = type;
         this.path = path;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public TypeName getType() { return type; }
      public void setType(TypeName type) { this.type = type; }
      public String getPath() { return path; }
      public void setPath(String path) { this.path = path; }
      public Boolean getSkip() { return skip; }
      public void setSkip(Boolean skip) { this.skip = skip; }
      public SelectionSpec[] getSelectSet() { return selectSet; }
      public void setSelectSet(SelectionSpec[] selectSet) { this.selectSet = selectSet; }
   }

   /**
    * Unlike the vSphere API's ObjectContent, this one has no missingSet, so it cannot report
    * properties that could not be read for an object.
    */
   class ObjectContent {
      public ManagedObjectReference obj;
      public DynamicProperty[] propSet;

      public ObjectContent() {
      }

      public ObjectContent(ManagedObjectReference obj, DynamicProperty[] propSet) {
         this.obj = obj;
         this.propSet = propSet;
      }

      public ManagedObjectReference getObj() { return obj; }
      public DynamicProperty[] getPropSet() { return propSet; }
   }

   class RetrieveOptions {
      public Integer maxObjects;

      public Integer getMaxObjects() { return maxObjects; }
      public void setMaxObjects(Integer maxObjects) { this.maxObjects = maxObjects; }
   }

   class RetrieveResult {
      public String token;
      public ObjectContent[] objects;

      public String getToken() { return token; }
      public ObjectContent[] getObjects() { return objects; }
   }
}
