package com.galvitra.fadeinmobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ShareExporter extends FadeInDocument {
	JSONObject documentJson;
	private org.jsoup.nodes.Document htmlDoc;
	private StringBuilder output;
	private ArrayList<String> paragraphTexts;
	private ArrayList<String> paragraphStyles;

	private String trimParens(String s, int where) {
		if (where != 2 && s.length() > 0 && s.startsWith("(")) {
			s = s.substring(1);
		}
		if (where != 1 && s.length() > 0 && s.endsWith(")")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private String escapeXml(String s) {
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		s = s.replace("\"", "&quot;");
		return s;
	}

	// Export item list to XML document
	private void appendJsonList(JSONObject json, String listName, String itemName) {
		JSONArray list = json.optJSONArray(listName);
		if (list == null) {
			return;
		}
		output.append("<").append(listName).append(">\n");
		for (int i = 0; i < list.length(); i++) {
			String item = escapeXml(list.optString(i));
			output.append("<").append(itemName).append(" name=\"").append(item).append("\"/>\n");
		}
		output.append("</").append(listName).append(">\n");
	}

	// Export character/location lists to XML document
	private void writeCharacterLists() {
		output.append("<characters>\n");
		for (Record item : characters) {
			String itemName = escapeXml(item.key);
			output.append("<character name=\"").append(itemName).append("\"");
			for (org.jsoup.nodes.Attribute property : org.jsoup.Jsoup.parse(item.value, "", org.jsoup.parser.Parser.xmlParser()).getAllElements().last().attributes().asList()) {
				if (!property.getKey().equals("name")) {
					String text = escapeXml(property.getValue());
					output.append(String.format(" %s=\"%s\"", property.getKey(), text));
				}
			}
			output.append("/>\n");
		}
		output.append("</characters>\n");
		output.append("<locations>\n");
		for (Record item : locations) {
			String itemName = escapeXml(item.key);
			output.append("<location name=\"").append(itemName).append("\"");
			for (org.jsoup.nodes.Attribute property : org.jsoup.Jsoup.parse(item.value, "", org.jsoup.parser.Parser.xmlParser()).getAllElements().last().attributes().asList()) {
				if (!property.getKey().equals("name")) {
					String text = escapeXml(property.getValue());
					output.append(String.format(" %s=\"%s\"", property.getKey(), text));
				}
			}
			output.append("/>\n");
		}
		output.append("</locations>\n");
	}

	// Export character/location and other lists to XML document
	private void writeLists() {
		JSONObject jsonLists = documentJson.optJSONObject("lists");
		if (jsonLists == null) {
			return;
		}
		output.append("<lists>\n");
		writeCharacterLists();
		appendJsonList(jsonLists, "scene_intros", "scene_intro");
		appendJsonList(jsonLists, "scene_times", "scene_time");
		appendJsonList(jsonLists, "extensions", "extension");
		appendJsonList(jsonLists, "transitions", "transition");
		String metadata = documentJson.optString("revision_colors");
		output.append(metadata).append("\n");
		metadata = documentJson.optString("tag_categories");
		output.append(metadata).append("\n");
		metadata = documentJson.optString("highlight_rules");
		output.append(metadata).append("\n");
		output.append("</lists>\n");
	}

	// Export paragraphs to XML document
	private void writeParagraphs() {
		ArrayList<org.jsoup.nodes.Element> paraList = htmlDoc.getElementsByTag("p");
		Matcher regexMatcher;
		Pattern regex = Pattern.compile(".*text-align[ ]*:[ ]*([^;]*).*");
		for (org.jsoup.nodes.Element para : paraList) {
			if (para.id().equals("start")) { continue; }
			if (para.id().equals("end"))   { break; }
			String paraMetadata = para.attr("data-paradata");
			String paraMarkData = para.attr("data-markdata");
			String paraVersionData = para.attr("data-versiondata");
			String paraSomeData = para.attr("data-fadeindata");
			String classname = para.className();
			String paraStyle = para.attr("data-parastyle");
			String baseStyle = para.attr("data-customstyle");

			// extract paragraph align
			String align = "";
			String styleString = para.attr("style");
			String sAlign;
			try {
				regexMatcher = regex.matcher(styleString);
				if (regexMatcher.matches() && regexMatcher.group(1) != null) {
					align = regexMatcher.group(1);
				}
			} catch (IllegalStateException e) {
				Logger.error("FIExporter", "exportParagraphs: IllegalStateException in Matcher");
			}

			// fix base style
			if (!baseStyle.isEmpty()) {
				sAlign = DocumentUtil.urlDecode(baseStyle);
			}
			else if (classname.contains("SceneHeading")) {
				sAlign = styles.get(1);
			}
			else if (classname.contains("Action")) {
				sAlign = styles.get(2);
			}
			else if (classname.contains("Character")) {
				sAlign = styles.get(3);
			}
			else if (classname.contains("Parenthetical")) {
				sAlign = styles.get(4);
			}
			else if (classname.contains("Dialogue")) {
				sAlign = styles.get(5);
			}
			else if (classname.contains("Transition")) {
				sAlign = styles.get(6);
			}
			else if (classname.contains("Shot")) {
				sAlign = styles.get(7);
			}
			else {
				sAlign = styles.get(0);
			}

			// save paragraph metadata
			paraMetadata = paraMetadata.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
			paraSomeData = paraSomeData.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
			paraStyle = paraStyle.replace("{{{lT}}}", "<").replace("{{{gT}}}", ">");
			output.append("\t<para").append(DocumentUtil.urlDecode(paraMetadata));
			if (documentJson.optInt("document_version", 0) >= 40) {
				output.append(">\n\t\t<style basestyle=\"").append(sAlign).append("\"");
			} else {
				output.append(">\n\t\t<style basestylename=\"").append(sAlign).append("\"");
			}
			output.append(DocumentUtil.urlDecode(paraStyle));
			if (align != null && align.equals("center")) {
				output.append(" align=\"center\"");
			}
			output.append("/>\n");

			// save paragraph text/styles
			collectRuns(para, "");

			// save paragraph text
			if (paragraphTexts.size() == 0) {
				paragraphTexts.add("");
				paragraphStyles.add("");
			}
			if (paragraphTexts.size() == 1 && paragraphTexts.get(0).equals("\u00A0")) {
				paragraphTexts.set(0, "");
			}
			if (sAlign.equals(styles.get(4))) {
				paragraphTexts.set(0, trimParens(paragraphTexts.get(0), 1));
				paragraphTexts.set(paragraphTexts.size() - 1, trimParens(paragraphTexts.get(paragraphTexts.size() - 1), 2));
			}
			for (int i = 0; i < paragraphTexts.size(); i++) {
				if (paragraphTexts.get(i).startsWith("img/") && paragraphStyles.get(i).startsWith("scale/")) {
					String src = paragraphTexts.get(i).substring(4);
					String scale = paragraphStyles.get(i).substring(6);
					output.append(String.format("\t\t<image src=\"%s\" scale=\"%s\"/>\n", src, scale));
				} else {
					output.append("\t\t<text").append(paragraphStyles.get(i)).append(">");
					output.append(paragraphTexts.get(i));
					output.append("</text>\n");
				}
			}

			// save paragraph data
			if (!paraMarkData.isEmpty()) {
				paraMarkData = DocumentUtil.urlDecode(paraMarkData);
				output.append(paraMarkData).append("\n");
			}
			if (!paraVersionData.isEmpty()) {
				paraVersionData = DocumentUtil.urlDecode(paraVersionData);
				output.append(paraVersionData).append("\n");
			}
			if (!paraSomeData.isEmpty()) {
				paraSomeData = DocumentUtil.urlDecode(paraSomeData);
				output.append(paraSomeData).append("\n");
			}
			output.append("\t</para>\n");
		}
		if (paraList.size() == 0) {
			output.append("\t<para>\n</para>\n");
		}
	}

	private void collectRuns(org.jsoup.nodes.Node node, String inTagStyles) {
		String tagStyles = inTagStyles;
		if (node instanceof org.jsoup.nodes.Element && node.childNodes().size() > 0) {
			org.jsoup.nodes.Element element = (org.jsoup.nodes.Element) node;
			String nodeName = element.tagName();
			if (nodeName.equals("p")) {
				paragraphTexts = new ArrayList<>();
				paragraphStyles = new ArrayList<>();
			} else {
				String runText;
				switch (nodeName) {
					case "i":
						if (!tagStyles.contains(" italic=\"")) {
							tagStyles += " italic=\"1\"";
						}
						break;
					case "b":
						if (!tagStyles.contains(" bold=\"")) {
							tagStyles += " bold=\"1\"";
						}
						break;
					case "u":
						if (!tagStyles.contains(" underline=\"")) {
							tagStyles += " underline=\"1\"";
						}
						break;
					case "a":
						if (!tagStyles.contains(" link=\"")) {
							runText = element.attr("href");
							tagStyles += " link=\"" + runText + "\"";
						}
						break;
					case "size":
						if (!tagStyles.contains(" size=\"")) {
							runText = element.attr("value");
							tagStyles += " size=\"" + runText + "\"";
						}
						break;
					case "font":
						if (!tagStyles.contains(" font=\"")) {
							runText = element.attr("value");
							tagStyles += " font=\"" + runText + "\"";
						}
						break;
					case "color":
						if (!tagStyles.contains(" color=\"")) {
							runText = element.attr("value");
							tagStyles += " color=\"" + runText + "\"";
						}
						break;
					case "bgcolor":
						if (!tagStyles.contains(" bgcolor=\"")) {
							runText = element.attr("value");
							tagStyles += " bgcolor=\"" + runText + "\"";
						}
						break;
					case "s":
					case "strike":
					case "del":
						if (!tagStyles.contains(" strikethrough=\"")) {
							tagStyles += " strikethrough=\"1\"";
						}
						break;
					case "rev":
						if (!tagStyles.contains(" revision=\"")) {
							runText = element.attr("value");
							tagStyles += " revision=\"" + runText + "\"";
						}
						break;
				}
			}
			for (org.jsoup.nodes.Node n : node.childNodes()) {
				collectRuns(n, tagStyles);
			}
		} else if (node instanceof org.jsoup.nodes.Element) {
			org.jsoup.nodes.Element element = (org.jsoup.nodes.Element) node;
			switch (element.tagName()) {
				case "img":
					String value = element.attr("src");
					value = String.format("img/%s", value);
					paragraphTexts.add(value);
					value = element.attr("scale");
					value = String.format("scale/%s", value);
					paragraphStyles.add(value);
					break;
				case "br":
					if (paragraphTexts.size() == 0) {
						paragraphTexts.add("");
						paragraphStyles.add(tagStyles);
					}
					paragraphTexts.set(paragraphTexts.size() - 1, paragraphTexts.get(paragraphTexts.size() - 1) + "\n");
					break;
			}
		} else if (node instanceof org.jsoup.nodes.TextNode) {
			String runText = ((org.jsoup.nodes.TextNode) node).getWholeText();

			// Replace 'non-breaking space + space' with two spaces
			String tagless = runText.replace("\u00A0 ", "  ");

			// Escape XML characters
			tagless = tagless.replace("&", "&amp;");
			tagless = tagless.replace("&amp;amp;", "&amp;");
			tagless = tagless.replace("<", "&lt;");
			tagless = tagless.replace(">", "&gt;");
			tagless = tagless.replace("\"", "&quot;");
			if (paragraphTexts.size() > 0 && paragraphStyles.get(paragraphStyles.size() - 1).equals(tagStyles)) {
				paragraphTexts.set(paragraphTexts.size() - 1, paragraphTexts.get(paragraphTexts.size() - 1) + tagless);
			} else {
				paragraphTexts.add(tagless);
				paragraphStyles.add(tagStyles);
			}
		}
	}

	private void markDualDialogue() {
		ArrayList<org.jsoup.nodes.Element> paraList;
		paraList = htmlDoc.getElementsByTag("p");
		for (org.jsoup.nodes.Element para : paraList) {
			if (para.id().equals("start")) { continue; }
			if (para.id().equals("end"))   { break; }
			if (para.attr("class").contains("Character")) {
				String text = para.text();
				if (text.endsWith("^")) {
					text = text.substring(0, text.length() - 1);
					para.text(text.trim());
					org.jsoup.nodes.Element nextPara = para.previousElementSibling();
					while (nextPara != null) {
						if (nextPara.attr("class").contains("Character")) {
							addParaStyle(nextPara, "dualdialogue", "1");
							break;
						}
						else if (nextPara.attr("class").contains("Parenthetical") || nextPara.attr("class").contains("Dialogue")) {
							nextPara = nextPara.previousElementSibling();
							if (nextPara.id().equals("start")) { break; }
						} else {
							break;
						}
					}
				}
			}
		}
	}

	// Create Fade In XML content
	private boolean writeDocumentXml(OutputStream output) {
		int documentVersion;
		boolean success = true;
		try {
			// initialize export output content
			this.output = new StringBuilder();
			this.output.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
			documentVersion = documentJson.optInt("document_version", AppState.getInstance().versionCode);
			this.output.append("<document type=\"Open Screenplay Format document\" version=\"").append(documentVersion).append("\">\n");
			this.output.append(documentJson.optString("info")).append("\n");
			this.output.append(documentJson.optString("settings")).append("\n");
			this.output.append(documentJson.optString("fadein_settings")).append("\n");
			this.output.append(documentJson.optString("styleData")).append("\n");

			// save paragraphs
			this.output.append("<paragraphs>\n");
			markDualDialogue();
			writeParagraphs();
			this.output.append("</paragraphs>\n");

			// write content
			this.output.append(documentJson.optString("titlepage")).append("\n");
			this.output.append(documentJson.optString("spelling")).append("\n");
			writeLists();
			this.output.append("</document>\n");

			// save XML to zip output
			String data = this.output.toString();
			output.write(data.getBytes(Charset.forName("UTF-8")));
		} catch (IOException e) {
			Logger.error("FIExporter", "saveData: IOException");
			success = false;
		}

		return success;
	}

	private void addParaStyle(org.jsoup.nodes.Element para, String property, String value){
		String styles = DocumentUtil.urlDecode(para.attr("data-parastyle"));
		if (styles == null) {
			styles = "";
		}
		if (!styles.contains(property)) {
			styles += " " + property + "=\"" + value + "\"";
		}
		para.attr("data-parastyle", DocumentUtil.urlEncode(styles));
	}

	File export(DocumentItem item) {
		File dataFile = new File(AppState.getInstance().dataDir, item.name + ".data");
		File htmlFile = new File(AppState.getInstance().dataDir, item.name + ".html");
		File originFile = new File(AppState.getInstance().dataDir, item.name + ".fadein");
		File destFile = new File(AppState.getInstance().tempDir, item.name + ".fadein");

		boolean success = true;

		// read document data
		String content = DocumentUtil.readText(dataFile.getPath());
		JSONObject json = null;
		if (!content.isEmpty()) {
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				success = false;
				Logger.error("FIExporter", "exportFadeIn: JSONException");
			}
		}
		if (json == null) {
			success = false;
		}

		// save document data
		if (success) {
			try {
				documentJson = json;

				// parse document data
				parseDocument(json);

				// parse html body
				htmlDoc = org.jsoup.Jsoup.parse(htmlFile, "UTF-8", "");

				// create output file
				destFile.createNewFile();
				ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(destFile));
				zipOutput.putNextEntry(new ZipEntry("document.xml"));
				success = writeDocumentXml(zipOutput);
				zipOutput.closeEntry();

				// clone fadein file zip items into output file
				if (originFile.exists()) {
					ZipInputStream zipInput = new ZipInputStream(new FileInputStream(originFile));
					ZipEntry zipItem = zipInput.getNextEntry();
					ZipEntry previousItem = null;
					while (zipItem != null) {
						if (previousItem != null && previousItem.getName().equals(zipItem.getName())) {
							zipItem = zipInput.getNextEntry();
						}
						previousItem = zipItem;
						if (!zipItem.getName().equals("document.xml")) {
							// copy zip entry
							zipOutput.putNextEntry(new ZipEntry(zipItem));
							DocumentUtil.copyStream(zipInput, zipOutput);
						}
						zipItem = zipInput.getNextEntry();
					}
					zipInput.close();
				}

				zipOutput.close();
			} catch (IOException e) {
				success = false;
				Logger.error("FIExporter", "exportFadein: IOException: " + e);
			}
		}

		if (!success) {
			if (destFile.exists()) {
				destFile.delete();
			}
			destFile = null;
		}
		else {
			item.exported = true;
		}

		return destFile;
	}
}
