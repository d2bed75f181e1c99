// Stand-in helper: reads entity types declared in XML (<entity number id table route kind><property name column type pk ref/></entity>; a ref property refers to rows of that entity, its type is their key's), as the system entities are.
package kd.bos.stub;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;

public class EntityXml {

	private static final Map<String, Class<?>> TYPES = Map.of("long", Long.class, "int", Integer.class, "string", String.class,
			"date", Date.class, "boolean", Boolean.class, "decimal", BigDecimal.class, "localestring", LocaleString.class);

	/** The entity types declared in the file, in order. */
	public static List<MainEntityType> read(URL url) {
		List<MainEntityType> types = new ArrayList<>();
		try (InputStream in = url.openStream()) {
			NodeList entities = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("entity");
			for (int i = 0; i < entities.getLength(); i++) {
				types.add(entityType((Element) entities.item(i)));
			}
		} catch (Exception e) {
			throw new KDException(e, new kd.bos.exception.ErrorCode("entityXml", "%s"), url);
		}
		return types;
	}

	private static MainEntityType entityType(Element entity) {
		String kind = entity.getAttribute("kind");
		MainEntityType type = "basedata".equals(kind) ? new BasedataEntityType() : "bill".equals(kind) ? new BillEntityType() : new MainEntityType();
		type.setName(attr(entity, "number"));
		type.setId(attr(entity, "id"));
		type.setAlias(attr(entity, "table"));
		type.setDBRouteKey(attr(entity, "route"));
		NodeList props = entity.getElementsByTagName("property");
		for (int i = 0; i < props.getLength(); i++) {
			Element prop = (Element) props.item(i);
			String ref = attr(prop, "ref");
			if (ref != null) {
				BasedataProp basedata = new BasedataProp();
				basedata.setBaseEntityId(ref);
				basedata.setName(attr(prop, "name"));
				basedata.setAlias(attr(prop, "column"));
				if (attr(prop, "type") != null) {
					basedata.setIdType(TYPES.get(attr(prop, "type")));
				}
				type.addProperty(basedata);
				continue;
			}
			String javaType = attr(prop, "type");
			DynamicSimpleProperty simple = new DynamicSimpleProperty(attr(prop, "name"), TYPES.get(javaType == null ? "string" : javaType));
			simple.setAlias(attr(prop, "column"));
			simple.setPrimaryKey("true".equals(attr(prop, "pk")));
			type.addProperty(simple);
		}
		return type;
	}

	private static String attr(Element element, String name) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}
}
