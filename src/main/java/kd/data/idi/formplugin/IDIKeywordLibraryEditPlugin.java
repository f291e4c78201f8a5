/*
 * Guards saves of a keyword library form. Before a Save runs, it validates the keyword and
 * whitelist text, which hold entries split by "-". If either field holds duplicate entries, it
 * cancels the save and asks the user to confirm deduplication. On confirmation, confirmCallBack
 * rewrites both fields without duplicates and invokes save again with an option variable that
 * makes beforeSave skip its checks, so the second save goes straight through. A successful save
 * refreshes the view, and data binding locks preset libraries and moves a plain description into
 * the multilingual description.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.data.idi.util.KeywordUtils;

public class IDIKeywordLibraryEditPlugin extends AbstractFormPlugin {
    /**
     * Ties the confirm dialog opened in beforeSave to the branch in confirmCallBack, so both
     * places must use this same value.
     */
    private static final String DEDUP_CONFIRM_CALLBACK_ID = "dedup_confirm";
    private static final String DELIMITER = "-";
    /**
     * Only the presence of this variable is tested in beforeSave, never its value, so the "false"
     * set in confirmCallBack still marks the repeated save as already handled.
     */
    private static final String SAVE_OPTION_CHECK_FLAG = "needDetectDup";// 增加该标识以便区分两次保存触发

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (source instanceof Save) {
            beforeSave(args);
        }
    }

    private void beforeSave(BeforeDoOperationEventArgs args) {
        OperateOption option = ((Save) args.getSource()).getOption();
        Map<String, String> variables = option.getVariables();
        // A save issued from confirmCallBack skips both validation and the duplicate prompt here,
        // because its content was checked before the dialog was shown.
        if (variables.containsKey(SAVE_OPTION_CHECK_FLAG)) {
            return;
        }

        Object keywordObj = getModel().getValue("keyword");
        Object whitelistObj = getModel().getValue("whitelist");
        String keyword = keywordObj == null ? null : keywordObj.toString();
        String whitelist = whitelistObj == null ? null : whitelistObj.toString();

        // Keyword content is required, and validateEntries decides whether the text holds a usable
        // entry; a failure cancels the save with a tip.
        if (!KeywordUtils.validateEntries(keyword, DELIMITER)) {
            getView().showTipNotification(ResManager.loadKDString("敏感词内容不允许为空或仅填写分隔符，请维护有效敏感词后再保存。",
                "IDIKeywordLibraryEditPlugin_8", "data-idi-formplugin"));
            args.setCancel(true);
            return;
        }
        // The whitelist is optional, so it is validated only when non-empty; an empty whitelist
        // passes straight on to the duplicate check.
        if (StringUtils.isNotEmpty(whitelist) && !KeywordUtils.validateEntries(whitelist, DELIMITER)) {
            getView().showTipNotification(ResManager.loadKDString("白名单内容不允许为空或仅填写分隔符，请维护有效白名单后再保存。",
                "IDIKeywordLibraryEditPlugin_9", "data-idi-formplugin"));
            args.setCancel(true);
            return;
        }
        List<String> keywordDups = KeywordUtils.findDuplicates(keyword, DELIMITER);
        List<String> whitelistDups = KeywordUtils.findDuplicates(whitelist, DELIMITER);
        // With no duplicates in either field, the save proceeds unchanged and no dialog is shown.
        if (keywordDups.isEmpty() && whitelistDups.isEmpty()) {
            return; // 没有重复项，允许保存
        }

        // Adds one section per field that has duplicates, joined with 、. For example, keyword
        // duplicates a and b add a single keyword line listing a、b.
        StringBuilder msg = new StringBuilder();
        msg.append(ResManager.loadKDString("系统检测到词库中存在重复条目，可能导致词库冗余：",
            "IDIKeywordLibraryEditPlugin_1", "data-idi-formplugin"));
        if (!keywordDups.isEmpty()) {
            String keywordDupStr = String.join("、", keywordDups);
            msg.append("\r\n")
                    .append(String.format(ResManager.loadKDString("【敏感词重复项】：%s", "IDIKeywordLibraryEditPlugin_2", "data-idi-formplugin"),
                            keywordDupStr));
        }
        if (!whitelistDups.isEmpty()) {
            String whitelistDupStr = String.join("、", whitelistDups);
            msg.append("\r\n").append(
                    String.format(ResManager.loadKDString("【白名单重复项】：%s", "IDIKeywordLibraryEditPlugin_3", "data-idi-formplugin"), whitelistDupStr));
        }
        msg.append("\r\n").append(ResManager.loadKDString("请确认是否移除重复条目后保存？", "IDIKeywordLibraryEditPlugin_4", "data-idi-formplugin"));

        getView().showConfirm(ResManager.loadKDString("操作确认", "IDIKeywordLibraryEditPlugin_5", "data-idi-formplugin"), msg.toString(),
                "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(DEDUP_CONFIRM_CALLBACK_ID, this), new HashMap<Integer, String>(){{
                    // Relabels the Cancel and Yes buttons. Only Yes is acted on in
                    // confirmCallBack.
                    put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "IDIKeywordLibraryEditPlugin_6", "data-idi-formplugin"));// 按钮改变文字
                    put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("去重并保存", "IDIKeywordLibraryEditPlugin_7", "data-idi-formplugin"));
                }}, "");
        // The save is always cancelled when duplicates exist; if the user agrees, a new save is
        // started from confirmCallBack rather than resuming this one.
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Cancel, or any other callback id, does nothing, leaving the form unsaved with its
        // duplicates intact.
        if (DEDUP_CONFIRM_CALLBACK_ID.equals(callBackId)
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(SAVE_OPTION_CHECK_FLAG, "false");
            // Both fields are rewritten in the model before save is invoked, so the new save
            // operation reads the deduplicated values.
            getModel().setValue("keyword", KeywordUtils.removeDuplicates((String) getModel().getValue("keyword"), DELIMITER));
            getModel().setValue("whitelist", KeywordUtils.removeDuplicates((String) getModel().getValue("whitelist"), DELIMITER));
            getView().invokeOperation("save", option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save && args.getOperationResult().isSuccess()) {
            // Reloads the view only after a save that succeeded, so a failed save keeps the user's
            // unsaved edits on screen.
            getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        // A null or zero id means the record has not been saved yet, so only stored libraries are
        // checked for the preset flag.
        Long id = (Long)this.getModel().getValue("id");
        if (id != null && id != 0) {
            Object isPreset = getModel().getValue("ispreset");
            if (isPreset != null && (boolean)isPreset) {
                getView().setEnable(Boolean.FALSE, new String[]{"bar_save"});
                getView().showTipNotification(ResManager.loadKDString("预置敏感词库无法修改。如需修改，请先复制敏感词库。", "IDIKeywordLibraryEditPlugin_0", "data-idi-formplugin"));
            }
        }

        // 自动把描述字段上的数据复制到多语言描述中
        String desc = getModel().getValue("desc") == null ? "" : getModel().getValue("desc").toString();
        String localeDesc = getModel().getValue("localedesc") == null ? "" : getModel().getValue("localedesc").toString();
        // Copies only when the multilingual description is empty and then clears desc as a zh_CN
        // value, so a later bind with localedesc filled leaves both fields alone.
        if (StringUtils.isEmpty(localeDesc) && StringUtils.isNotEmpty(desc)) {
            getModel().setValue("localedesc", new LocaleString(Lang.zh_CN.toString(), desc));
            getModel().setValue("desc", "");
        }
    }
}
