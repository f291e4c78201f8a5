/*
 * Lets a user pick rule repositories from a list and turns each one into a new row of the d_panel
 * entry, holding a default AI attachment-check configuration. A click on the rulerepo toolbar item
 * opens a filtered tree list, but only after the license check passes; the list's close callback
 * carries the primary keys of the selected rows. closedCallBack loads those records, and
 * createAndUpdateConfig asks a remote service once for the templates linked to all of them before
 * it builds each row's JSON configuration. The callback action id is what ties the opened list to
 * its result handler.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.data.attachment.RuleRepo;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.LicenseChecker;
import kd.data.idi.util.Pair;

/**
 * 方案定义
 */
public class IDIAISchemaFormPlugin extends AbstractFormPlugin {

    /**
     * 选择规则语料库回调标识
     */
    private static final String ActionId_SET_RULEREPO = "setRuleRepo";
    /**
     * 自定义参数索引 —— 明细设置
     */
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    /**
     * 自定义参数索引 —— 所选单据实体
     */
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";

    @Override
    public void registerListener( EventObject e ) {
        // Only the bar_d toolbar is registered, so itemClick receives item clicks from that
        // toolbar alone.
        this.addItemClickListeners(new String[] { "bar_d" });
    }

    @Override
    public void itemClick( ItemClickEvent evt ) {
        String itemKey = evt.getItemKey();
        // The license check runs first and shows its own message when it fails, so the repository
        // list opens only for a licensed user.
        if ("rulerepo".equals(itemKey) && checkFgptasLicense(getView())) {
            showRuleRepo();
        }
    }

    /**
     * 选择规则语料库
     */
    private void showRuleRepo() {
        ListShowParameter listShowParameter = CoreShowFormHelper.createShowListForm("fgptas_rule_repo", true);
        listShowParameter.setFormId("bos_treelistf7");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_RULEREPO));
        // Only enabled repositories are listed. When a source entity is already chosen, the list
        // is narrowed further to repositories whose multi_bill field holds that entity's id.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("sourceentitynumber");
        if (dynamicObject != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("multi_bill.fbasedataid.id", "=", dynamicObject.get("id")));
        }
        getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack( ClosedCallBackEvent closedCallBackEvent ) {
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // The action id keeps results from other popups out of this branch, and a null return
        // leaves the entry unchanged.
        if (ActionId_SET_RULEREPO.equals(actionId) && result != null) {
            // 获取语料库列表
            ListSelectedRowCollection data = (ListSelectedRowCollection) result;
            List<Object> pkList = new ArrayList<>(10);
            for (ListSelectedRow row : data) {
                Object pk = row.getPrimaryKeyValue();
                // Rows without a primary key are dropped before loading, so only real records
                // reach createAndUpdateConfig.
                if (pk != null) {
                    pkList.add(pk);
                }
            }
            // 查询语料数据
            Map<Object, DynamicObject> ruleRepo = BusinessDataServiceHelper.loadFromCache(pkList.toArray(new Object[0]), "fgptas_rule_repo");
            // 创建方案明细项
            createAndUpdateConfig(ruleRepo);
        }
    }

    /**
     * 创建方案明细项
     *
     * @param ruleRepo
     */
    private void createAndUpdateConfig( Map<Object, DynamicObject> ruleRepo ) {
        // Returning here adds no rows and also avoids a remote template query with no ids.
        if (ruleRepo == null || ruleRepo.isEmpty()) {
            return;
        }
        /*
         * 语料获取语料对应关联语料模板
         */
        // 获取<语料id, 语料关联模板arr>映射
        Map<Long, StandardBaseDataConfig[]> templateMap = queryTemplates(ruleRepo.keySet());

        for (DynamicObject ruleRepoObj : ruleRepo.values()) {
            /*
             * 获取方案明细--基本信息--配置信息页签的值
             */
            Object decisionName = ruleRepoObj.get("name");
            String matchType = MatchType.AIATTACHMENT.getType();
            String billControlType = BillControlTypeEnum.NOCONTROL.getType();
            // 配置页签表头
            // 附件辅助参数
            AIAttachmentConfig config = createConfig();
            // 关联语料模板参数设置
            StandardBaseDataConfig[] fgptasTemplates = templateMap.get(ruleRepoObj.getLong("id"));
            config.setFgptasTemplate(fgptasTemplates);
            // 关联语料库结果确定分录创建
            List<RuleRepo> ruleRepoList = new ArrayList<>(2);
            RuleRepo rr = new RuleRepo();
            // 占比 默认为0
            rr.setPercent(0);
            //LocaleString多语言的内容填充
            rr.setRuleRepoTip(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) decisionName));
            // 关联语料id、编码
            StandardBaseDataConfig ruleRepoConfig = new StandardBaseDataConfig(ruleRepoObj.getPkValue(),
                    ruleRepoObj.getString("number"));
            rr.setRuleRepo(ruleRepoConfig);
            ruleRepoList.add(rr);
            config.setRuleRepoList(ruleRepoList);
            // 关联异常提示分录创建
            List<ExceptionTip> exceptionTipList = new ArrayList<>(3);
            // 分录1 不存在
            ExceptionTip exceptionTip1 = new ExceptionTip();
            // 序号0
            exceptionTip1.setSeq(0);
            // 异常项枚举
            exceptionTip1.setExceptionTipItem(ExceptionTipEnum.NOEXISTS);
            //LocaleString多语言的内容填充
            LocaleString mulTips = new LocaleString(ExceptionTipEnum.NOEXISTS.convertDescription());
            // 多语言异常提示默认用 描述
            exceptionTip1.setMulTipWords(mulTips);
            // Of the three tips, with seq 0, 1 and 2, only the NOEXISTS one is set not to show an
            // error tip; all three start with percent 0 and use the enum description as their
            // default text.
            exceptionTip1.setShowErrorTips(false);
            exceptionTip1.setPercent(0);
            exceptionTipList.add(exceptionTip1);
            // 分录2 起点没有匹配上就错误提示
            ExceptionTip exceptionTip2 = new ExceptionTip();
            exceptionTip2.setSeq(1);
            exceptionTip2.setExceptionTipItem(ExceptionTipEnum.NO_MATCH_START);
            //LocaleString多语言的内容填充
            LocaleString mulTips2 = new LocaleString(ExceptionTipEnum.NO_MATCH_START.convertDescription());
            exceptionTip2.setMulTipWords(mulTips2);
            exceptionTip2.setShowErrorTips(true);
            exceptionTip2.setPercent(0);
            exceptionTipList.add(exceptionTip2);
            // 分录3 未匹配上规则则错误提示
            ExceptionTip exceptionTip3 = new ExceptionTip();
            exceptionTip3.setSeq(2);
            exceptionTip3.setExceptionTipItem(ExceptionTipEnum.NO_MATCH_RULE);
            //LocaleString多语言的内容填充
            LocaleString mulTips3 = new LocaleString(ExceptionTipEnum.NO_MATCH_RULE.convertDescription());
            exceptionTip3.setMulTipWords(mulTips3);
            exceptionTip3.setShowErrorTips(true);
            exceptionTip3.setPercent(0);
            exceptionTipList.add(exceptionTip3);
            // 关联异常提示
            config.setExceptionTipList(exceptionTipList);
            /*
             * 设置方案明细--基本信息--配置信息页签的值
             */
            int rowIndex = getModel().createNewEntryRow("d_panel");
            // Each repository appends a new row, and existing rows are not checked, so picking the
            // same repository again adds a second row with its own random d_id.
            getModel().setValue("d_multiname", decisionName, rowIndex);
            getModel().setValue("match_type", matchType, rowIndex);
            // The whole config, with its templates, single rule repository entry and three
            // exception tips, is stored as one JSON string in this field.
            getModel().setValue("detailconfig_json", IDIJSONUtils.toJsonString(config), rowIndex);
            getModel().setValue("controltype", billControlType, rowIndex);
            getModel().setValue("d_id", Uuid16.create().toString(), rowIndex);
            // detailconfig only holds a localized marker text telling the user that the detail
            // settings are filled in; the actual settings live in detailconfig_json.
            getModel().setValue("detailconfig", ResManager.loadKDString("已填写","IDISchemaFormPlugin_14", "data-idi-formplugin" ,new Object[0]), rowIndex);


        }
    }

    /**
     * 生成附件辅助参数--公共配置
     *
     * @return
     */
    private AIAttachmentConfig createConfig() {
        // A new object is built on every call, so rows created in the same loop do not share
        // template or tip lists.
        AIAttachmentConfig aiAttachmentConfig = new AIAttachmentConfig();
        // 默认检查方式--整单检查
        aiAttachmentConfig.setCheckType(CheckAttachmentTypeEnum.CHECKBILLCONTENT);
        // 默认使用语义分析
        aiAttachmentConfig.setCheckMethod(CheckMethodEnum.FGPTAS);
        // 默认启用语料库
        aiAttachmentConfig.setEnableRuleBase(true);
        return aiAttachmentConfig;
    }

    /**
     * 查询语料对应关联语料模板
     *
     * @param ruleRepoIdCols 语料id集合
     * @return map<语料id，语料对应关联语料模板数组>
     */
    @SuppressWarnings("unchecked")
    private Map<Long, StandardBaseDataConfig[]> queryTemplates( Collection<Object> ruleRepoIdCols ) {
        // An empty id collection skips the remote call and yields an empty map.
        if (CollectionUtils.isNotEmpty(ruleRepoIdCols)) {
            Map<String, List<Map<String, Object>>> result;
            try {
                // 返回值<语料id， List<语料对应关联语料模板>>
                result = (Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("fi",
                        "fgptas", "RuleRepoService", "getTemplateByRuleRepoIds", new Object[]{new ArrayList<>(ruleRepoIdCols)});
            } catch (Exception e) {
                // Any failure of the remote call is rethrown as KDBizException wrapping the cause,
                // so the callback stops before any row is created.
                throw new KDBizException(e, new ErrorCode("", ""), new Object[]{""});
            }

            // 需要返回的结果<语料id, 关联语料模板Arr>
            if (result != null && !result.isEmpty()) {
                Map<Long, StandardBaseDataConfig[]> dataMap = new HashMap<>(result.size());
                Set<Map.Entry<String, List<Map<String, Object>>>> kvSet = result.entrySet();
                for (Map.Entry<String, List<Map<String, Object>>> stringListEntry : kvSet) {
                    String ruleId = stringListEntry.getKey();
                    List<Map<String, Object>> templateMapList = stringListEntry
                            .getValue();
                    if (CollectionUtils.isNotEmpty(templateMapList)) {
                        StandardBaseDataConfig[] configs = new StandardBaseDataConfig[templateMapList
                                .size()];
                        int i = 0;
                        for (Map<String, Object> stringObjectMap : templateMapList) {
                            configs[i++] = new StandardBaseDataConfig(stringObjectMap.get("templateId"), (String) stringObjectMap.get("templateNumber"));
                        }
                        // Long.parseLong throws NumberFormatException if a returned key is not
                        // numeric.
                        dataMap.put(Long.parseLong(ruleId), configs);
                    }
                }
                // An empty or missing service result falls through to the empty map below instead
                // of returning null.
                return dataMap;
            }
        }
        return new HashMap<>(1);
    }

    /**
     * 检查fgptas授权项
     *
     * @param view  弹提示用
     * @return
     */
    public static boolean checkFgptasLicense( IFormView view ) {
        // When the check fails, its returned text is shown on the given view, and false tells the
        // caller not to continue.
        Pair<Boolean, String> checkResult = LicenseChecker.checkFgptasLicense("");
        if (!checkResult.getKey()) {
            view.showMessage(checkResult.getValue());
            return false;
        }
        return true;
    }
}
