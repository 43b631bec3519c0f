/*
 * Reads task state, progress, error and result through the server's property collector and turns
 * each returned object into a TaskInfo. The base refresher calls getFilterSpec with a batch of
 * task references and toEntityInfos with the retrieve result. These delegate to
 * getVcTaskFilterSpec and to toTaskInfos, which calls toTaskInfo once per returned object. The
 * same path constants both build the request and match property names in the reply.
 */
package com.vmware.h4.replicator.monitoring.vc.task;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Refresh task status using property collector.
 */
public class VimPCTaskRefresher 
        extends VimPCEntityRefresher<TaskInfo>
        implements TaskRefresher
{
    private static final String TASK_STATE_PROPERTY_NAME = "info.state";
    private static final String TASK_ERROR_PROPERTY_NAME = "info.error";
    private static final String TASK_PROGRESS_PROPERTY_NAME = "info.progress";
    private static final String TASK_RESULT_PROPERTY_NAME = "info.result";
    
    /**
     * Paths requested for every task; each must match a branch in toTaskInfo, or its value is
     * fetched and then ignored.
     */
    private static final String[] TASK_PROPERTIES = {
        TASK_STATE_PROPERTY_NAME,
        TASK_PROGRESS_PROPERTY_NAME,
        TASK_ERROR_PROPERTY_NAME,
        TASK_RESULT_PROPERTY_NAME};
    
    public VimPCTaskRefresher(int maxEntitiesPerCall)
    {
        super(maxEntitiesPerCall);
    }
    
    /**
     * Builds one ObjectSpec per reference, with skip false and no selection specs, so the
     * collector reads each listed task itself and follows no links to other objects. An empty list
     * returns null rather than a spec with no objects.
     */
    protected PropertyCollector.FilterSpec getVcTaskFilterSpec(List< ManagedObjectReference> taskRefs)
    {
        PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();

        List<PropertyCollector.ObjectSpec> objSpecList = new ArrayList<>();
        
        taskRefs.forEach(taskRef ->
        {
            PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(taskRef, false,
                new PropertyCollector.SelectionSpec[] {});
            objSpecList.add(objSpec);
        });
        if (objSpecList.isEmpty())
        {
            return null;
        }
        spec.setObjectSet(objSpecList.toArray(new PropertyCollector.ObjectSpec[0]));

        PropertyCollector.PropertySpec propSet = new PropertyCollector.PropertySpec();
        // Restricts the requested paths to objects of the Task type.
        propSet.setType(pcUtil.getTypeName(Task.class));
        propSet.setPathSet(TASK_PROPERTIES);
        spec.setPropSet(new PropertyCollector.PropertySpec[]
        { propSet });
        return spec;
    }
    
    /**
     * Produces one TaskInfo per returned object, in the order of rr.objects.
     */
    protected List<TaskInfo> toTaskInfos(
        VlsiSettings conSettings, 
        PropertyCollector.RetrieveResult rr)
    {
        List<TaskInfo> taskInfos = new ArrayList<>(rr.objects.length);
        
        for (PropertyCollector.ObjectContent oc : rr.objects)
        {
            taskInfos.add(toTaskInfo(conSettings, oc));
        }
        return taskInfos;
    }
    
    protected TaskInfo toTaskInfo(
        VlsiSettings conSettings,
        PropertyCollector.ObjectContent oc)
    {
        // A path missing from the reply leaves its field null, so a TaskInfo can carry a null
        // state or null progress.
        com.vmware.vim.binding.vim.TaskInfo.State taskState = null;
        Integer taskProgress = null;
        Exception error = null;
        Object result = null;
        
        for (DynamicProperty prop : oc.getPropSet())
        {
            if (prop.getName().equals(TASK_STATE_PROPERTY_NAME))
            {
                // The state is parsed from the string form of the returned value, so "success"
                // becomes State.success; a string with no matching constant makes valueOf throw
                // IllegalArgumentException.
                taskState = com.vmware.vim.binding.vim.TaskInfo.State.valueOf(prop.getVal().toString());
            }
            else if (prop.getName().equals(TASK_PROGRESS_PROPERTY_NAME))
            {
                taskProgress = (Integer) prop.getVal();
            }
            else if (prop.getName().equals(TASK_ERROR_PROPERTY_NAME))
            {
                error = (Exception) prop.getVal();
            }
            else if (prop.getName().equals(TASK_RESULT_PROPERTY_NAME))
            {
                result = prop.getVal();
            }
        }
        
        return new TaskInfo(
            new EntityInfo.EntityKey(conSettings, oc.getObj()), 
            taskState, 
            taskProgress, 
            result, 
            error);
    }
    
    @Override
    protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs)
    {
        return getVcTaskFilterSpec(refs);
    }
    
    @Override
    protected List<TaskInfo> toEntityInfos(
        VlsiSettings conSettings, 
        PropertyCollector.RetrieveResult rr)
    {
        return toTaskInfos(conSettings, rr);
    }
}
