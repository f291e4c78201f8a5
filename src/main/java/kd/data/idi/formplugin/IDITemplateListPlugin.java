/*
 * Lets the user pick a template from a list opened from the idi_checkattachment form, and checks
 * the API signing settings before the pick is returned. Picking a row (OK button or hyperlink)
 * stores a "returnData" flag in the page cache, and beforeClosed reads that flag. If the enabled
 * idi_api_config record is missing any of four values, or a value has the wrong length, closing is
 * cancelled and a confirm box is shown. confirmCallBack then opens the configured market URL.
 * Separately, beforePackageData turns relative template picture paths into absolute URLs before
 * rows are sent to the client.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class IDITemplateListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    /**
     * Required length of the client id and of the project code.
     */
    private static final int clientIdLength = 29;

    /**
     * Required length of the client secret and of the file secret.
     */
    private static final int secretLength = 32;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BillList billList = this.getView().getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        // The flag is set only when at least one row is selected, so clicking OK with nothing
        // selected never triggers the configuration check on close.
        if ("btnok".equals(key)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows != null && !selectedRows.isEmpty()) {
                this.getPageCache().put("returnData", "1");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String returnData = getPageCache().get("returnData");

        IFormView parentView = this.getView().getParentView();
        // The check runs only for a pick (flag "1") made in a list whose parent is
        // idi_checkattachment. Closing from any other parent skips it.
        if ("1".equals(returnData)
                && parentView != null
                && parentView.getEntityId().equals("idi_checkattachment")) {
            // 清除缓存
            getPageCache().remove("returnData");
            QFilter lcFilter = new QFilter("number", "=", "lincai_sign").and("enable", "=", "1");
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("IDILcSecretVerifyPlugin.getApiConfig",
                    "idi_api_config",
                    "clientid,clientsecret,paramentryentity.paramname,paramentryentity.paramtype",
                    lcFilter.toArray(),
                    null)) {
                String clientId = null;
                String clientSecret = null;

                String projectCode = null;
                String fileSecret = null;
                if (dataSet != null) {
                    // The query returns one row per parameter entry, with the header fields
                    // repeated on each row. clientId and clientSecret therefore keep the last
                    // row's values, while projectCode and fileSecret come from the entry rows
                    // whose name matches.
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        clientId = row.getString("clientid");
                        clientSecret = row.getString("clientsecret");
                        if ("projectCode".equals(row.getString("paramentryentity.paramname"))) {
                            projectCode = row.getString("paramentryentity.paramtype");
                        }
                        if ("fileSecret".equals(row.getString("paramentryentity.paramname"))) {
                            fileSecret = row.getString("paramentryentity.paramtype");
                        }
                    }
                }
                // 如果项目ID和密钥没有配置,需要弹框提示
                if ((StringUtils.isEmpty(clientId) || clientId.length() != clientIdLength)
                        || (StringUtils.isEmpty(clientSecret) || clientSecret.length() != secretLength)
                        || (StringUtils.isEmpty(projectCode) || projectCode.length() != clientIdLength)
                        || (StringUtils.isEmpty(fileSecret) || fileSecret.length() != secretLength)) {
                    // 取消默认关闭弹窗动作
                    e.setCancel(true);
                    String message = ResManager.loadKDString("如需使用令才科技模板，请点“确定”进入应用市场订购", "IDILcSecretVerifyPlugin_0", "data-idi-formplugin")
                            + "\r\n"
                            + ResManager.loadKDString("如已订购，请至“配置-API参数”中配置签名信息", "IDILcSecretVerifyPlugin_1", "data-idi-formplugin");
                    // The callback id "visitAppMarket" is what confirmCallBack matches to decide
                    // whether to open the market URL.
                    getView().showConfirm(message,
                            MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener(
                                    "visitAppMarket", this
                            ));

                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Acts only when the result is Yes and the callback id matches, so other confirms handled
        // by the superclass are ignored here.
        if (MessageBoxResult.Yes == result
                && "visitAppMarket".equals(actionId)) {
            // The market URL is read from the idi_param_config row keyed lcAppMarketUrl. If that
            // row is missing or its value is empty, a tip is shown instead.
            QFilter numberFilter = new QFilter("param_key", "=", "lcAppMarketUrl");
            DynamicObject paramConfig = QueryServiceHelper.queryOne(
                    "idi_param_config", "param_val", numberFilter.toArray());
            if (paramConfig != null && !StringUtils.isEmpty(
                    paramConfig.getString("param_val"))) {
                this.getView().openUrl(
                        paramConfig.getString("param_val"));
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("请前往“配置”>“参数配置”中配置“金蝶AI苍穹应用市场订购令才地址”。",
                                "IDILcSecretVerifyPlugin_2", "data-idi-formplugin"));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Clicking a hyperlink counts as a pick too, so the same close-time check applies as for
        // the OK button.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            this.getPageCache().put("returnData", "1");
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // 修改返回字段值
        DynamicObjectCollection pageData = e.getPageData();
        if (pageData == null || pageData.isEmpty()) {
            return;
        }
        // Each non-empty lctemplatepic value gets the domain context URL as a prefix. For example,
        // "/img/a.png" becomes the domain URL followed by "/img/a.png", while empty values stay
        // unchanged.
        String domainUrl = UrlService.getDomainContextUrl();
        for (DynamicObject data : pageData) {
            String lcTemplatePicUrl = data.getString("lctemplatepic");
            if (StringUtils.isNotEmpty(lcTemplatePicUrl)) {
                data.set("lctemplatepic", domainUrl + lcTemplatePicUrl);
            }
        }
    }
}
