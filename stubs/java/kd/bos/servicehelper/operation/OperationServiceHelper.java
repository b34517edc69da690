// Stand-in for the platform's operation service: runs an operation on records without a page.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Platform;

public class OperationServiceHelper {
    /**
     * The option is ignored in this stub, unlike the platform, which applies it to the operation.
     */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] records, OperateOption option) {
        return Platform.get().operation(entity, operateKey, records);
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        return Platform.get().operation(entity, operateKey, Platform.get().store().load(entity, ids));
    }
}
