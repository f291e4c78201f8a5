/*
 * Backs the list of system parameter records stored as idi_param_config. It blocks batch
 * modification and any modification of a parameter whose key contains data_disclaimer. Before
 * deletion, it removes the cached values of the selected parameters. It also fills an empty
 * multilingual description with the plain one and hides certain parameter keys depending on
 * LicenseChecker.isXK().
 */
package kd.data.idi.formplugin;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.util.LicenseChecker;

public class IDIParamListPlugin extends AbstractListPlugin {
    private static final String FormId_IDI_PARAM_CONFIG = "idi_param_config";

    private static final String KEYWORD_DATA_DISCLAIMER = "data_disclaimer"; // 数据安全免责声明参数关键字

    private static final String OPERATION_MODIFY = "modify"; // 修改

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (OPERATION_MODIFY.equals(((FormOperate) args.getSource()).getOperateKey())) {
            // 修改操作需要限定[单条修改]以及[数据安全免责声明参数]
            Object[] ids = getSelectedRows().getPrimaryKeyValues();
            // With no rows selected, nothing is checked and the modify operation goes ahead.
            if (ids != null && ids.length > 0) {
                if (ids.length > 1){
                    getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据。",
                            "IDIParamListPlugin_1", "data-idi-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Only param_key is loaded, through the cache-backed helper, for the selected ids.
                Map<Object, DynamicObject> paramConfig = BusinessDataServiceHelper.loadFromCache(FormId_IDI_PARAM_CONFIG,
                        "param_key", new QFilter[]{new QFilter("id", "in", ids)});

                for (DynamicObject dyo : paramConfig.values()) {
                    // Keys are matched case-insensitively as a substring, so Data_Disclaimer_V01
                    // lowers to data_disclaimer_v01 and is blocked.
                    if (dyo.getString("param_key").toLowerCase(Locale.ENGLISH).contains(KEYWORD_DATA_DISCLAIMER)) {
                        getView().showTipNotification(
                            ResManager.loadKDString("不允许修改数据安全免责声明相关的系统参数。", "IDIParamListPlugin_0", "data-idi-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        }
        else if("delete".equals(((FormOperate) args.getSource()).getOperateKey())){
            Object[] ids = getSelectedRows().getPrimaryKeyValues();
            if (ids == null || ids.length <= 0) {
                return;
            }
            if (ids.length < 1){
                return;
            }
            Map<Object, DynamicObject> paramConfig = BusinessDataServiceHelper.loadFromCache(FormId_IDI_PARAM_CONFIG,
                    "param_key", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject dyo : paramConfig.values()) {
                // Cache entries are dropped under "param" by each selected parameter's key before
                // the delete itself runs.
                CacheManager.del("param",dyo.getString("param_key"));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e){
        DynamicObject rowData = e.getRowData();
        String mulDesc = rowData.getString("param_muldesc");
        String desc = rowData.getString("param_desc");
        // When param_muldesc is empty, the list row shows param_desc in its place.
        if (StringUtils.isEmpty(mulDesc)) {
            rowData.set("param_muldesc", desc);
        }
    }

    public void setFilter(SetFilterEvent e){
        // When isXK() is true, six keys are excluded from the list; otherwise only botp_interface
        // is hidden.
        if(LicenseChecker.isXK()){
            e.addCustomQFilter(new QFilter("param_key","not in",new String[]{"news_url" ,"Data_Disclaimer_V01",
                    "botp_interface","lcAppMarketUrl","businfo_url","TEXTSIMILAR_URL"}));
        } else {
            e.addCustomQFilter(new QFilter("param_key","!=","botp_interface"));
        }
    }

}
