// Stand-in for the host platform's form view: what a plugin asks of its form and of the client.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Declares only method signatures; what each call does depends wholly on the implementing class.
 */
public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    String getServiceAppId(String pageId);

    void addPlugin(IFormPlugin plugin);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateControlMetadata(String key, Map<String, Object> props);

    void updateView();

    void updateView(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showMessage(String message);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener callBack);

    void showErrMessage(String detail, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showFieldTip(FieldTip fieldTip);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String name, int milliseconds);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void activate();

    void close();
}
