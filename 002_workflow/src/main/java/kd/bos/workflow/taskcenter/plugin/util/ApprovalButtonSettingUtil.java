package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;

/**
 * Builds the buttons of the approval pages: their settings are collected in order, offered to the
 * page's plugins (ApprovalButtonSettingCustomEvent) and then added to the page's toolbars, a
 * button with a parent key as a dropdown item of its parent.
 */
public class ApprovalButtonSettingUtil {

    private ApprovalButtonSettingUtil() {
    }

    /**
     * Adds the setting of a button of the bar.
     */
    public static void setApprovalButtonSetting(List<ApprovalButtonSetting> settingList, String businessScene,
            String key, LocaleString title) {
        setApprovalButtonSetting(settingList, businessScene, key, title, null);
    }

    /**
     * Adds the setting of a button; with a parent key, a dropdown item of that button.
     */
    public static void setApprovalButtonSetting(List<ApprovalButtonSetting> settingList, String businessScene,
            String key, LocaleString title, String parentKey) {
        ApprovalButtonSetting setting = new ApprovalButtonSetting();
        setting.setBusinessScene(businessScene);
        setting.setKey(key);
        setting.setTitle(title);
        setting.setParentKey(parentKey);
        // The size before the add, so seq runs 0, 1, 2 in the order settings are added; addButtons
        // later sorts by it.
        setting.setSeq(settingList.size());
        settingList.add(setting);
    }

    /**
     * Adds the setting of a button of the mobile bar in its colours; its key joins the page's
     * button keys (comma separated).
     */
    public static void setApprovalButtonSettingForMBarItem(List<ApprovalButtonSetting> settingList,
            StringBuilder btnkeys, String businessScene, String title, String key, String backColor, String foreColor) {
        setApprovalButtonSettingForMBarItem(settingList, btnkeys, businessScene, title, key, backColor, foreColor, null);
    }

    /**
     * As setApprovalButtonSettingForMBarItem, with the button's picture.
     */
    public static void setApprovalButtonSettingForMBarItem(List<ApprovalButtonSetting> settingList,
            StringBuilder btnkeys, String businessScene, String title, String key, String backColor, String foreColor,
            String imageUrl) {
        setApprovalButtonSetting(settingList, businessScene, key, new LocaleString(title));
        // The setting the call above just appended is the last one in the list.
        ApprovalButtonSetting setting = settingList.get(settingList.size() - 1);
        setting.setBackColor(backColor);
        setting.setForeColor(foreColor);
        setting.setImageUrl(imageUrl);
        // Every key is followed by a comma, the last one too, e.g. "a,b,".
        btnkeys.append(key).append(',');
    }

    /**
     * Adds the setting of a dropdown item of the mobile bar's button of the parent key; its key
     * joins the page's button keys.
     */
    public static void setApprovalButtonSettingForDropdownItem(List<ApprovalButtonSetting> settingList,
            StringBuilder btnkeys, String parentKey, String businessScene, String key, String title, String imageUrl) {
        setApprovalButtonSetting(settingList, businessScene, key, new LocaleString(title), parentKey);
        // The setting just appended is the last one in the list.
        settingList.get(settingList.size() - 1).setImageUrl(imageUrl);
        btnkeys.append(key).append(',');
    }

    /**
     * Adds a button for each decision of the task's node, of the decision's type, number and
     * name.
     */
    public static void collectAppBtnSettingForDecision(List<ApprovalButtonSetting> settingList,
            TaskHandleContext context) {
        UserTask node = context.getFlowElement();
        // A task with no node, or a node without decisions, adds no button.
        List<DecisionOption> options = node == null ? null : node.getDecisionOptions();
        if (options == null) {
            return;
        }
        for (DecisionOption option : options) {
            // The decision's audit type becomes the button's scene, and its number the button's
            // key.
            setApprovalButtonSetting(settingList, option.getAuditType(), option.getNumber(),
                    new LocaleString(option.getName()));
        }
    }

    /**
     * Offers the buttons of each toolbar to the view's plugins for the scene, and returns the
     * event with what they made of them.
     */
    public static ApprovalButtonSettingCustomEvent fireCustomEvent(String scene,
            Map<String, List<ApprovalButtonSetting>> buttonSettingMap, IFormView view) {
        ApprovalButtonSettingCustomEvent event = new ApprovalButtonSettingCustomEvent(view,
                "approvalbuttonsettingcustomevent", "approvalbuttonsettingcustomevent", null, scene, buttonSettingMap);
        // The caller reads the settings back from the returned event, with whatever the plugins
        // did to them.
        view.getService(FormViewPluginProxy.class).fireCustomEvent(event);
        return event;
    }

    /**
     * Adds the buttons the event holds for the toolbar to it.
     */
    public static void addDynamicApprovalButtonSettingForPC(ApprovalButtonSettingCustomEvent event,
            String toolbarKey, IFormView view) {
        // The PC and mobile toolbars are filled the same way.
        addButtons(event, toolbarKey, view);
    }

    /**
     * Adds the buttons the event holds for the mobile toolbar to it.
     */
    public static void addDynamicApprovalButtonSettingForMob(ApprovalButtonSettingCustomEvent event,
            String toolbarKey, IFormView view) {
        addButtons(event, toolbarKey, view);
    }

    /**
     * A button of a toolbar, of the name, id and key.
     */
    public static BarItemAp getBarItemAp(String btnName, String btnId, String btnKey) {
        BarItemAp itemAp = new BarItemAp();
        itemAp.setName(new LocaleString(btnName));
        itemAp.setId(btnId);
        itemAp.setKey(btnKey);
        itemAp.setButtonStyle(1);
        itemAp.setRadius("0");
        return itemAp;
    }

    /**
     * The buttons in their order, each button of the bar with its dropdown items.
     */
    private static void addButtons(ApprovalButtonSettingCustomEvent event, String toolbarKey, IFormView view) {
        // A toolbar with no settings, or with no control of that key on the view, gets nothing.
        List<ApprovalButtonSetting> settings = event.getButtonSettingMap().get(toolbarKey);
        Toolbar toolbar = view.getControl(toolbarKey);
        if (settings == null || toolbar == null) {
            return;
        }
        // Sorts a copy, so the order of the event's list is left as it is.
        List<ApprovalButtonSetting> sorted = new ArrayList<>(settings);
        sorted.sort(Comparator.comparingInt(ApprovalButtonSetting::getSeq));
        // Keeps seq order; a second button with the same key replaces the first but stays in the
        // first one's place.
        Map<String, BarItemAp> barItems = new LinkedHashMap<>();
        for (ApprovalButtonSetting setting : sorted) {
            // A null or empty parent key makes a bar button; a setting without a title gives a
            // button without a name.
            if (setting.getParentKey() == null || setting.getParentKey().isEmpty()) {
                BarItemAp itemAp = getBarItemAp(setting.getTitle() == null ? null : setting.getTitle().getLocaleValue(),
                        setting.getKey(), setting.getKey());
                itemAp.setBackColor(setting.getBackColor());
                itemAp.setForeColor(setting.getForeColor());
                barItems.put(setting.getKey(), itemAp);
            }
        }
        // A second pass, so a dropdown item may come before its parent in seq order; an item whose
        // parent is not a bar button is dropped.
        for (ApprovalButtonSetting setting : sorted) {
            BarItemAp parent = setting.getParentKey() == null ? null : barItems.get(setting.getParentKey());
            if (parent != null) {
                DropdownItem item = new DropdownItem();
                item.setKey(setting.getKey());
                item.setTitle(new LocaleString(setting.getTitle() == null ? null : setting.getTitle().getLocaleValue()));
                parent.getDropdownItems().add(item);
            }
        }
        // Only bar buttons are added here; dropdown items go in with their parent.
        List<Map<String, Object>> items = new ArrayList<>();
        for (BarItemAp itemAp : barItems.values()) {
            items.add(itemAp.createControl());
        }
        toolbar.addControls(items);
    }
}
