/*
 * Opens approval, workflow and schema pages from a schema execution result file record.
 * showApproval loads the result file and chooses a target: a positive ssctaskid opens the task
 * approval tab, otherwise a positive workflowtaskid opens the task center page, otherwise a tip is
 * shown. The approval path loads the task from the current or history table, validates it, and
 * fills a FormShowParameter through setCommonParams before opening it in a new main tab.
 * queryWorkTask maps workflow task ids to names, and showSchema opens the schema configuration
 * read-only; all members are static and share no mutable state.
 */
package kd.data.idi.formplugin.resultandlog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;
import kd.data.idi.util.SchemaExeResultHelper;

public class ApprovalHelper {

    /**
     * Custom parameter keys read by the idi_schema_config form that showSchemaCore opens.
     */
    private static final String PARAM_BillId = "billId";
    private static final String PARAM_ONLYVIEW = "onlyview";
    private static final String PARAM_SHOWVERSION = "showVersion";

    /**
     * pk is the result file id and is cast to Long, so any other boxed type fails the cast.
     * ssctaskid is checked before workflowtaskid, so a file carrying both opens the task approval
     * page. A missing result file does nothing.
     */
    public static void showApproval(HyperLinkClickArgs args, Object pk, IFormView view) {
        if(pk == null) {
            return;
        }

        DynamicObject schemaResultFile = SchemaExeResultHelper.querySchemaResultFileById((Long) pk);
        if(schemaResultFile != null) {
            long sscTaskId = schemaResultFile.getLong("ssctaskid");
            long workflowTaskId = schemaResultFile.getLong("workflowtaskid");
            if(sscTaskId > 0) {
                showFormToApprove(sscTaskId, view);
            } else if(workflowTaskId > 0) {
                // A false result means the task page could not be found; the tip then stays up for
                // 3000 ms.
                Boolean isTaskExist = WorkflowTCDataPluginUtil.showMCenterTaskAndProcessPage(workflowTaskId, view, null, "handled");
                if (!isTaskExist) {
                    view.showTipNotification(
                            ResManager.loadKDString("当前这条数据可能已经变更，请刷新后再查看。", "WorkflowTCDataPlugin_19",
                                    "bos-wf-formplugin", new Object[0]), 3000);
                }
                // Only the workflow branch cancels the click event, and only when args was
                // supplied, since showSchema-style callers can pass null.
                if(args != null) {
                    args.setCancel(true);
                }
            }  else {
                view.showTipNotification(ResManager.loadKDString("不支持查看异构系统单据","ApprovalHelper_0", "data-idi-formplugin", new Object[0]));
            }
        }

    }


    /**
     * 在主页新页签中打开工单审批界面
     * @param taskId
     * @param view
     */
    public static void showFormToApprove(Long taskId, IFormView view) {
        // Null here means neither the current nor the history task table had a match;
        // validateTaskData reports that case.
        DynamicObject task = getTaskDynObj(taskId);
        if (!validateTaskData(view, task)) {
            return;
        }
        // 显示工单审批页面
        String formId = "task_approve";
        String poolType = task.getString("pooltype");


        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(formId);
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.getOpenStyle().setTargetKey("_submaintab_");

        // 工单原子信息写入参数
        setCommonParams(showParam, task);
        showParam.setCustomParam("pooltype-mytask", poolType);
        showParam.setCustomParam("sourcePageId", view.getPageId());

        // The page id joins the caller page, form id and task id, e.g. "p1_task_approve_42", so
        // each task opened from a given page gets its own id.
        showParam.setPageId(view.getPageId() + "_" + formId+ "_" + taskId);

        view.showForm(showParam);

    }


    /**
     * 单据打开单据的时候设置所需的页面展示参数
     * @param showParam
     * @param task
     */
    private static void setCommonParams(FormShowParameter showParam, DynamicObject task) {
        String bizdata_tag = task.getString("bizdata_tag");
        // An empty bizdata_tag is passed on as null rather than as an empty string.
        String bizdata = StringUtils.isEmpty(bizdata_tag) ? null : bizdata_tag;

        showParam.setCustomParam("taskid", task.getLong("id"));
        showParam.setCustomParam("tasktypeid", task.getLong("tasktypeid.id"));
        showParam.setCustomParam("billtypeid", task.getLong("billtype.id"));
        showParam.setCustomParam("billtype", task.getString("billtype.bindbill.number"));
        showParam.setCustomParam("billid", task.getString("billid"));
        showParam.setCustomParam("billno", task.getString("billnumber"));
        showParam.setCustomParam("personid", task.getString("personid.id"));
        showParam.setCustomParam("bizdata", bizdata);
        showParam.setCustomParam("apprevalmessage", task.getString("apprevalmessage"));
        showParam.setCustomParam("innermsg", task.getString("innermsg"));
        showParam.setCustomParam("state", task.getString("state"));
        showParam.setCustomParam("pooltype", task.getString("pooltype"));
        showParam.setCustomParam("billnumber", task.getString("billtype.bindbill.number"));

        //增加参数bindform;
        DynamicObject typeTask = null;
        DynamicObject bindForm = null;
        // A task counts as a quality task only when it has the qualitysamplelibrary property and
        // that reference is non-zero. For such a task the bill type and task type come from the
        // task_taskhistory row whose id equals sourcetaskid; otherwise the task itself supplies
        // them.
        boolean isQuality = (task.containsProperty("qualitysamplelibrary")) &&
                task.getLong("qualitysamplelibrary.id") != 0;
        long sourceTaskId = task.getLong("sourcetaskid");
        QFilter[] filterTB = new QFilter("id", QCP.equals, sourceTaskId).toArray();
        typeTask = isQuality ? QueryServiceHelper.queryOne("task_taskhistory",
                "billtype.id, tasktypeid.id", filterTB) :  task;

        // typeTask is null when a quality task has no history row. In that case bindform is passed as
        // null.
        if (typeTask != null) {
            long taskTypeId = typeTask.getLong("tasktypeid.id");
            long billTypeId = typeTask.getLong("billtype.id");
            QFilter[] filterTB2 = new QFilter("id", QCP.equals, billTypeId).toArray();
            // Collects the child ids listed on the bill type's entry rows, then picks the first
            // task_taskbill_child among them whose tasktype matches. When nothing matches,
            // bindForm stays null.
            DynamicObjectCollection childPKCol = QueryServiceHelper.query("task_taskbill", "entryentity.childpkid childpkid", filterTB2);
            List<Long> childPKs = childPKCol.stream().map(c -> c.getLong("childpkid")).collect(Collectors.toList());
            QFilter[] filterTT = {
                    new QFilter("id", QCP.in, childPKs),
                    new QFilter("tasktype", QCP.equals, taskTypeId)
            };
            bindForm = QueryServiceHelper.queryOne("task_taskbill_child", "bindform.number", filterTT);
        }
        String bindFormNumber = bindForm == null ? null : bindForm.getString("bindform.number");
        showParam.setCustomParam("bindform", bindFormNumber);

        // sourcetaskid is sent again here even though it was already read above for the history
        // lookup.
        showParam.setCustomParam("sourcetaskid", task.getLong("sourcetaskid"));
        showParam.setCustomParam("isembed", task.getBoolean("billtype.isembed"));

        showParam.setCustomParam("imageNumber", task.getString("imagenumber"));
        showParam.setCustomParam("decisionitem", task.getString("decisionitem"));
        showParam.setCustomParam("unpassreasondesc", task.getString("unpassreasondesc"));
        // sscid is sent as text, so an unset reference becomes "0".
        showParam.setCustomParam("sscid", String.valueOf(task.getLong("sscid.id")));
    }



    /**
     * 如果参数校验不通过，返回false，下一步不做处理；true则通过
     * @param task  核心参数
     * @return
     */
    private static boolean validateTaskData(IFormView view, DynamicObject task) {
        // Checks run in order and stop at the first failure, which shows its own notification and
        // returns false so showFormToApprove opens nothing.
        if (task == null) {
            view.showTipNotification(
                    ResManager.loadKDString("任务数据不存在，可能已被删除。", "TaskApprevalHelper_0",
                            "ssc-task-formplugin", new Object[0]));
            return false;
        }

        // A zero id means the bill type or task type reference is unset on the task.
        if (task.getLong("billtype.id") == 0L || task.getLong("tasktypeid.id") == 0L) {
            view.showErrorNotification(
                    ResManager.loadKDString("任务类型或业务单据不存在。", "TaskApprevalHelper_1",
                            "ssc-task-formplugin", new Object[0]));
            return false;
        }

        //增加错误校验，原子信息单据类型的的来源单据为空的情况
        String bindBillNumber = task.getString("billtype.bindbill.number");
        // The bound bill number is also passed on as the billtype and billnumber parameters, so it
        // must not be empty.
        if (StringUtils.isEmpty(bindBillNumber)) {
            view.showErrorNotification(ResManager.loadKDString("获取业务单据属性：“来源单据”异常。", "TaskApprevalHelper_2",
                    "ssc-task-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 先按任务id查询当前任务，不存在时按来源任务id查询历史任务
     * @param taskId
     * @return
     */
    private static DynamicObject getTaskDynObj(Long taskId) {
        // One field list serves both tables; the current-task query appends two extra fields.
        String selectFields = "id, sscid, sourcetaskid, billid, billnumber, pooltype, state,"
                + " tasktypeid.id, personid.id, "
                + "imagenumber,"
                + "billtype.id, billtype.isembed, billtype.bindbill.number, billtype.bindform.number, billtype.isstoredindb,"
                + "bizdata_tag, innermsg, apprevalmessage, decisionitem, qualitysamplelibrary.id,"
                + " reformperson.id,"
                + "unpassreasondesc, "
                + "pendingopinion,"
                + "pendingopinions.fbasedataid as pendingopinions, "
                + "rescanopinion";

        // taskId is first treated as a current task primary key. If no such row exists, the
        // history table is searched by sourcetaskid instead, so the same id matches the archived
        // copy of that task.
        if (QueryServiceHelper.exists("task_task", taskId)) {
            // 当前任务额外查询 approveop 和 unpassreasondata
            selectFields = selectFields + ", approveop, unpassreasondata";
            QFilter idFilter = new QFilter("id", QCP.equals, taskId);
            return BusinessDataServiceHelper.loadSingleFromCache("task_task", selectFields,
                    new QFilter[] {idFilter});
        }
        return BusinessDataServiceHelper.loadSingleFromCache("task_taskhistory", selectFields,
                new QFilter[]{new QFilter("sourcetaskid", QCP.equals, taskId)});
    }


    /**
     * 查询流程任务名称，当前任务中查不到的再从历史任务中查询
     * @param taskIds
     * @return
     */
    public static Map<Long, String> queryWorkTask(List<Long> taskIds){
        // Names are looked up in the current task table first. Each id found is removed from
        // taskIds, which changes the caller's list in place, so the list must be mutable.
        DynamicObjectCollection taskCols = QueryServiceHelper.query("wf_task",
                "id,name",new QFilter[] { new QFilter("id", QCP.in, taskIds) });
        // 流程任务id和实例名称
        Map<Long, String> map = new HashMap<>();
        for(DynamicObject task : taskCols){
            map.put(task.getLong("id"), task.getString("name"));
            // getLong returns a primitive that is boxed, so this removes by value, not by index.
            taskIds.remove(task.getLong("id"));
        }
        // 把剩下的收集到hi 里面去查
        if(CollectionUtils.isNotEmpty(taskIds)){
            DynamicObjectCollection hitaskCols = QueryServiceHelper.query("wf_hitaskinst",
                    "id,name",new QFilter[] { new QFilter("id", QCP.in, taskIds) });
            for(DynamicObject hitask : hitaskCols){
                map.put(hitask.getLong("id"), hitask.getString("name"));
            }
        }
        return map;
    }

    public static void showSchema(Object filePk, IFormView view) {
        if(filePk == null) {
            return;
        }
        // The result file's schema field is passed on unchanged; a missing file or an empty schema
        // opens nothing.
        DynamicObject schemaResultFile = SchemaExeResultHelper.querySchemaResultFileById((Long) filePk);
        if(schemaResultFile != null) {
            showSchemaCore(schemaResultFile.get("schema"), view);
        }
    }


    /**
     * Opens the schema configuration in view status with the onlyview and showVersion flags set,
     * as a new main tab aimed at the tabap target.
     */
    public static void showSchemaCore(Object pk, IFormView view){
        if(pk == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam(PARAM_BillId, pk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam(PARAM_ONLYVIEW, true);
        showParameter.setCustomParam(PARAM_SHOWVERSION, true);
        showParameter.setFormId("idi_schema_config");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabap");
        view.showForm(showParameter);
    }
}
