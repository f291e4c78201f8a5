// Stand-in of the host platform: runs an operation on data entities.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceImpl {

    /** save writes, delete removes, enable/disable set "enable" and write; any other key succeeds and changes nothing. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            switch (operationKey) {
                case "save":
                    Store.save(obj);
                    break;
                case "delete":
                    Store.delete(obj.getDataEntityType().getName(), obj.getPkValue());
                    break;
                case "enable":
                case "disable":
                    obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                    Store.save(obj);
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
