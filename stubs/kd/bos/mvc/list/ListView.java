// Stand-in of the host platform: view of a list: rows of an entity with its list plug-ins (filters, packaging, hyperlinks, list operations).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.client.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.stub.Store;

/**
 * Runs a list form in memory. List plug-ins are called directly, each in turn: filter container
 * set-up before binding, beforePackageData once per page and then packageData for every cell, and
 * the hyperlink and filter F7 hooks. Close and refresh are handled here, export is handled here,
 * and every other operation goes to the local operation service over the selected rows read from
 * the in-memory store.
 */
public class ListView extends FormView implements IListView {
    public static final String BILLLIST = "billlistap";

    private final BillList billList;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent, EntityMetadataCache.getDataEntityType(parameter.getBillFormId()),
                EntityMetadataCache.getDataEntityType(parameter.getBillFormId()).getListPlugins());
        billList = getControl(BILLLIST);
        billList.addSetFilterListener(e -> listPlugins().forEach(p -> p.setFilter(e)));
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    @Override
    protected Control createControl(String key) {
        if (!BILLLIST.equals(key)) {
            return super.createControl(key);
        }
        BillList list = new BillList();
        list.setKey(key);
        list.setView(this);
        list.setEntityNumber(getEntityId());
        return list;
    }

    @Override
    public String getEntityId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    public BillList getBillList() {
        return billList;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    /** A list has no data of its own: a blank model, no data events. */
    @Override
    protected void createData() {
        model.createNewData();
    }

    @Override
    protected void bindData() {
        Map<String, Object> columns = new HashMap<>();
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns) {
            @Override
            public Object getFilterColumn(String fieldName) {
                return columns.computeIfAbsent(fieldName, CommonFilterColumn::new);
            }
        };
        listPlugins().forEach(p -> p.filterContainerInit(args));
        super.bindData();
    }

    @Override
    public void refresh() {
        billList.bind();
    }

    /** beforePackageData over the page, then packageData for each cell; the shown rows. */
    public List<Map<String, Object>> packageData(DynamicObjectCollection pageData) {
        BeforePackageDataEvent be = new BeforePackageDataEvent(this, pageData);
        listPlugins().forEach(p -> p.beforePackageData(be));
        List<AbstractColumnDesc> columns = columns();
        List<Map<String, Object>> shown = new ArrayList<>();
        for (DynamicObject row : pageData) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (AbstractColumnDesc c : columns) {
                String k = c.getFieldKey();
                PackageDataEvent pe = new PackageDataEvent(c, row, row.containsProperty(k) || k.contains(".") ? row.get(k) : null);
                listPlugins().forEach(p -> p.packageData(pe));
                cells.put(k, pe.getFormatValue());
            }
            shown.add(cells);
        }
        return shown;
    }

    /** Columns: the metadata's "columns" (key -> text|integer|basedata), else the head fields. */
    private List<AbstractColumnDesc> columns() {
        Map<String, String> declared = Host.section(getEntityId(), "columns");
        List<AbstractColumnDesc> list = new ArrayList<>();
        if (declared.isEmpty()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p.getParent() instanceof EntryType) && !"entry".equals(((DynamicProperty) p).getType())) {
                    declared.put(p.getName(), p instanceof BasedataProp ? "basedata" : ((DynamicProperty) p).getType());
                }
            }
        }
        declared.forEach((k, t) -> list.add("integer".equals(t) || "long".equals(t) ? new IntegerColumnDesc(k)
                : "basedata".equals(t) ? new BaseDataColumnDesc(k) : new TextColumnDesc(k)));
        return list;
    }

    /** A hyperlink not cancelled by billListHyperLinkClick: a lookup list returns the row, else the row's bill opens. */
    public void afterHyperLink(BillListHyperLinkClickEvent e) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(e, false);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        if (getListShowParameter().isLookUp()) {
            returnSelection();
        } else {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(getEntityId());
            p.setPkId(e.getCurrentRow().getPrimaryKeyValue());
            p.setStatus(OperationStatus.EDIT);
            showForm(p);
        }
    }

    /** After a click's listeners: OK of a lookup list returns the selected rows. */
    public void afterClick(String key) {
        if ("btnok".equals(key) && getListShowParameter().isLookUp()) {
            returnSelection();
        }
    }

    private void returnSelection() {
        returnDataToParent(getSelectedRows());
        close();
    }

    /** F7 of a filter field (a reference path such as sourceentitynumber.id): a lookup list of the referenced entity. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(billList, fieldName);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(e));
        IDataEntityProperty p = type.getAllFields().get(fieldName.split("\\.")[0]);
        if (p instanceof BasedataProp) {
            ListShowParameter lp = ShowFormHelper.createShowListForm(((BasedataProp) p).getRef(), true);
            lp.getListFilterParameter().getQFilters().addAll(e.getQfilters());
            showForm(lp);
        }
    }

    @Override
    protected void prepare(FormOperate op) {
        op.setListFocusRow(billList.getFocusRow());
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    /** refresh, close, export, or the data service over the selected rows (after all but close, the list reads its rows again). */
    @Override
    protected OperationResult operate(FormOperate op) {
        String key = op.getOperateKey();
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if ("close".equals(key)) {
            close();
            return result;
        }
        if ("exportlist".equals(key)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            // Export only reports the rows' text through the host, unlike the platform's list
            // export, which builds a spreadsheet file. When nothing is selected, every row bound
            // to the list is exported.
            for (Object pk : getSelectedRows().isEmpty() ? billList.getRows().stream().map(DynamicObject::getPkValue).toArray()
                    : getSelectedRows().getPrimaryKeyValues()) {
                rows.add(Store.find(getEntityId(), pk));
            }
            DynamicObject[] values = rows.toArray(new DynamicObject[0]);
            listPlugins().forEach(p -> p.afterQueryOfExport(new AfterQueryOfExportEvent(this, values)));
            Host.effect("export: " + Host.text(rows));
        } else if (!"refresh".equals(key)) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
                DynamicObject o = Store.find(getEntityId(), pk);
                if (o != null) {
                    objs.add(o);
                }
            }
            result = new OperationServiceImpl().localInvokeOperation(key, objs.toArray(new DynamicObject[0]), op.getOption());
        }
        refresh();
        return result;
    }
}
