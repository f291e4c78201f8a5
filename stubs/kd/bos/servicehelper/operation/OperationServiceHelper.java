// Stand-in of the host platform: runs an operation on stored entities by pk.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operationKey,
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity)), option);
    }
}
