/*
 * Holds the shared URL path strings for the backup endpoints and two Jackson type tokens for
 * reading their JSON replies.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;

public class BackupConst {


    public static final String BACKUPS                              = "/backups";
    /**
     * The {backupId} segment is a path template placeholder that a caller fills in with a backup's
     * id.
     */
    public static final String BACKUPS_ITEM                         = "/backups/{backupId}";
    public static final String BACKUPS_COOKIE                       = "/backups/cookie";
    public static final String BACKUPS_COOKIE_BACKUP_ITEM           = "/backups/cookie/{backupId}";
    public static final String SCHEDULED_BACKUP                     = "/backups/scheduled/{backupId}";
    public static final String BACKUPS_SCHEDULE                     = "/backups/schedule";
    public static final String BACKUPS_SCHEDULE_TEST                = "/backups/schedule/test";
    public static final String BACKUPS_UPLOAD                       = "/backups/upload";
    public static final String BACKUPS_RESTORE                      = "/backups/restore";

    /**
     * The empty anonymous subclass keeps the full generic type at runtime, so Jackson can bind an
     * ApiTask whose payload is a BackupInfo rather than an untyped map.
     */
    public static final TypeReference<ApiTask<BackupInfo>> TASK_OF_BACKUP   = new TypeReference<ApiTask<BackupInfo>>() {};
    public static final TypeReference<List<BackupInfo>> LIST_OF_BACKUP      = new TypeReference<List<BackupInfo>>() {};
}
