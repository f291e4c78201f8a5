/*
 * Mobile form that lets a user pick a business object type, a bill and a scheme, then shows a
 * scheme summary for that bill. Clicking btn_objectid opens a list of the chosen type, and its
 * close callback writes the picked row's key and bill number into the model. Clicking btn_ok
 * resolves the bill by number, loads it, calls IDISchemaService.getSchemaSummary and builds an
 * overview row into dynamicpanel from the returned JSON. If the idi_param_config entry
 * showSignInMobile is "true", a sign form is then embedded in a container. Clicking the overview
 * row opens idi_datainsight_mobile as a floating form; both child forms get entity number, bill id
 * and scheme number read from the model at that moment.
 */
package kd.data.idi.formplugin.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.util.IDIStringUtils;

/**
 * 移动端示例界面
 */
public class IDISampleMobileFormPlugin extends AbstractMobFormPlugin {
    /**
     * Model field keys. objecttype holds an entity number as text, and schemanumber holds a
     * reference whose number property is read.
     */
    private static final String KEY_FIELD_OBJECTTYPE = "objecttype";
    private static final String KEY_FIELD_OBJECTID = "objectid";
    private static final String KEY_FIELD_OBJECTNUMBER = "objectnumber";
    private static final String KEY_FIELD_SCHEMANUMBER = "schemanumber";
    private static final String KEY_CONTROL_BTNOK = "btn_ok";
    private static final String KEY_CONTROL_BTNOBJECTID = "btn_objectid";
    private static final String KEY_CONTROL_FLEX = "dynamicpanel";
    /**
     * The overview row is generated at run time, so it gets its click listener in onGetControl,
     * not in initialize.
     */
    private static final String KEY_CONTROL_OVERVIEW = "overview";


    @Override
    public void initialize() {
        super.initialize();
        // Only the two buttons exist in the static layout, so they are the only controls
        // registered here.
        this.addClickListeners(new String[]{KEY_CONTROL_BTNOK, KEY_CONTROL_BTNOBJECTID});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // A key with no matching case is ignored.
        switch (control.getKey()) {
            case KEY_CONTROL_BTNOK:
                execute();
                break;
            case KEY_CONTROL_BTNOBJECTID:
                chooseBill();
                break;
            case KEY_CONTROL_OVERVIEW:
                showForm();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Only the callback created in chooseBill uses the action id objectid; the comparison
        // ignores case.
        if (KEY_FIELD_OBJECTID.equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Cancelling gives null or no rows and leaves both fields unchanged; when several rows
            // are returned, only the first is used.
            if (rows != null && !rows.isEmpty()) {
                this.getModel().setValue(KEY_FIELD_OBJECTID, rows.get(0).getPrimaryKeyValue());
                this.getModel().setValue(KEY_FIELD_OBJECTNUMBER, rows.get(0).getBillNo());
            }
        }

    }

    /** The list picker of the entered business object type; its close fills objectid and objectnumber. */
    private void chooseBill() {
        String objectType = (String) this.getModel().getValue(KEY_FIELD_OBJECTTYPE);
        if (StringUtils.isEmpty(objectType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入业务对象类型。", "IDISampleMobileFormPlugin_0", "data-idi-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(objectType, false);
        // The action id objectid routes the list's close back to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FIELD_OBJECTID));
        this.getView().showForm(showParameter);
    }

    private void execute() {
        String objectType = (String) this.getModel().getValue(KEY_FIELD_OBJECTTYPE);
        if (StringUtils.isEmpty(objectType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入业务对象类型。", "IDISampleMobileFormPlugin_0", "data-idi-formplugin", new Object[0]));
            return;
        }
        // The bill is found by its number, not by objectid, so a number typed by hand works as
        // well as one picked from the list.
        String billNumber = (String) this.getModel().getValue(KEY_FIELD_OBJECTNUMBER);
        if (StringUtils.isEmpty(billNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入业务单据。", "IDISampleMobileFormPlugin_1", "data-idi-formplugin", new Object[0]));
            return;
        }
        // Only the id is queried by billno before the full object is loaded. When no bill matches,
        // bill is null, loading is skipped and the same "does not exist" tip is shown.
        DynamicObject bill = QueryServiceHelper.queryOne(objectType, "id", new QFilter[]{new QFilter("billno", "=", billNumber)});
        DynamicObject billObj = bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.get("id"), objectType);
        if (billObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据不存在。", "IDISampleMobileFormPlugin_3", "data-idi-formplugin", new Object[0]));
            return;
        }
        // Overwrites objectid with the id found by number, so the child forms opened later get the
        // bill that was actually summarised.
        this.getModel().setValue(KEY_FIELD_OBJECTID, bill.get("id"));

        String matchSchemaNumber = getSchemaNumber();

        List<String> schemaNumberList = IDIStringUtils.strSplite(matchSchemaNumber);
        // The service receives the whole loaded bill plus the scheme list and returns the JSON
        // string that createOverView parses.
        String result = (String) DispatchServiceHelper.invokeBizService(
                "data",
                "idi",
                "IDISchemaService",
                "getSchemaSummary",
                new Object[]{billObj, schemaNumberList});

        createXiaoK(result);
    }

    /**
     * The root map is built for key dynamicpanel, and its items are replaced with the items of
     * overviewroot. The overview row therefore becomes a direct child, and overviewroot's own
     * settings (column direction, 100% width, grow) are not sent. The sign form is shown only
     * after this update.
     */
    private void createXiaoK(String result) {

        FlexPanelAp root = new FlexPanelAp();
        root.setKey(KEY_CONTROL_FLEX);

        Map<String, Object> rootControlMap = root.createControl();

        FlexPanelAp overview = createOverView(result);
        Map<String, Object> viewControlMap = overview.createControl();
        List<Object> itemList = (List<Object>) viewControlMap.get("items");
        rootControlMap.put("items", itemList);


        // Sent after the items are set, so the client receives the complete tree in one update.
        this.getView().updateControlMetadata(KEY_CONTROL_FLEX, rootControlMap);

        showSignForm();
    }

    /**
     * getSignForm and getSignTargetKey are protected, so a subclass can change which form is
     * embedded and which container holds it.
     */
    protected void showSignForm() {
        // The default is false, so anything other than a stored "true" keeps the sign form hidden.
        String paramValue = queryIDIParam("showSignInMobile", "false");
        if (Boolean.parseBoolean(paramValue)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(getSignForm());
            // Shown inside the container keyed by getSignTargetKey (idisign here) instead of as a
            // separate page.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(getSignTargetKey());
            String entityNumber = getEntityNumber();
            String billId = getBillId();
            String schemaNumber = getSchemaNumber();
            showParameter.setCustomParam("entitynumber", entityNumber);
            showParameter.setCustomParam("billid", billId);
            showParameter.setCustomParam("schemenumber", schemaNumber);
            getView().showForm(showParameter);
        }
    }

    /**
     * Reads param_val from the idi_param_config row whose param_key matches. Any exception during
     * the query or read, and any value other than exactly "true" or "false", yields defaultValue;
     * for example, a stored "TRUE" becomes the default.
     */
    private String queryIDIParam(String paramKey, String defaultValue) {
        String ctrlParam = null;
        try {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("idi_param_config", "param_val", new QFilter[]{new QFilter("param_key", "=", paramKey)});
            ctrlParam = dynamicObject.getString("param_val");
        } catch (Exception e) {
            // fall back to the default value
        }
        if (kd.bos.util.StringUtils.isEmpty(ctrlParam) || (!"true".equals(ctrlParam) && !"false".equals(ctrlParam))) {
            ctrlParam = defaultValue;
        }
        return ctrlParam;
    }

    protected String getSignForm() {
        return "idi_mobilesign";
    }

    protected String getSignTargetKey() {
        return "idisign";
    }

    /**
     * Builds the overview row from the summary JSON: a panel holding a left part (robot image,
     * optional score label, content label) and a right part (arrow icon).
     */
    private FlexPanelAp createOverView(String result) {
        // 使用 Map 接收 JSON 数据
        Map map = SerializationUtils.fromJsonString(result, Map.class);

        String status = (String) map.get("status");
        // Any status other than exactly "success", including a missing one, leaves the row
        // unclickable and without the arrow.
        boolean isSucceed = "success".equals(status);
        String content = (String) map.get("content");

        FlexPanelAp rootPanel = new FlexPanelAp();
        rootPanel.setKey("overviewroot");
        rootPanel.setDirection("column");
        rootPanel.setWidth(new LocaleString("100%"));
        rootPanel.setGrow(1);

        FlexPanelAp viewPanel = new FlexPanelAp();
        // The key overview must match the case in click and the check in onGetControl; together
        // they make this row open the insight form.
        viewPanel.setKey(KEY_CONTROL_OVERVIEW);
        viewPanel.setBackColor("#ffffff");
        viewPanel.setDirection("row");
        viewPanel.setAlignItems("center");
        viewPanel.setClickable(isSucceed);
        Style viewStyle = new Style();
        Padding padding = new Padding();
        padding.setTop("10px");
        viewStyle.setPadding(padding);
        viewPanel.setStyle(viewStyle);
        viewPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
        rootPanel.getItems().add(viewPanel);

        FlexPanelAp viewLeftPanel = new FlexPanelAp();
        viewLeftPanel.setKey("overviewleftflex");
        viewLeftPanel.setDirection("row");
        viewLeftPanel.setAlignItems("center");
        viewLeftPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
        viewPanel.getItems().add(viewLeftPanel);

        ImageAp imageap = new ImageAp();
        imageap.setImageKey("/images/pc/emotion/krobot_100_100.png");
        imageap.setWidth(new LocaleString("20px"));
        imageap.setHeight(new LocaleString("20px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("12px");
        margin.setRight("12px");
        style.setMargin(margin);
        imageap.setStyle(style);
        imageap.setKey("rabotk");
        imageap.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiLyoqIFxuICog5qC35L6LXG4gKiDmlK");
        viewLeftPanel.getItems().add(imageap);

        // The score label is optional. When scoreText is null or empty, only the image and the
        // content text appear, and scoreColor is not read.
        String scoreText = (String) map.get("scoreText");
        if (kd.bos.util.StringUtils.isNotEmpty(scoreText)) {
            String scoreColor = (String) map.get("scoreColor");
            LabelAp labelap = new LabelAp();
            labelap.setKey("scoretext");
            labelap.setName(new LocaleString(scoreText));
            labelap.setFontSize(14);
            labelap.setForeColor(scoreColor);
            viewLeftPanel.getItems().add(labelap);
        }

        LabelAp labelap = new LabelAp();
        labelap.setKey("overviewtext");
        // The content text is placed as the label's name, using the grey foreground #768893
        // regardless of status.
        labelap.setName(new LocaleString(content));
        labelap.setFontSize(14);
        labelap.setForeColor("#768893");
        viewLeftPanel.getItems().add(labelap);

        FlexPanelAp viewRightPanel = new FlexPanelAp();
        viewRightPanel.setKey("overviewrightflex");
        viewRightPanel.setDirection("row");
        viewRightPanel.setJustifyContent("flex-end");
        viewPanel.getItems().add(viewRightPanel);

        // The arrow appears only on rows that can be clicked, in step with setClickable above.
        if (isSucceed) {
            VectorAp vectorap = new VectorAp();
            vectorap.setKey("goresult");
            Style vectorStyle = new Style();
            Margin vectorMargin = new Margin();
            vectorMargin.setRight("12px");
            vectorStyle.setMargin(vectorMargin);
            vectorap.setStyle(vectorStyle);
            vectorap.setfontClass("kdfont kdfont-houfan");
            viewRightPanel.getItems().add(vectorap);
        }

        return rootPanel;
    }

    /**
     * Supplies a Container for the key overview, bound to this view with this plugin as click
     * listener, so clicks on the generated row reach click and then showForm.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        if (kd.bos.util.StringUtils.isNotEmpty(key) && key.equals(KEY_CONTROL_OVERVIEW)) {
            Container flexPanel = new Container();
            flexPanel.setKey(key);
            flexPanel.setView(this.getView());
            flexPanel.addClickListener(this);
            e.setControl(flexPanel);
        }

    }

    /**
     * Opens idi_datainsight_mobile as a floating form with the same three parameters as the sign
     * form. They are read again from the model at click time, so editing the fields after execute
     * changes what it receives.
     */
    private void showForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("idi_datainsight_mobile");

        String entityNumber = getEntityNumber();
        String billId = getBillId();
        String schemaNumber = getSchemaNumber();
        fsp.setCustomParam("entitynumber", entityNumber);
        fsp.setCustomParam("billid", billId);
        fsp.setCustomParam("schemenumber", schemaNumber);
        fsp.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(fsp);
    }


    private String getEntityNumber() {
        // Returns the object type exactly as entered; execute has already checked that it is not
        // empty.
        return (String) getModel().getValue("objecttype");
    }

    private String getBillId() {
        return (String) getModel().getValue("objectid");
    }

    /**
     * The scheme number is read from the "number" property of the selected schemanumber reference;
     * null when no scheme is selected.
     */
    private String getSchemaNumber() {
        DynamicObject schemaNumber = (DynamicObject) getModel().getValue("schemanumber");
        return schemaNumber == null ? null : schemaNumber.getString("number");
    }
}
