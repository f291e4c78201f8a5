/*
 * Drives the edit form of one schema result file. After the record loads, it embeds a filtered
 * list of item result files in the "itemlist" container and keeps that list's page id in the page
 * cache, so that a later "refresh" can reach the embedded list and refresh it too. It also fills
 * the display-only worknodename field from the workflow task or the SSC task. Toolbar items open
 * the attachment preprocessing record or a modal dialog with rejection details. Clicks on billno
 * and on the schema field's detail view are passed to ApprovalHelper.
 */
package kd.data.idi.formplugin.resultandlog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIPermissionHelper;

public class IDISchemaResultFileEdit extends AbstractBillPlugIn {

    /**
     * Toolbar item keys handled in itemClick; the third constant is the page-cache key under which
     * the embedded list's page id is stored.
     */
    private static final String ITEM_ATTACHMENTPRE = "attachmentpre";
    private static final String ITEM_SHOW_DETAIL = "showdetail";
    private final static String PAGECACHE_LISTID = "listPageId";


    @Override
    public void registerListener(EventObject e) {
        TextEdit textEdit = this.getControl("billno");
        // Makes the bill number clickable; its clicks arrive in click() below.
        textEdit.addClickListener(this);
        BasedataEdit basedataEdit = this.getControl("schema");
        // Cancels the standard detail view of the schema base data and opens
        // ApprovalHelper.showSchemaCore for the selected primary key instead.
        basedataEdit.addBeforeF7ViewDetailListener(event -> {
            event.setCancel(true);
            ApprovalHelper.showSchemaCore(event.getPkId(), this.getView());
        });

        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterLoadData(EventObject e) {
        Long id = (Long)this.getModel().getValue("id");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("idi_itemresultfile");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("itemlist");
        listShowParameter.setFormId("bos_list");
        listShowParameter.setShowTitle(false);
        // The page id is read from the parameter before showForm. It is cached so that
        // afterDoOperation can look up this embedded list later.
        String pageId = listShowParameter.getPageId();
        this.getPageCache().put(PAGECACHE_LISTID,pageId);

        // Limits the embedded list to item rows whose schemaresultfileid equals this record's id.
        listShowParameter.getListFilterParameter().setFilter(new QFilter("schemaresultfileid","=",id));


        this.getView().showForm(listShowParameter);

        List<Long> workflowTaskIds;
        Map<Long, String> taskMap;
        Long worktaskid = (Long)this.getModel().getValue("workflowtaskid");

        // Only a positive workflow task id triggers a lookup. The returned map is keyed by task
        // id, so the node name for that single id is written to worknodename.
        if(worktaskid > 0L){
            workflowTaskIds = new ArrayList<>(2);
            workflowTaskIds.add(worktaskid);
            taskMap = ApprovalHelper.queryWorkTask(workflowTaskIds);
            this.getModel().setValue("worknodename",taskMap.get(worktaskid));
        }

        Long ssctaskid = (Long) this.getModel().getValue("ssctaskid");

        // This runs after the workflow branch, so when an SSC task exists its localized
        // shared-approval label replaces any workflow node name.
        if(ssctaskid > 0L){
            this.getModel().setValue("worknodename",ResManager.loadKDString("共享审批","IDISchemaResultFileList_0","data-idi-formplugin"));
        }

        // The setValue calls above mark the model as changed. Resetting the flag keeps these
        // display-only values from counting as unsaved edits.
        this.getModel().setDataChanged(false);


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperateKey().equals("refresh")){
            // The page id is empty if afterLoadData has not stored it, and the view is null if the
            // embedded list no longer exists; in either case only this form refreshes.
            String listPageId = this.getPageCache().get(PAGECACHE_LISTID);
            if(StringUtils.isNotEmpty(listPageId)){
                ListView subList = ((ListView) this.getView().getView(listPageId));
                if(subList != null){
                    subList.invokeOperation("refresh");
                    // Sends the list's refresh to the client through this form's view.
                    this.getView().sendFormAction(subList);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(ITEM_ATTACHMENTPRE.equals(itemKey)){
            showAttachmentPre();
        }
        else if(ITEM_SHOW_DETAIL.equals(itemKey)){
            showCheckNoPassDetail();
        }
    }

    /**
     * 查看审批驳回原因
     */
    private void showCheckNoPassDetail(){
        Long workflowTaskId = (Long)this.getModel().getValue("workflowtaskid");
        Long sscTaskId = (Long)this.getModel().getValue("ssctaskid");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("idi_checknopass_detail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The workflow task takes precedence over the SSC task. Example: workflowtaskid 0 and
        // ssctaskid 5 give nodeType "SSCApprove" and taskId "5". If neither is nonzero, the dialog
        // opens with neither parameter set.
        if(workflowTaskId != null && workflowTaskId != 0L) {
            formShowParameter.setCustomParam("nodeType", "IDIAutoSmartApprove");
            formShowParameter.setCustomParam("taskId", String.valueOf(workflowTaskId));
        }
        else if(sscTaskId != null && sscTaskId != 0L){
            formShowParameter.setCustomParam("nodeType", "SSCApprove");
            formShowParameter.setCustomParam("taskId", String.valueOf(sscTaskId));
        }
        this.getView().showForm(formShowParameter);
    }

    private void showAttachmentPre(){
        // Checks query permission on the preprocessing entity before querying it; without
        // permission it shows an error and stops.
        if(!IDIPermissionHelper.hasQueryPermission("fgptas_modal_pre_new")){
            this.getView().showErrorNotification(ResManager.loadKDString("无“多模态预处理结果（新）”的“查询”权限，请联系管理员。","IDISchemaResultFileList_1","data-idi-formplugin"));
            return;
        }
        Long billId = (Long)this.getModel().getValue("billid");
        String billNo = (String)this.getModel().getValue("billno");
        String billType = (String)this.getModel().getValue("billtype_id");
        // The preprocessing record must match on all three values: bill id, bill number, and
        // entityobject equal to this record's billtype_id. Only its id is selected.
        DynamicObject preObj = QueryServiceHelper.queryOne("fgptas_modal_pre_new","id",
                new QFilter[]{
                        new QFilter("billid","=",billId),
                        new QFilter("billno","=",billNo),
                        new QFilter("entityobject","=",billType)
                });

        if(preObj != null){
            Object id = preObj.get("id");
            BillShowParameter bsp = new BillShowParameter();
            // Opens the matching record read-only in a new main tab.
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
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only the billno control registered a click listener, but the key is still checked before
        // opening the approval view for this record's id.
        if("billno".equals(key)){
            Long id = (Long)this.getModel().getValue("id");
            ApprovalHelper.showApproval(null,id,this.getView());
        }
    }
}
