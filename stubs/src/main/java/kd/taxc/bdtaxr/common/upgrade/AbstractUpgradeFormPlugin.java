// Stand-in for the sibling tax module's upgrade-service base kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin.
package kd.taxc.bdtaxr.common.upgrade;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {

    protected AbstractUpgradeFormPlugin() {
    }

    /** The service whose before/after hooks run the upgrade. */
    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();
}
