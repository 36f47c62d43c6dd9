/*
 * Stores the archive setting of the database log (status, days, archive table) in
 * t_log_archivesetting, replacing the earlier one.
 */
package kd.bos.log.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.log.service.dto.LogSetting;

public class ArchiveLogSettingService implements LogSettingService {

    @Override
    public void updateLogSetting(LogSetting logSetting) {
        DB.execute(DBRoute.log, "delete from t_log_archivesetting");
        DB.execute(DBRoute.log, "insert into t_log_archivesetting (fid,fstatus,fday,ftablename) values (?,?,?,?)",
                ID.genLongId(), logSetting.getStatus(), logSetting.getDay(), logSetting.getTableName());
    }
}
