/*
 * Gives upgrade form plug-ins one logging path. addLog sends each message to the subclass's logger
 * at error or info level and also appends it to a buffer that the subclass can report as its
 * result. Subclasses supply getLogger and can pair currentData with getStackTraceMessage when a
 * failure occurs.
 */
package kd.taxc.common.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.util.ExceptionUtils;

/**
 * 升级服务基类：记录日志到 logs，由子类写结果
 */
public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {
    protected static final String SUCCESS_INFO = ResManager.loadKDString("升级成功", "AbstractUpgradeFormPlugin_0", "taxc-tctb-business", new Object[0]);
    protected static final String ERROR_INFO = ResManager.loadKDString("升级失败", "AbstractUpgradeFormPlugin_1", "taxc-tctb-business", new Object[0]);
    protected static final String INFO = "INFO";
    protected static final String ERROR = "ERROR";

    /** The data being upgraded, reported with a failure. */
    protected String currentData = "";
    /**
     * Grows for the life of the plug-in instance; each addLog call appends one "LEVEL: message"
     * line.
     */
    protected final StringBuilder logs = new StringBuilder();

    protected IUpgradeService getService() {
        return this;
    }

    protected abstract Log getLogger();

    protected void addLog(String level, String msg) {
        // Any level other than ERROR, including INFO or null, is logged at info.
        if (ERROR.equals(level)) {
            getLogger().error(msg);
        } else {
            getLogger().info(msg);
        }
        logs.append(level).append(": ").append(msg).append('\n');
    }

    protected String getStackTraceMessage(Throwable t) {
        return ExceptionUtils.getExceptionStackTraceMessage(t);
    }
}
