/*
 * Guards the list export operation: before it runs, an empty selection or one of more than 100000
 * rows shows a tip and cancels the operation. Other sources and operation keys pass through
 * untouched.
 */
package kd.bos.log.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 导出日志
 */
public class ExportLogUtils {

    private static Log logger = LogFactory.getLog(ExportLogUtils.class);

    /**
     * 检查数据 判2种情况
     * 1、用户选择为空 2、导出的数量超过限制
     *
     * @param args
     * @param view
     * @param selectedRows
     * @return
     */
    public static boolean checkData(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows) {
        // Stays true unless a check cancels the operation; an exception is only logged, and the
        // value reached so far is returned.
        boolean checkResult = true;
        try {
            if (!(args.getSource() instanceof FormOperate)) {
                // Events whose source is not a FormOperate, and operations other than
                // "exportlist", are always allowed.
                return true;
            }
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateKey = formOperate.getOperateKey();
            if (!"exportlist".equals(operateKey)) {
                return true;
            }
            if (CollectionUtils.isEmpty(selectedRows)) {
                // 请选择要导出的数据。
                view.showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExportLogUtils_1", "bos-log-formplugin", new Object[0]));
                args.setCancel(true);
                checkResult = false;
            }else if (selectedRows.size() > 100000) {
                //单次最多支持导出10万条日志，请合理设置过滤条件后再操作。
                view.showTipNotification(ResManager.loadKDString("单次最多支持导出10万条日志，请合理设置过滤条件后再操作。", "ExportLogUtils_2", "bos-log-formplugin", new Object[0]));
                args.setCancel(true);
                checkResult = false;
            }
        } catch (Exception e) {
            logger.error(e);

        }
        return checkResult;
    }
}
