// Stand-in of the platform's kd.bos.form.IFormView.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Declares only part of the platform's IFormView, whose many other methods are absent from this
 * stub.
 */
public interface IFormView {
    String getPageId();

    String getFormId();

    IFormView getView(String pageId);

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void invokeOperation(String operateKey);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer millis);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    IFormView getViewNoPlugin(String pageId);

    void showLoading(LocaleString message);

    void hideLoading();

    void showConfirm(String message, MessageBoxOptions options);
}
