// Stand-in of the host platform: base of the smart-panel form plug-ins (parameters from the page cache, results pushed to the panel).
package kd.bos.ext.data.idi.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AISmartPanelPlugin extends AbstractFormPlugin {
    private static final String[] CACHED = {"schemaResultId", "isFile", "billId", "billType"};

    public String getSmartPanelKey() {
        return "customcontrolap";
    }

    /** The parameters of a result query: the page-cache values, the executed schema as schemaId. */
    protected Map<String, Object> achieveCustomParamMap() {
        IPageCache cache = getPageCache();
        Map<String, Object> map = new HashMap<>();
        for (String key : CACHED) {
            if (cache.get(key) != null) {
                map.put(key, cache.get(key));
            }
        }
        if (cache.get("realExeSchemaId") != null) {
            map.put("schemaId", cache.get("realExeSchemaId"));
        }
        return map;
    }

    /** Keeps the ids a result names in the page cache. */
    protected void cacheParam(Map map) {
        for (String key : CACHED) {
            if (map.get(key) != null) {
                getPageCache().put(key, String.valueOf(map.get(key)));
            }
        }
    }

    protected void visibleCustomControl(boolean visible) {
        getView().setVisible(visible, getSmartPanelKey());
    }

    /** A product parameter's value (idi_param_config), or the default. */
    protected String queryIDIParam(String key, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("idi_param_config", "param_val",
                new QFilter[] {new QFilter("param_key", "=", key)});
        return row == null || row.getString("param_val") == null ? defaultValue : row.getString("param_val");
    }

    protected boolean needRefreshBtn() {
        return false;
    }

    protected boolean needViewRefreshBtn() {
        return true;
    }

    protected boolean isApproval() {
        return false;
    }

    /** Pushes a result to the panel; true when its status is success. */
    protected boolean processResult(String result) {
        if (result == null || result.isEmpty()) {
            return false;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(result, Map.class);
        ((CustomControl) getControl(getSmartPanelKey())).setData(map);
        return "success".equalsIgnoreCase(String.valueOf(map.get("status")));
    }

    protected void viewAuditElement() {
        Map<String, Object> data = new HashMap<>();
        data.put("action", "viewAuditElement");
        data.put("version", System.nanoTime());
        data.put("needRefreshBtn", needRefreshBtn());
        data.put("viewNeedRefreshBtn", needViewRefreshBtn());
        ((CustomControl) getControl(getSmartPanelKey())).setData(data);
    }

    /** Panel events: viewAuditElement, or a result query again (refreshResult, parallelResult, asyncExecute). */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("viewAuditElement".equals(name)) {
            viewAuditElement();
        } else if ("refreshResult".equals(name) || "parallelResult".equals(name) || "asyncExecute".equals(name)) {
            String billId = getPageCache().get("billId");
            Object result = DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaParallelService",
                    "querySchemaResult", billId == null ? null : Long.valueOf(billId), getPageCache().get("billType"), "",
                    achieveCustomParamMap());
            processResult((String) result);
        }
    }
}
