// Stand-in for the cloud director API schema type EntityType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class EntityType {
   private String href;
   private String id;
   private String name;
   private String description;
   private List<LinkType> link;
   private TasksInProgressType tasks;
   public String getHref() { return href; }
   public void setHref(String v) { this.href = v; }
   public String getId() { return id; }
   public void setId(String v) { this.id = v; }
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
   public String getDescription() { return description; }
   public void setDescription(String v) { this.description = v; }
   public List<LinkType> getLink() { if (link == null) link = new ArrayList<>(); return link; }
   public TasksInProgressType getTasks() { return tasks; }
   public void setTasks(TasksInProgressType v) { this.tasks = v; }
}
