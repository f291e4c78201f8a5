// Stand-in of the host platform: the workflow task center's page of a task.
package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.stub.Store;

public class WorkflowTCDataPluginUtil {
    /** Shows the task's approval page when the task (or its history) is stored; false when it is not. */
    public static Boolean showMCenterTaskAndProcessPage(long taskId, IFormView view, Object parameter, String type) {
        if (Store.find("wf_task", taskId) == null && Store.find("wf_hitaskinst", taskId) == null) {
            return false;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_approvalpage");
        p.setCustomParam("taskId", taskId);
        p.setCustomParam("type", type);
        view.showForm(p);
        return true;
    }
}
