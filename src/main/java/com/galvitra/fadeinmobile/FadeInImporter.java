package com.galvitra.fadeinmobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Turns a .fadein document into the app's .data, .html and .fadein files in the data folder: the
 * inverse of ShareExporter, which rebuilds document.xml from the .data and .html files.
 */
class FadeInImporter extends FadeInDocument {

	// text run attributes and the tags (with the attribute holding their value) that ShareExporter.collectRuns reads
	private static final String[][] RUN_TAGS = {
			{"bold", "b", ""}, {"italic", "i", ""}, {"underline", "u", ""}, {"strikethrough", "s", ""},
			{"link", "a", "href"}, {"size", "size", "value"}, {"font", "font", "value"},
			{"color", "color", "value"}, {"bgcolor", "bgcolor", "value"}, {"revision", "rev", "value"}};

	private final HashSet<Element> dualDialogue = new HashSet<>();

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// attributes as XML text (" key=\"value\"..."), skipping the given names
	private static String attributeText(Element element, String... skip) {
		StringBuilder text = new StringBuilder();
		for (Attribute attribute : element.attributes()) {
			if (Arrays.asList(skip).contains(attribute.getKey())) continue;
			text.append(" ").append(attribute.getKey()).append("=\"").append(escapeXml(attribute.getValue())).append("\"");
		}
		return text.toString();
	}

	private static String baseStyle(Element para) {
		Element style = para.selectFirst("> style");
		if (style == null) return "";
		return style.hasAttr("basestyle") ? style.attr("basestyle") : style.attr("basestylename");
	}

	// the paragraph class: its base style without spaces, or the first style's class
	private String className(String base) {
		int index = styles.indexOf(base);
		return styles.get(index >= 0 ? index : 0).replace(" ", "");
	}

	// ShareExporter.markDualDialogue gives dualdialogue to the Character before one ending in '^'
	private boolean markDualDialogue(Element para) {
		Element next = para.nextElementSibling();
		while (next != null) {
			String nextClass = className(baseStyle(next));
			if (nextClass.equals("Character")) {
				dualDialogue.add(next);
				return true;
			} else if (!nextClass.equals("Parenthetical") && !nextClass.equals("Dialogue")) {
				break;
			}
			next = next.nextElementSibling();
		}
		return false;
	}

	private static String runHtml(String text) {
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return text.replace("  ", "&nbsp; ").replace("\n", "<br>");
	}

	private String paragraphHtml(Element para) {
		String base = baseStyle(para);
		String classname = className(base);
		String paraStyle = "";
		String align = "";
		Element style = para.selectFirst("> style");
		if (style != null) {
			align = style.attr("align");
			boolean dual = classname.equals("Character") && style.attr("dualdialogue").equals("1") && markDualDialogue(para);
			paraStyle = attributeText(style, "basestyle", "basestylename", align.equals("center") ? "align" : "", dual ? "dualdialogue" : "");
		}

		// text runs and images as {opening tags, text, closing tags}; marks, versions and other data apart
		ArrayList<String[]> runs = new ArrayList<>();
		StringBuilder markData = new StringBuilder(), versionData = new StringBuilder(), otherData = new StringBuilder();
		for (Element child : para.children()) {
			String name = child.tagName();
			if (name.equals("style")) {
				continue;
			} else if (name.equals("text")) {
				StringBuilder open = new StringBuilder(), close = new StringBuilder();
				for (Attribute attribute : child.attributes()) {
					for (String[] tag : RUN_TAGS) {
						if (!attribute.getKey().equals(tag[0])) continue;
						open.append("<").append(tag[1]);
						if (!tag[2].isEmpty()) {
							open.append(" ").append(tag[2]).append("=\"").append(escapeXml(attribute.getValue())).append("\"");
						}
						open.append(">");
						close.insert(0, "</" + tag[1] + ">");
					}
				}
				runs.add(new String[] {open.toString(), child.wholeText(), close.toString()});
			} else if (name.equals("image")) {
				runs.add(new String[] {String.format("<img src=\"%s\" scale=\"%s\">", escapeXml(child.attr("src")), escapeXml(child.attr("scale"))), "", ""});
			} else {
				// marks and notes are the editor's (script.js keeps a note in data-markdata)
				StringBuilder data = name.equals("mark") || name.equals("note") ? markData : name.startsWith("version") ? versionData : otherData;
				data.append(data.length() > 0 ? "\n" : "").append(child.outerHtml());
			}
		}

		// the exporter trims these parentheses and this '^'
		if (classname.equals("Parenthetical")) {
			if (runs.isEmpty()) runs.add(new String[] {"", "", ""});
			runs.get(0)[1] = "(" + runs.get(0)[1];
			runs.get(runs.size() - 1)[1] += ")";
		}
		if (dualDialogue.contains(para)) {
			if (runs.isEmpty()) runs.add(new String[] {"", "", ""});
			runs.get(runs.size() - 1)[1] += "^";
		}

		StringBuilder html = new StringBuilder("<p class=\"").append(classname).append("\"");
		String[][] attributes = {
				{"data-paradata", attributeText(para)}, {"data-parastyle", paraStyle},
				{"data-customstyle", styles.contains(base) ? "" : base}, {"data-markdata", markData.toString()},
				{"data-versiondata", versionData.toString()}, {"data-fadeindata", otherData.toString()}};
		for (String[] attribute : attributes) {
			if (!attribute[1].isEmpty()) {
				html.append(" ").append(attribute[0]).append("=\"").append(DocumentUtil.urlEncode(attribute[1])).append("\"");
			}
		}
		if (align.equals("center")) {
			html.append(" style=\"text-align: center\"");
		}
		html.append(">");
		StringBuilder content = new StringBuilder();
		for (String[] run : runs) {
			content.append(run[0]).append(runHtml(run[1])).append(run[2]);
		}
		// an empty paragraph keeps a non-breaking space, which the exporter reads as empty
		html.append(content.length() > 0 ? content.toString() : "&nbsp;").append("</p>\n");
		return html.toString();
	}

	// list entries with their name and the element itself
	private static JSONArray recordList(Element list, String itemName) throws JSONException {
		JSONArray items = new JSONArray();
		if (list != null) {
			for (Element element : list.getElementsByTag(itemName)) {
				items.put(new JSONObject().put("name", element.attr("name")).put("data", element.outerHtml()));
			}
		}
		return items;
	}

	private static void putBlock(JSONObject json, String key, Element block) throws JSONException {
		if (block != null) {
			json.put(key, block.outerHtml());
		}
	}

	boolean importFile(File source, DocumentItem item) {
		if (item.name.toLowerCase().endsWith(".fadein")) {
			item.name = item.name.substring(0, item.name.length() - ".fadein".length());
		}
		Logger.debug("FIImporter", "importFile: " + source.getPath() + " as " + item.name);

		JSONObject json = new JSONObject();
		StringBuilder html = new StringBuilder();
		try {
			// read document.xml
			Document xml;
			ZipFile zip = new ZipFile(source);
			try {
				ZipEntry entry = zip.getEntry("document.xml");
				if (entry == null) {
					Logger.error("FIImporter", "importFile: no document.xml in " + source.getPath());
					return false;
				}
				InputStream input = zip.getInputStream(entry);
				try {
					xml = Jsoup.parse(input, "UTF-8", "", Parser.xmlParser());
				} finally {
					input.close();
				}
			} finally {
				zip.close();
			}
			xml.outputSettings().prettyPrint(false);
			Element document = xml.selectFirst("document");
			if (document == null) {
				Logger.error("FIImporter", "importFile: no document in " + source.getPath());
				return false;
			}

			// document data
			documentType = document.attr("type");
			try {
				documentVersion = Integer.parseInt(document.attr("version").trim());
			} catch (NumberFormatException e) {
				Logger.warn("FIImporter", "importFile: document version: " + document.attr("version"));
			}
			json.put("document_type", documentType);
			json.put("document_version", documentVersion);
			json.put("revision", revision);
			json.put("styles", new JSONArray(styles));
			putBlock(json, "info", document.selectFirst("> info"));
			putBlock(json, "settings", document.selectFirst("> settings"));
			putBlock(json, "fadein_settings", document.selectFirst("> fadein_settings"));
			putBlock(json, "styleData", document.selectFirst("> styles"));
			putBlock(json, "titlepage", document.selectFirst("> titlepage"));
			putBlock(json, "spelling", document.selectFirst("> spelling"));

			// document lists
			Element lists = document.selectFirst("> lists");
			JSONObject jsonLists = new JSONObject();
			jsonLists.put("characters", recordList(lists == null ? null : lists.selectFirst("> characters"), "character"));
			jsonLists.put("locations", recordList(lists == null ? null : lists.selectFirst("> locations"), "location"));
			String[][] nameLists = {{"scene_intros", "scene_intro"}, {"scene_times", "scene_time"}, {"extensions", "extension"}, {"transitions", "transition"}};
			for (String[] nameList : nameLists) {
				Element list = lists == null ? null : lists.selectFirst("> " + nameList[0]);
				if (list != null) {
					JSONArray names = new JSONArray();
					for (Element element : list.getElementsByTag(nameList[1])) {
						names.put(element.attr("name"));
					}
					jsonLists.put(nameList[0], names);
				}
			}
			json.put("lists", jsonLists);
			if (lists != null) {
				putBlock(json, "revision_colors", lists.selectFirst("> revision_colors"));
				putBlock(json, "tag_categories", lists.selectFirst("> tag_categories"));
				putBlock(json, "highlight_rules", lists.selectFirst("> highlight_rules"));
			}

			// where the document came from, read back by FileActivity.updateListView
			json.put("source", item.originName);
			json.put("sourceID", item.notes);
			json.put("sourcePath", item.previewName);
			json.put("sourceRevision", item.thumbnail);
			json.put("sourceTime", item.modifiedTime);

			// document page
			html.append(TemplateHelper.htmlHeader()).append(TemplateHelper.bodyStart()).append(TemplateHelper.scriptStart());
			Element paragraphs = document.selectFirst("> paragraphs");
			if (paragraphs != null) {
				for (Element para : paragraphs.getElementsByTag("para")) {
					html.append(paragraphHtml(para));
				}
			}
			html.append(TemplateHelper.scriptEnd()).append(TemplateHelper.htmlFooter());
		} catch (IOException e) {
			Logger.error("FIImporter", "importFile: IOException: " + e);
			return false;
		} catch (JSONException e) {
			Logger.error("FIImporter", "importFile: JSONException: " + e);
			return false;
		}

		// write the document, replacing one of that name
		File fadeinFile = new File(AppState.getInstance().dataDir, item.name + ".fadein");
		File dataFile = new File(AppState.getInstance().dataDir, item.name + ".data");
		File htmlFile = new File(AppState.getInstance().dataDir, item.name + ".html");
		if (DocumentUtil.copyFile(source, fadeinFile)
				&& DocumentUtil.writeJson(dataFile.getPath(), json)
				&& DocumentUtil.writeText(htmlFile.getPath(), html.toString())) {
			return true;
		}
		fadeinFile.delete();
		dataFile.delete();
		htmlFile.delete();
		return false;
	}
}
