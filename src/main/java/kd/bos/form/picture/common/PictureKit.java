/*
 * Removes images tied to a form record. It collects the app id, entity name, bill number and
 * client kind from the view, then passes them with the caller's removal map and primary key to the
 * image operation service.
 */
package kd.bos.form.picture.common;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.service.ServiceFactory;
import kd.bos.service.image.IImageOperateService;

public class PictureKit {
	  public static void removePicture(HashMap<String, Object> removeMap, Object pkId, IFormView view) 
	  {
	    IImageOperateService imageOperateService = ServiceFactory.getService(IImageOperateService.class);
	    String appId = view.getFormShowParameter().getFormConfig().getAppId();
	    String formId = view.getModel().getDataEntityType().getName();
	    
	    String billno = "";
	    MainEntityType dataEntityType = view.getModel().getDataEntityType();
	    // The bill number stays empty unless the entity is a bill type whose bill-number field
	    // name is non-blank.
	    if (((dataEntityType instanceof BillEntityType)) && (StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())))
	    {
	      String billNoName = ((BillEntityType)dataEntityType).getBillNo();
	      billno = view.getModel().getDataEntity().getString(billNoName);
	    }
	    // isWeb is true only when the request client is not "mobile" and the view is not a mobile
	    // view. For example, a non-mobile request shown in a mobile view gives false.
	    boolean isWeb = (!"mobile".equals(RequestContext.get().getClient())) && (!(view instanceof IMobileView));
	    imageOperateService.realRemoveImage(removeMap, appId, formId, isWeb, billno, pkId);
	  }
}
