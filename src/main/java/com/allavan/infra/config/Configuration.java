/*
 * Reads an XML file of configuration, module, group and configValue elements into Module and Group
 * objects held in memory, and writes them back on save. The constructor parses the whole file at
 * once. Callers change values through Module and then call save, which rebuilds the document from
 * those objects alone and overwrites the file. Anything the objects do not hold, such as other
 * attributes or comments, is not written back.
 */
package com.allavan.infra.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML 配置文件：configuration / module / group / configValue
 */
public class Configuration {
    private File file;
    private Module[] modules;

    public Configuration(String fileLocation) {
        file = new File(fileLocation);
        try {
            // Any failure, from a missing file to bad XML, ends up in the catch below.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            // getElementsByTagName matches descendants at any depth, not only direct children.
            NodeList moduleNodes = root.getElementsByTagName("module");
            modules = new Module[moduleNodes.getLength()];
            for (int i = 0; i < modules.length; i++) {
                Element moduleElement = (Element) moduleNodes.item(i);
                modules[i] = new Module(moduleElement.getAttribute("name"));
                NodeList groupNodes = moduleElement.getElementsByTagName("group");
                for (int j = 0; j < groupNodes.getLength(); j++) {
                    Element groupElement = (Element) groupNodes.item(j);
                    // group returns the existing Group for a repeated name, so two groups with one
                    // name merge, and a later configValue with the same key overwrites the earlier
                    // one.
                    Group group = modules[i].group(groupElement.getAttribute("name"));
                    NodeList valueNodes = groupElement.getElementsByTagName("configValue");
                    for (int k = 0; k < valueNodes.getLength(); k++) {
                        Element valueElement = (Element) valueNodes.item(k);
                        // A missing key attribute reads as an empty string under DOM rules.
                        group.values.put(valueElement.getAttribute("key"), valueElement.getTextContent());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read configuration file '" + fileLocation + "'", e);
        }
    }

    public Module[] getModules() {
        return modules;
    }

    public void save() {
        try {
            // The document is built fresh, so only the modules, groups and values in memory
            // survive a save.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element root = (Element) doc.appendChild(doc.createElement("configuration"));
            for (Module module : modules) {
                Element moduleElement = (Element) root.appendChild(doc.createElement("module"));
                moduleElement.setAttribute("name", module.name);
                for (Entry<String, Group> group : module.groups.entrySet()) {
                    Element groupElement = (Element) moduleElement.appendChild(doc.createElement("group"));
                    groupElement.setAttribute("name", group.getKey());
                    for (Entry<String, String> value : group.getValue().values.entrySet()) {
                        Element valueElement = (Element) groupElement.appendChild(doc.createElement("configValue"));
                        valueElement.setAttribute("key", value.getKey());
                        valueElement.setTextContent(value.getValue());
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Four spaces per indent level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // Writes over the file in place.
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new IllegalStateException("cannot save configuration file '" + file + "'", e);
        }
    }

    public static class Module {
        private String name;
        /**
         * LinkedHashMap keeps groups in insertion order, so save writes them in file order with
         * new groups last.
         */
        private Map<String, Group> groups = new LinkedHashMap<String, Group>();

        public Module(String name) {
            this.name = name;
        }

        /**
         * Returns the live map; changes to it change what save writes.
         */
        public Map<String, Group> getGroups() {
            return groups;
        }

        public String[] groupNames() {
            return groups.keySet().toArray(new String[groups.size()]);
        }

        public void deleteGroup(String groupName) {
            groups.remove(groupName);
        }

        /**
         * A null value leaves any existing value in place, but the group is still created if it
         * was absent.
         */
        public void setValue(String groupName, String key, String value) {
            Group group = group(groupName);
            if (value != null) {
                group.values.put(key, value);
            }
        }

        /**
         * Get-or-create: an unknown name adds an empty group to the module.
         */
        private Group group(String groupName) {
            Group group = groups.get(groupName);
            if (group == null) {
                group = new Group();
                groups.put(groupName, group);
            }
            return group;
        }
    }

    public static class Group {
        private Map<String, String> values = new LinkedHashMap<String, String>();

        /**
         * Returns null when the key is absent.
         */
        public String getConfigValue(String key) {
            return values.get(key);
        }
    }
}
