package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminTaskRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdTaskMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VcdTaskProviderService implements VcdTaskMonitor.VcdTaskRefresher {
   /**
    * Number of entries for vCD query in a single page
    */
   @Value("${vcd.items.per.query:100}")
   protected int vcdItemsPerQuery;

   @Autowired
   protected VcloudConnector vcloudConnector;

   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;

   /**
    * Retrieves tasks from vCD.
    */
   public List<QueryResultAdminTaskRecordType> getTasks(Collection<String> taskIds) {

      List<QueryResultAdminTaskRecordType> result = new ArrayList<>();
      // Splits the ids so each query filter holds at most vcdItemsPerQuery terms. With the default
      // of 100, 250 ids make three queries of 100, 100 and 50.
      for (List<String> partitionedTasks : partition(taskIds, vcdItemsPerQuery)) {
         // Comma-joined terms match any of the listed ids.
         String filter = partitionedTasks.stream().map(id -> "id==" + id).collect(Collectors.joining(","));
         result.addAll(vcloudInventoryService.queryAdmin(QueryType.ADMIN_TASK, QueryFormat.IDRECORDS, filter));
      }
      return result;
   }

   /**
    * Retrieves the task status from vCD.
    */
   @Override
   public TaskType getTask(String taskId) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         return vcloud.getTask(taskId);
      }
   }

   /**
    * Splits collection in partitions, where partition size is provided as an argument.
    *
    * @param list
    *           Collection to be split
    * @param size
    *           Partition size
    * @return list of partitions where each partition is a list of items.
    */
   private static <T> Collection<List<T>> partition(Collection<T> list, int size) {
      // A one-element array lets the lambda increment the counter. On a sequential stream, item n
      // goes to group n / size. A size of 0 throws ArithmeticException for non-empty input, and
      // empty input gives no partitions.
      final int[] i = { 0 };

      // values() has no guaranteed order, which is harmless here because callers only concatenate
      // the partitions.
      return list.stream().collect(Collectors.groupingBy(it -> i[0]++ / size)).values();
   }

}
