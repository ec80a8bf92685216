// Stand-in for the platform (kd.bos): what an operation did: the ids it succeeded on, its error
// messages, and for an export the rows written.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private DynamicObject[] exportRows;

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getMessages() {
        return messages;
    }

    public DynamicObject[] getExportRows() {
        return exportRows;
    }

    public void setExportRows(DynamicObject[] exportRows) {
        this.exportRows = exportRows;
    }
}
