/*
 * Backs a settings dialog for a news check item. The dialog collects which information types to
 * show (news and business info), their URLs, a news count, a text field of the target entity, and
 * the chosen business catalogs. It returns these to the parent form as a NewsConfig serialised to
 * JSON. afterCreateNewData fills the field and count drop-downs and, when a saved configuration
 * arrives as a custom parameter, restores the checkboxes and values from it. Pressing OK runs
 * preVerity and may show a disclaimer first; data is returned only once the disclaimer is
 * accepted, either directly or through closedCallBack.
 */
package kd.data.idi.formplugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsInfo;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 新闻与工商信息设置插件
 */
public class IDINewsFormPlugin extends AbstractFormPlugin {
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParam_ONLYHEADFIELD = "onlyheadfield";
    private static final String Key_BTNOK = "btnok";
    private static final String Key_BUSINFO_URL = "businfourl";
    private static final String Key_CHECK_BUSINFO = "businfo";
    private static final String Key_CHECK_NEWS = "news";
    private static final String Key_LIST_FIELD = "list_field";
    private static final String Key_NEWS_URL = "newsurl";
    private static final String Key_NEWS_COUNT = "newscount";
    /**
     * Compared case-insensitively with the action id in closedCallBack to recognise the disclaimer
     * dialog closing.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";
    /**
     * Custom parameter from the parent form; it decides whether the disclaimer has to be shown
     * before data is returned.
     */
    private static final String Key_IS_ENABLE = "is_enable";
    private static Log logger = LogFactory.getLog(IDINewsFormPlugin.class);

    /**
     * Maps each information-type checkbox key to the key of its URL field. It is used both when
     * building the return data and when restoring a saved configuration, so a stored newsType is
     * expected to be one of these checkbox keys.
     */
    private Map<String, String> urlMap = new HashMap<String, String>() {
        {
            put(Key_CHECK_NEWS, Key_NEWS_URL);
            put(Key_CHECK_BUSINFO, Key_BUSINFO_URL);
        }
    };

    @Override
    public void initialize(){
        super.initialize();
        // Registers the OK button so that click receives its events.
        this.addClickListeners(Key_BTNOK);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String actionKey = ctl.getKey();
        switch (actionKey){
            case Key_BTNOK:
                if (!this.preVerity()) {
                    return;
                }
                IFormView view = this.getView();
                Boolean isEnable = (Boolean) view.getFormShowParameter().getCustomParam(Key_IS_ENABLE);
                // The disclaimer is shown only when IDIDisclaimerUtil reports it is not yet
                // accepted and the parent passed is_enable as true; otherwise the data is returned
                // at once.
                if (!IDIDisclaimerUtil.disclaimerStatus() && isEnable) {//点了保存时，才显示免责声明
                    IDIDisclaimerUtil.showDisclaimer(view, this);
                    // Returning here defers the result, and closedCallBack finishes the return
                    // when the disclaimer dialog closes.
                    return;
                }
                returnDataToParent(view);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        if (CLOSED_CALLBACK_DISCLAIMER.equalsIgnoreCase(actionId)) {
            IFormView view = this.getView();
            // Boolean.parseBoolean treats anything but "true" in any letter case, including null,
            // as refusal, so only an explicit acceptance returns the data.
            if (Boolean.parseBoolean(returnData)) {//同意免责声明才能保存
                returnDataToParent(view);
            } else {
                view.showTipNotification(ResManager.loadKDString("未接受免责声明，不允许保存新闻类检查项。",
                    "IDINewsFormPlugin_4", "data-idi-formplugin"));
            }
        }
    }

    private void returnDataToParent(IFormView view){
        String returnData = getReturnData();
        // Data is handed to the parent before the view closes, so the parent's closed callback
        // receives the JSON.
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * Requires at least one information type to be checked. When business info is checked, one to
     * five business catalogs must also be checked. For example, six checked catalogs fail with the
     * at-most-five tip. News alone with no catalogs passes, because catalogs are counted only when
     * business info is checked.
     */
    private boolean preVerity()
    {
        // Only the keys are used here, to loop over the two type checkboxes.
        Map<String, String> checkboxMap = new HashMap<String, String>() {{
            put(Key_CHECK_NEWS, Key_NEWS_URL);
            put(Key_CHECK_BUSINFO, Key_BUSINFO_URL);
        }};

        boolean isNewsTypeNull = true;

        for (String key : checkboxMap.keySet())
        {
            boolean checked =(boolean)this.getModel().getValue(key);
            if(checked){
                isNewsTypeNull =false;
            }
        }

        if(isNewsTypeNull){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“资讯类型”。", "IDINewsFormPlugin_0", "data-idi-formplugin"));
            return false;
        }

        boolean checkBusinfo = (boolean)this.getModel().getValue(Key_CHECK_BUSINFO);

        if(checkBusinfo){
             int count=0;
            for (BusinessCatalogs item: BusinessCatalogs.values()) {
                boolean checked =(boolean)this.getModel().getValue(item.getField());
                if(checked){
                    count++;
                }
            }
            if(count==0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择“工商信息类型”。", "IDINewsFormPlugin_2", "data-idi-formplugin"));
                return false;
            }
            if (count>5){
                this.getView().showTipNotification(ResManager.loadKDString("“展示工商信息”最多勾选5项。", "IDINewsFormPlugin_3", "data-idi-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the NewsConfig from the form. It takes the entity number from the custom parameter,
     * the chosen list field if any, and one NewsInfo per checked type with its URL, adding the
     * news count for news only. When business info is checked, it also stores the catalog
     * keywords.
     */
    private String getReturnData() {
        String[] checkBoxArr = {Key_CHECK_NEWS, Key_CHECK_BUSINFO};
        NewsConfig newsConfig = new NewsConfig();

        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        newsConfig.setEntityNumber(entityNumber);

        String fieldName = (String) this.getModel().getValue(Key_LIST_FIELD);
        // An empty field selection leaves the field name unset instead of storing an empty string.
        if (StringUtils.isNotEmpty(fieldName)) {
            newsConfig.setFiledName(fieldName);
        }
        List<NewsInfo> showTypes = new ArrayList<>();

        for (String s : checkBoxArr) {
            Boolean value = (Boolean) this.getModel().getValue(s);
            if (value) {
                NewsInfo newsInfo=new NewsInfo();
                if(s.equalsIgnoreCase(Key_CHECK_NEWS))
                {
                    String newsCount= (String)this.getModel().getValue(Key_NEWS_COUNT);
                    newsInfo.setNewsCount(newsCount);
                }
                // The URL field for the type is found through urlMap, e.g. the news checkbox reads
                // newsurl.
                String url =(String) this.getModel().getValue(urlMap.get(s));
                newsInfo.setNewsType(s);
                newsInfo.setUrl(url);
                showTypes.add(newsInfo);
            }
        }

        newsConfig.setNewsType(showTypes);
        boolean isBusInfo = (boolean) this.getModel().getValue(Key_CHECK_BUSINFO);
        // Catalogs are stored as keywords, not field keys; afterCreateNewData maps them back by
        // matching BusinessCatalogs keywords.
        if (isBusInfo) {
            List<String> catalogs = new ArrayList<>();
            for (BusinessCatalogs item : BusinessCatalogs.values()) {
                boolean checked = (boolean) this.getModel().getValue(item.getField());
                if (checked) {
                    catalogs.add(item.getKeyWord());
                }
            }
            newsConfig.setBusinessCatalogs(catalogs);
        }

        return IDIJSONUtils.toJsonString(newsConfig);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // The count options have to exist before a saved count is restored further down.
        initNewsCount();
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        String onlyHeadField = (String) getView().getFormShowParameter().getCustomParam(CustomParam_ONLYHEADFIELD);
        String detailConfig = (String) getView().getFormShowParameter().getCustomParam(CustomParam_DETAIL_CONFIG);

        if (StringUtils.isNotEmpty(entityNumber)) {
            MainEntityType entityType= EntityMetadataCache.getDataEntityType(entityNumber);

            // onlyheadfield is parsed only when it is non-blank; a blank or missing value passes
            // false to getFilterColumns.
            List<Map<String, Object>> cols = FilterGridHelper.getFilterColumns(entityType,!StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField));
            List<ComboItem> comboItems = createComboItem(entityNumber, cols);

            if (comboItems != null) {
                ComboEdit comboEdit = this.getControl(Key_LIST_FIELD);
                comboEdit.setComboItems(comboItems);
            }
        }

        if(StringUtils.isNotEmpty(detailConfig)) {
            NewsConfig newsConfig=IDIJSONUtils.cast(detailConfig,NewsConfig.class);
            this.getModel().setValue(Key_LIST_FIELD, newsConfig.getFiledName());

            List<NewsInfo> newsTypes=newsConfig.getNewsType();
            // Without news types the method stops here, so business catalogs in the same
            // configuration are not restored either.
            if(newsTypes==null)return;

            for (NewsInfo info: newsTypes) {
                String type=info.getNewsType();
                String url=info.getUrl();
                // The stored newsType is used directly as the checkbox key and, through urlMap, to
                // locate its URL field.
                this.getModel().setValue(type,Boolean.TRUE);
                this.getModel().setValue(urlMap.get(type),url);
                // The count is restored only when it is a numeric string, matching the "1" to "3"
                // values set up by initNewsCount.
                if(StringUtils.isNumericString(info.getNewsCount())){
                    this.getModel().setValue(Key_NEWS_COUNT,info.getNewsCount());
                }
            }
            List<String> catalogs=newsConfig.getBusinessCatalogs();

            if(catalogs !=null && !catalogs.isEmpty()){
                for (String option: catalogs) {
                    BusinessCatalogs selectEnum=null;
                    // Linear search for the enum constant whose keyword matches; a keyword with no
                    // match leaves selectEnum null and is skipped.
                    for (BusinessCatalogs optionEnum: BusinessCatalogs.values()) {
                        if(optionEnum.getKeyWord().equals(option)){
                            selectEnum=optionEnum;
                            break;
                        }
                    }
                    if(selectEnum!=null){
                        this.getModel().setValue(selectEnum.getField(), Boolean.TRUE);
                    }
                }
            }
        }
    }

    /**
     * Offers exactly three count options whose values are the strings "1", "2" and "3", with
     * captions formatted from the localised pattern.
     */
    private void initNewsCount() {
        ComboEdit comboEdit = this.getView().getControl(Key_NEWS_COUNT);
        List<ComboItem> list = new ArrayList<>(3);
        for (int i = 1; i <= 3; i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(String.format(ResManager.loadKDString("%d 条", "IDINewsFormPlugin_1", "data-idi-formplugin"), i)));
            comboItem.setValue(i + "");
            list.add(comboItem);
        }
        comboEdit.setComboItems(list);
    }

    /**
     * Turns filter column maps into drop-down items and keeps only NVARCHAR columns. Head fields
     * keep the plain field name, while fields whose entryEntity differs from the entity number
     * become entryEntity.fieldName; for example, entry e1 with field f gives e1.f. Null input
     * returns null, which leaves the drop-down untouched.
     */
    private List<ComboItem> createComboItem(String entityNumber, List<Map<String, Object>> listNodes) {
        if (listNodes == null) {
            return null;
        }
        List<ComboItem> list = new ArrayList<>(listNodes.size());

        for (Map<String, Object> map : listNodes) {
            // The cast requires fieldType to be stored in the map as an Integer.
            int fieldType = (int) map.get("fieldType");
            // 只支持文本字段
            if (fieldType != Types.NVARCHAR) {
                continue;
            }
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(fieldCaption);

            String value = fieldName;
            if (!StringUtils.isEmpty(entryEntity)) {
                if (!entityNumber.equals(entryEntity)) {
                    //分录字段
                    value = entryEntity + "." + fieldName;
                }
            }

            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(localeString);
            comboItem.setValue(value);
            list.add(comboItem);
        }
        return list;
    }

}
