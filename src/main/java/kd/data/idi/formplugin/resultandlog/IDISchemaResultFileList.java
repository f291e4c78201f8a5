/*
 * Plugs into the schema result file list. Before each page is packaged, beforePackageData collects
 * the workflow task ids of all rows on the page and resolves their node names in one batch into
 * taskMap; packageData then reads that map cell by cell, so it depends on the map having been
 * filled for the current page. packageData also puts the primary key into the pk column and blanks
 * negative execution versions. The attachmentpre toolbar item opens the preprocessing record of
 * the first selected row, and hyperlinks on billno and schema_name go to ApprovalHelper instead of
 * the default handling.
 */
package kd.data.idi.formplugin.resultandlog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.util.IDIPermissionHelper;
import kd.data.idi.util.SchemaExeResultHelper;

public class IDISchemaResultFileList extends AbstractListPlugin {

    private static final String ITEM_ATTACHMENTPRE = "attachmentpre";

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(ITEM_ATTACHMENTPRE.equals(itemKey)){
            showAttachmentPre();
        }
    }

    private void showAttachmentPre(){
        if(!IDIPermissionHelper.hasQueryPermission("fgptas_modal_pre_new")){
            this.getView().showErrorNotification(ResManager.loadKDString("无“多模态预处理结果（新）”的“查询”权限，请联系管理员。","IDISchemaResultFileList_1","data-idi-formplugin"));
            return;
        }
        // Checks permission first and then requires a selection; each failure shows a notification
        // and returns.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if(selectedRows == null || selectedRows.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据","",""));
            return;
        }
        // Only the first selected row is used, even when several are selected.
        ListSelectedRow selectedRow = selectedRows.get(0);
        Object fileId = selectedRow.getPrimaryKeyValue();
        // Reloads the file record by primary key to get billid, billno and billtype, which are
        // then matched against the preprocessing entity the same way as on the edit form.
        DynamicObject fileObject = SchemaExeResultHelper.querySchemaResultFileById((Long)fileId);
        Long billId = fileObject.getLong("billid");
        String billNo = fileObject.getString("billno");
        String billType = fileObject.getString("billtype");
        DynamicObject preObj = QueryServiceHelper.queryOne("fgptas_modal_pre_new","id",
                new QFilter[]{
                        new QFilter("billid","=",billId),
                        new QFilter("billno","=",billNo),
                        new QFilter("entityobject","=",billType)
                });

        if(preObj != null){
            Object id = preObj.get("id");
            BillShowParameter bsp = new BillShowParameter();
            bsp.setBillStatus(BillOperationStatus.VIEW);
            bsp.setFormId("fgptas_modal_pre_new");
            bsp.setPkId(id);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.getOpenStyle().setTargetKey("tabap");
            this.getView().showForm(bsp);
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("无相关附件预处理信息","",""));
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        Object pk = event.getCurrentRow().getPrimaryKeyValue();
        // For the two known fields, the helper opens its view and the event is cancelled so that
        // the default link action does not also run; other fields go to the superclass.
        switch (fieldName){
            case "billno":{
                ApprovalHelper.showApproval(args,pk,this.getView());
                args.setCancel(true);
                break;
            }
            case "schema_name":{
                ApprovalHelper.showSchema(pk,this.getView());
                args.setCancel(true);
                break;
            }
            default:{
                super.billListHyperLinkClick(args);
            }
        }
    }

    /**
     * Maps workflow task id to node name for the page currently being packaged; each
     * beforePackageData call replaces it.
     */
    private Map<Long, String> taskMap = null;

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        //所有的工作流任务Id
        List<Long> workflowTaskIds = pageData.stream()
                .map(row -> row.getLong("workflowtaskid")).collect(Collectors.toList());
        taskMap = ApprovalHelper.queryWorkTask(workflowTaskIds);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if(e.getSource() instanceof TextColumnDesc){
            TextColumnDesc textColumnDesc = (TextColumnDesc)e.getSource();
            if("worknodename".equals(textColumnDesc.getFieldKey())) {

                DynamicObject row = e.getRowData();
                Long workFlowTaskId = row.getLong("workflowtaskid");
                if(taskMap != null && taskMap.get(workFlowTaskId) != null) {
                    e.setFormatValue(taskMap.get(workFlowTaskId));
                }

                // Checked after the workflow name, so an SSC task wins. Example: a row with
                // workflowtaskid 10 that has a name in the map and ssctaskid 3 shows the
                // shared-approval label.
                Long sscTaskId = row.getLong("ssctaskid");
                if(sscTaskId > 0L){
                    e.setFormatValue(ResManager.loadKDString("共享审批","IDISchemaResultFileList_0","data-idi-formplugin"));
                }
            }

            // Shows the row's primary key as text in the pk column.
            if("pk".equals(textColumnDesc.getFieldKey())){
                DynamicObject row = e.getRowData();
                Object id = row.getPkValue();
                e.setFormatValue(String.valueOf(id));
            }

        }

        if(e.getSource() instanceof BaseDataColumnDesc){
            BaseDataColumnDesc versionColumnDesc = (BaseDataColumnDesc)e.getSource();
            if ("schema.executeversion".equals(versionColumnDesc.getFieldKey())){
                DynamicObject row = e.getRowData();
                int version = row.getInt("schema.executeversion");
                // A negative execution version shows as an empty cell; 0 or positive values such
                // as 2 keep the standard formatting.
                if (version < 0){
                    e.setFormatValue(null);
                }
            }
        }
    }
}
