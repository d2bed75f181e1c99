// Stand-in for the platform that hosts this module: loads the module's registrations, registers the demo forms and plays the web client's requests, read as JSON lines on standard input.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Icon;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.AttachmentMobTableColumn;
import kd.bos.form.picture.common.PictureKit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.PrintTimeField;
import kd.bos.metadata.entity.businessfield.PrintUserField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.ImageListAp;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.test.TestAttachmentUrlRef;
import kd.svc.metadata.control.AppNavigationMenuAp;
import kd.svc.metadata.control.HomePageSideBarAp;
import kd.svc.metadata.control.ThemeEditorAp;
import kd.svc.metadata.control.ThemeOperationBarAp;

public class Host {

	public static final String DEMO_BILL = "demo_bill";

	public static final String REF_TEST = "demo_bill_reftest";

	private FormView view;

	public static void main(String[] args) throws Exception {
		boot();
		Host host = new Host();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) {
				System.out.println(host.handle(line));
			}
		}
	}

	/**
	 * The platform's boot: the module's registrations, the request context from the settings, its
	 * user, the demo bill form, a
	 * copy of it whose plugin binds its attachments to another bill (demo_bill_reftest), and the
	 * forms that the module opens.
	 */
	public static void boot() {
		for (String registration : new String[] {"kd.svc.ControlTypes", "kd.svc.EntityItemTypes"}) {
			try {
				Class.forName(registration);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		RequestContext.set(new RequestContext(Settings.all()));
		if (BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user") == null) {
			DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
			user.set("id", RequestContext.get().getCurrUserId());
			user.set("number", RequestContext.get().getUserName());
			user.set("name", RequestContext.get().getUserName());
			SaveServiceHelper.save(new DynamicObject[] {user});
		}
		Forms.register(demoBill(DEMO_BILL));
		FormMetadata refTest = demoBill(REF_TEST);
		Plugin plugin = new Plugin();
		plugin.setClassName(TestAttachmentUrlRef.class.getName());
		refTest.getPlugins().add(plugin);
		Forms.register(refTest);
		Forms.register(uploadDialog("bos_entryattach_upload"));
		Forms.register(uploadDialog("bos_mobtb_attfield_upload"));
		for (String shownOnly : new String[] {"bos_file_encrypt_confirm", "attachment_preview_newtab"}) {
			FormMetadata form = new FormMetadata();
			form.setId(shownOnly);
			form.setKey(shownOnly);
			Forms.register(form);
		}
	}

	private static FormMetadata demoBill(String number) {
		FormMetadata meta = new FormMetadata();
		meta.setId(number);
		meta.setKey(number);
		meta.setAppId("demo");
		meta.setEntityMetadata(demoEntity(number));
		add(meta, new AppNavigationMenuAp(), "appnavigationmenu");
		add(meta, new HomePageSideBarAp(), "homepagesidebar");
		add(meta, new ThemeEditorAp(), "themeeditor");
		add(meta, new ThemeOperationBarAp(), "themeoperationbar");
		AttachmentPanelAp panel = new AttachmentPanelAp();
		panel.setAttachmentCount("attachmentcount");
		panel.setDragAtm(true);
		add(meta, panel, "attachmentpanel");
		ImageAp image = new ImageAp();
		image.setImageKey("logo.png");
		add(meta, image, "image");
		add(meta, new ImageListAp(), "imagelist");
		// The module has no designer classes of its own for the icon control and the entry grids.
		add(meta, runtime(Icon::new), "icon");
		add(meta, runtime(EntryGrid::new), "entryentity");
		add(meta, runtime(SubEntryGrid::new), "subentryentity");
		// The mobile table's attachment column, bound to the entry's attachment field.
		add(meta, runtime(() -> {
			AttachmentMobTableColumn column = new AttachmentMobTableColumn();
			column.setMobTableField("entryattachment");
			return column;
		}), "mobentryattachment");
		return meta;
	}

	private static <T extends Control> ControlAp<T> runtime(Supplier<T> control) {
		return new ControlAp<T>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected T createRuntimeControl() {
				return control.get();
			}
		};
	}

	private static EntityMetadata demoEntity(String number) {
		EntityMetadata entity = new EntityMetadata();
		entity.setId(number + "_entity");
		entity.setKey(number);
		Entity<Object, Object> header = entity(entity, new Entity<>(), number, "t_" + number);
		add(header, new PrintTimeField(), "printtime");
		add(header, new PrintUserField(), "printuser");
		add(header, new AttachmentCountField(), "attachmentcount");
		PictureField picture = new PictureField();
		ThumbnailsParameter small = new ThumbnailsParameter();
		small.setThumbnailsTag("small");
		small.setScale(50);
		picture.setThumbnailsParam(new ArrayList<>(List.of(small)));
		picture.setBackgroundImgKey("bg.png");
		picture.setDefaultImgKey("default.png");
		add(header, picture, "picture");
		add(header, new IconField(), "iconfield");
		AttachmentField attachments = attachmentField("t_" + number + "_att");
		attachments.setDragAtm(true);
		add(header, attachments, "attachmentfield");
		Entity<Object, Object> entry = entity(entity, new Entity<>(), "entryentity", "t_" + number + "_entry");
		add(entry, attachmentField("t_" + number + "_entryatt"), "entryattachment");
		SubEntryEntity subEntry = entity(entity, new SubEntryEntity(), "subentryentity", "t_" + number + "_subentry");
		subEntry.setParentEntryId("entryentity");
		add(subEntry, attachmentField("t_" + number + "_subentryatt"), "subentryattachment");
		return entity;
	}

	/** An upload dialog: a form without a table, holding one attachment field. */
	private static FormMetadata uploadDialog(String number) {
		FormMetadata meta = new FormMetadata();
		meta.setId(number);
		meta.setKey(number);
		EntityMetadata entity = new EntityMetadata();
		entity.setId(number + "_entity");
		entity.setKey(number);
		add(entity(entity, new Entity<>(), number, null), attachmentField(null), "attachmentfield");
		meta.setEntityMetadata(entity);
		return meta;
	}

	private static <E extends Entity<?, ?>> E entity(EntityMetadata meta, E entity, String key, String table) {
		entity.setId(key);
		entity.setKey(key);
		entity.setTableName(table);
		meta.getEntitys().add(entity);
		return entity;
	}

	private static AttachmentField attachmentField(String table) {
		AttachmentField field = new AttachmentField();
		field.setTableName(table);
		return field;
	}

	private static void add(Entity<?, ?> entity, EntityItem<?> item, String key) {
		item.setId(key);
		item.setKey(key);
		entity.getItems().add(item);
	}

	private static void add(FormMetadata meta, ControlAp<?> ap, String key) {
		ap.setKey(key);
		meta.getItems().add(ap);
	}

	/** Handles one request line and answers with one JSON line. */
	public String handle(String line) {
		Map<String, Object> out = new LinkedHashMap<>();
		try {
			JSONObject request = JSON.parseObject(line);
			if (request.containsKey("open")) {
				view = Forms.open(request.getString("open"), request.get("pk"));
				view.updateView();
				out.put("pageId", view.getPageId());
			} else if (request.containsKey("tempfile")) {
				byte[] content = request.getString("text").getBytes(StandardCharsets.UTF_8);
				out.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(request.getString("tempfile"), content, 7200));
				out.put("size", content.length);
			} else if ("save".equals(request.getString("op"))) {
				out.put("pk", save());
			} else if ("newentry".equals(request.getString("op"))) {
				((BillModel) view.getModel()).createNewEntryRow(request.getString("entry"));
				out.put("row", view.getModel().getEntryCurrentRowIndex(request.getString("entry")));
			} else if (request.containsKey("close")) {
				closeShownForm(request.getString("close"), plain(request.get("returnData")));
			} else if (request.containsKey("key")) {
				List<Object> args = request.containsKey("args") ? (List<Object>) plain(request.getJSONArray("args")) : new ArrayList<>();
				out.put("returned", call(request.getString("key"), request.getString("method"), args));
			} else {
				throw new IllegalArgumentException("unknown request: " + line);
			}
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			out.put("error", ExceptionUtils.getRootCause(cause).toString());
		}
		out.put("actions", view == null ? new ArrayList<>() : view.getClient().drain());
		return JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect);
	}

	/**
	 * A value that the client sent, as the platform hands it to controls: objects as HashMaps (an
	 * object of texts by language as a LocaleString), arrays as ArrayLists, nested ones too.
	 */
	private static Object plain(Object value) {
		if (value instanceof Map) {
			Map<?, ?> source = (Map<?, ?>) value;
			boolean text = !source.isEmpty() && source.keySet().stream().allMatch(k -> EnumUtils.isValidEnum(Lang.class, k.toString()));
			Map<Object, Object> map = text ? (Map) new LocaleString() : new HashMap<>();
			source.forEach((k, v) -> map.put(k, plain(v)));
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			((List<?>) value).forEach(item -> list.add(plain(item)));
			return list;
		}
		return value;
	}

	/** The open view. */
	public FormView getView() {
		return view;
	}

	/**
	 * The host's save operation: saves the open bill (with its attachment-field rows) through the
	 * ORM, hands the page's temporary panel and field attachments to the module, carries out the
	 * page's queued picture removals, shows the saved
	 * bill, tells the form's plugins, and gives the bill's key.
	 */
	public Object save() {
		DynamicObject bill = view.getModel().getDataEntity();
		SaveServiceHelper.save(new DynamicObject[] {bill});
		Object pk = bill.getPkValue();
		String formId = view.getEntityId();
		String tempCache = "TampAttCache" + view.getPageId();
		if (view.getPageCache().get(tempCache) != null) {
			Map<String, Object> attachments = SerializationUtils.fromJsonString(view.getPageCache().get(tempCache), Map.class);
			AttachmentServiceHelper.saveTempAttachments(formId, pk, FormMetadataCache.getFormConfig(formId).getAppId(), attachments);
			view.getPageCache().remove(tempCache);
		}
		if (AttachmentFieldServiceHelper.checkIfHasAttProp(formId)) {
			Map<String, Object> page = new LinkedHashMap<>();
			page.put("PkId", pk);
			page.put("PageId", view.getPageId());
			page.put("BillNo", bill.getString("billno"));
			AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(page));
		}
		String removals = "TempRemoveCache" + view.getPageId();
		if (view.getPageCache().get(removals) != null) {
			for (Object removal : SerializationUtils.fromJsonString(view.getPageCache().get(removals), List.class)) {
				PictureKit.removePicture(new HashMap<>((Map<String, Object>) removal), pk, view);
			}
			view.getPageCache().remove(removals);
		}
		((BillModel) view.getModel()).load(pk);
		view.updateView();
		for (AbstractFormPlugin plugin : view.getPlugins()) {
			plugin.afterDoOperation(new AfterDoOperationEventArgs("save", new OperationResult(true)));
		}
		return pk;
	}

	/** Closes the last form of this number that the view showed, with what it returns. */
	private void closeShownForm(String formId, Object returnData) throws ReflectiveOperationException {
		List<FormShowParameter> shown = view.getShownForms();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (formId.equals(shown.get(i).getFormId())) {
				view.closeShownForm(shown.get(i), returnData);
				return;
			}
		}
		throw new IllegalArgumentException("no form " + formId + " was shown");
	}

	/** Calls a control's public method by name, as the client does. */
	private Object call(String key, String method, List<Object> args) throws Exception {
		if (view == null) {
			throw new IllegalStateException("no form is open");
		}
		Control control = view.getControl(key);
		if (control == null) {
			throw new IllegalArgumentException("no control " + key);
		}
		for (boolean exact : new boolean[] {true, false}) {
			for (Method m : control.getClass().getMethods()) {
				Object[] values = m.getName().equals(method) && m.getParameterCount() == args.size() ? values(m, args, exact) : null;
				if (values != null) {
					return m.invoke(control, values);
				}
			}
		}
		throw new IllegalArgumentException("no method " + method + " with " + args.size() + " arguments on " + key);
	}

	/** The arguments as the method's parameter types: as they are, or converted; null when they do not fit. */
	private static Object[] values(Method m, List<Object> args, boolean exact) {
		Object[] values = new Object[args.size()];
		for (int i = 0; i < values.length; i++) {
			Class<?> type = m.getParameterTypes()[i];
			Object value = args.get(i);
			if (value == null || ClassUtils.primitiveToWrapper(type).isInstance(value)) {
				values[i] = value;
			} else if (exact) {
				return null;
			} else {
				try {
					values[i] = JSON.parseObject(JSON.toJSONString(value), type);
				} catch (RuntimeException e) {
					return null;
				}
			}
		}
		return values;
	}
}
