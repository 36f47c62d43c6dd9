/*
 * Builds the text of logged operations.
 */
package kd.bos.log.service;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;

public class LogSaveService {

    /**
     * With a resource project and id, the description's text in the request's language, its %s
     * placeholders filled from opDescArgs (a JSON array); otherwise opDesc as it is.
     */
    public static String getOpDisplayDesc(Lang lang, String opDesc, String opDescProj, String opDescRes,
            String opDescArgs) {
        if (StringUtils.isBlank(opDescProj) || StringUtils.isBlank(opDescRes)) {
            return opDesc;
        }
        String text = ResManager.loadKDString(opDesc, opDescRes, opDescProj);
        if (StringUtils.isBlank(opDescArgs)) {
            return text;
        }
        return String.format(text, JSON.parseArray(opDescArgs).toArray());
    }
}
