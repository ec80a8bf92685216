// Stand-in for the platform (kd.bos): an operation of a save type (save, save-and-new).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
