/*
 * Stores a log setting.
 */
package kd.bos.log.service;

import kd.bos.log.service.dto.LogSetting;

public interface LogSettingService {
    void updateLogSetting(LogSetting logSetting);
}
