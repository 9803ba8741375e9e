package pelteno;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an OData V2 $metadata document. Entity types are named with their schema namespace, as
 * the entity sets name them.
 */
public class MetadataParser {

	// entity type -> name of its entity set
	public Map<String, String> entitySetNames = new LinkedHashMap<String, String>();

	// entity type -> property name (in document order) -> "Type" and "Max Length" of the property
	public Map<String, HashMap<String, HashMap<String, String>>> entityProperties = new LinkedHashMap<String, HashMap<String, HashMap<String, String>>>();

	// entity type -> names of its key properties
	public Map<String, List<String>> entityKeys = new HashMap<String, List<String>>();

	@SneakyThrows
	public MetadataParser(InputStream in) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// reject DOCTYPE declarations so no external entities are resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc;
		try {
			doc = factory.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		NodeList schemas = doc.getElementsByTagNameNS("*", "Schema");
		for (int i = 0; i < schemas.getLength(); i++) {
			Element schema = (Element) schemas.item(i);
			NodeList types = schema.getElementsByTagNameNS("*", "EntityType");
			for (int j = 0; j < types.getLength(); j++) {
				Element type = (Element) types.item(j);
				String typeName = schema.getAttribute("Namespace") + "." + type.getAttribute("Name");
				HashMap<String, HashMap<String, String>> props = new LinkedHashMap<String, HashMap<String, String>>();
				NodeList nodes = type.getElementsByTagNameNS("*", "Property");
				for (int k = 0; k < nodes.getLength(); k++) {
					Element p = (Element) nodes.item(k);
					HashMap<String, String> attrs = new HashMap<String, String>();
					attrs.put("Type", p.getAttribute("Type"));
					// the readers take the length under "Max Length"
					if (p.hasAttribute("MaxLength"))
						attrs.put("Max Length", p.getAttribute("MaxLength"));
					props.put(p.getAttribute("Name"), attrs);
				}
				List<String> keys = new ArrayList<String>();
				nodes = type.getElementsByTagNameNS("*", "PropertyRef");
				for (int k = 0; k < nodes.getLength(); k++)
					keys.add(((Element) nodes.item(k)).getAttribute("Name"));
				entityProperties.put(typeName, props);
				entityKeys.put(typeName, keys);
			}
			NodeList sets = schema.getElementsByTagNameNS("*", "EntitySet");
			for (int j = 0; j < sets.getLength(); j++) {
				Element set = (Element) sets.item(j);
				entitySetNames.put(set.getAttribute("EntityType"), set.getAttribute("Name"));
			}
		}
	}

	/**
	 * Sets the table's entity set as the service spells it: the one named by the table part of
	 * its name, in any case.
	 */
	public void populate(TableInfo table) {
		for (String set : entitySetNames.values())
			if (set.equalsIgnoreCase(table.table)) {
				table.entityName = set;
				return;
			}
		throw new TaskException(ErrorCode.UNKNOWN_ERROR, "No entity set " + table.table + " in service " + table.entitySet);
	}
}
