// Stand-in of the host platform: view of an open form: plug-ins from metadata, data model, controls, page cache, events in the platform's order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.client.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.service.operation.OperationServiceImpl;

public class FormView implements IFormView {
    private static final Map<String, Class<? extends Control>> CONTROL_CLASSES = new HashMap<>();

    static {
        for (Class<? extends Control> c : Arrays.asList(Control.class, Container.class, Toolbar.class, EntryGrid.class,
                FilterGrid.class, BillList.class, Label.class, TextEdit.class, ComboEdit.class, BasedataEdit.class,
                CustomControl.class, FormRoot.class)) {
            CONTROL_CLASSES.put(c.getSimpleName(), c);
        }
    }

    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener confirmListener;
    private Object confirmCustomValue;

    public FormView(FormShowParameter parameter, FormView parent, MainEntityType type, List<String> pluginClasses) {
        this.parameter = parameter;
        this.parent = parent;
        this.type = type;
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        for (String name : pluginClasses) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        model = new DataModel(type, plugins);
        model.setRowsDeleted((entry, rows) -> {
            if (controls.get(entry) instanceof EntryGrid) {
                ((EntryGrid) controls.get(entry)).rowsDeleted(rows);
            }
        });
    }

    /** A form of the given parameter: its metadata's plug-ins, or a blank form when it has no metadata. */
    public FormView(FormShowParameter parameter, FormView parent) {
        this(parameter, parent, EntityMetadataCache.getDataEntityType(parameter.getFormId()),
                EntityMetadataCache.getDataEntityType(parameter.getFormId()).getFormPlugins());
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Opens the form the platform's way; false when preOpenForm cancelled it (its message recorded). */
    public boolean open() {
        if ("false".equals(Host.value(parameter.getFormId(), "hasForm"))) {
            Host.effect("error: " + parameter.getFormId() + " has no form of its own");
            return false;
        }
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(e);
        }
        if (e.isCancel()) {
            Host.effect("error: " + (e.getCancelMessage() == null ? "cancelled " + parameter.getFormId() : e.getCancelMessage()));
            if (e.getCancelFormShowParameter() != null) {
                Host.effect("show: " + Host.describe(e.getCancelFormShowParameter()));
            }
            return false;
        }
        openAfterPreOpen();
        return true;
    }

    /** Every event after preOpenForm: initialize, registerListener, the data, beforeBindData, afterBindData. */
    public void openAfterPreOpen() {
        Host.register(this);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        createData();
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        bindData();
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    protected void createData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (!load(pk)) {
            EventObject e = new EventObject(this);
            model.createNewData();
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        model.setDataChanged(false);
    }

    /** Loads the stored record of the pk and fires afterLoadData; false when there is none. */
    private boolean load(Object pk) {
        if (pk == null || !model.loadData(pk)) {
            return false;
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.afterLoadData(e);
        }
        return true;
    }

    /** Binds the lists shown in the form. */
    protected void bindData() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList) {
                ((BillList) c).bind();
            }
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.page(pageId);
    }

    /**
     * Only the page cache is served here; every other service class gives null, while the
     * platform's view also serves others, such as the client view proxy.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass == IPageCache.class ? (T) pageCache : null;
    }

    public FormRoot getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(parameter.getFormId());
        root.setView(this);
        return root;
    }

    /** The control of the key: asked of the plug-ins first, then made once from the metadata or the field's type. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(key);
        for (AbstractFormPlugin p : plugins) {
            p.onGetControl(args);
        }
        if (args.getControl() != null) {
            return (T) args.getControl();
        }
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        String name = type.getControls().get(key);
        String arg = null;
        if (name != null && name.contains(":")) {
            arg = name.substring(name.indexOf(':') + 1);
            name = name.substring(0, name.indexOf(':'));
        }
        if (name == null) {
            IDataEntityProperty p = type.getAllFields().get(key);
            name = p instanceof EntryProp ? "EntryGrid" : p instanceof BasedataProp ? "BasedataEdit"
                    : p != null && "combo".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getType())
                    ? "ComboEdit" : p != null ? "TextEdit" : "Container";
        }
        try {
            Control c = CONTROL_CLASSES.get(name).getDeclaredConstructor().newInstance();
            c.setKey(key);
            c.setView(this);
            if (c instanceof BillList) {
                ((BillList) c).setEntityNumber(arg != null ? arg : Host.value(type.getName(), "listOf"));
            }
            return c;
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("control " + key + " of " + name, e);
        }
    }

    /** Controls made so far. */
    public Iterable<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    @Override
    public void showForm(FormShowParameter p) {
        Host.effect("show: " + Host.describe(p));
        Host.openChild(p, this);
    }

    public boolean isEmbedded() {
        return parameter.getOpenStyle().getShowType() == ShowType.InContainer;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.effect("return: " + Host.text(data));
    }

    /** Closes unless a plug-in cancels beforeClosed; the parent's plug-in named by the close callback hears of it. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel() || closed) {
            return;
        }
        closed = true;
        Host.effect("close: " + parameter.getFormId());
        MutexHelper.releaseAll(getPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            for (AbstractFormPlugin p : parent.plugins) {
                if (p.getPluginName().equals(parameter.getCloseCallBack().getPluginName())) {
                    p.closedCallBack(ce);
                }
            }
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation, then the operation unless cancelled, then afterDoOperation. */
    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = "save".equals(operateKey) ? new Save(operateKey, option) : new FormOperate(operateKey, option);
        prepare(op);
        BeforeDoOperationEventArgs be = new BeforeDoOperationEventArgs(op, selectedRows());
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(be);
        }
        if (be.cancel) {
            return;
        }
        OperationResult result = operate(op);
        Host.effect("op " + operateKey + ": " + (result.isSuccess() ? "success"
                : "fail" + (result.getMessage() == null ? "" : " " + result.getMessage())));
        AfterDoOperationEventArgs ae = new AfterDoOperationEventArgs(op, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(ae);
        }
    }

    protected void prepare(FormOperate op) {
    }

    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** Entry operations named in the metadata ("operations": {"key": "newentry|deleteentry|copyentryrow:entry"}), close, or the data service. */
    protected OperationResult operate(FormOperate op) {
        String key = op.getOperateKey();
        String bound = Host.operations(parameter.getFormId()).get(key);
        OperationResult result;
        if (bound != null && bound.contains(":")) {
            String entry = bound.substring(bound.indexOf(':') + 1);
            entryOperation(bound.substring(0, bound.indexOf(':')), entry);
            result = new OperationResult();
            result.setSuccess(true);
        } else if ("close".equals(key)) {
            close();
            result = new OperationResult();
            result.setSuccess(true);
        } else {
            result = new OperationServiceImpl().localInvokeOperation(key, new DynamicObject[] {model.getDataEntity()}, op.getOption());
            if (result.isSuccess() && "save".equals(key)) {
                // As the platform's bill forms do, the saved record is loaded again.
                load(model.getDataEntity().getPkValue());
                model.setDataChanged(false);
            }
        }
        return result;
    }

    private void entryOperation(String kind, String entry) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows();
        if ("newentry".equals(kind)) {
            grid.selectRows(model.createNewEntryRow(entry));
        } else if ("deleteentry".equals(kind)) {
            model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[] {model.getEntryCurrentRowIndex(entry)});
            grid.selectRows(model.getEntryRowCount(entry) > 0 ? new int[] {model.getEntryCurrentRowIndex(entry)} : new int[0]);
        } else if ("copyentryrow".equals(kind)) {
            DynamicObjectCollection data = model.getEntryEntity(entry);
            for (int row : rows) {
                DynamicObject copy = data.get(row).copy();
                copy.set("id", null);
                copy.set("seq", data.size() + 1);
                data.add(copy);
            }
        }
    }

    /** A confirm box answered (OK as the platform answers it, Yes): the plug-in named by its listener hears of it. */
    public void answerConfirm(MessageBoxResult answer) {
        MessageBoxResult result = answer == MessageBoxResult.OK ? MessageBoxResult.Yes : answer;
        ConfirmCallBackListener l = confirmListener;
        confirmListener = null;
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result, confirmCustomValue);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p.getPluginName().equals(l.getPluginName())) {
                p.confirmCallBack(e);
            }
        }
    }

    @Override
    public void openUrl(String url) {
        Host.effect("url: " + url);
    }

    /**
     * Does nothing in this stub, while the platform sends the given view's pending actions to its
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            Host.effect("enable " + key + ": " + value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            Host.effect("enable " + key + "[" + row + "]: " + value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            Host.effect("visible " + key + ": " + value);
        }
    }

    @Override
    public void showTipNotification(String message) {
        Host.effect("tip: " + message);
    }

    /**
     * The delay is ignored here, while the platform keeps the tip on screen for that time.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.effect("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.effect("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Host.effect("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Host.effect("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Host.effect("message: " + (result.isSuccess() ? "success" : "fail")
                + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        confirmListener = listener;
        confirmCustomValue = customValue;
        Host.effect("confirm: " + (listener == null ? "" : listener.getCallBackId()) + " " + message
                + (detail == null || detail.isEmpty() ? "" : " | " + detail) + " [" + options + "]"
                + (btnNames == null ? "" : " " + btnNames));
    }

    @Override
    public void showConfirm(String title, String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        showConfirm(title + ": " + message, detail, options, type, listener, btnNames, customValue);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.effect("control meta " + key + ": " + Host.text(metadata));
    }

    /**
     * Does nothing in this stub, while the platform refreshes the whole form on the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing in this stub, while the platform refreshes the control of the key on the
     * client.
     */
    @Override
    public void updateView(String key) {
    }
}
