package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FadeInImporterTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
			+ "<document type=\"Open Screenplay Format document\" version=\"40\">\n"
			+ "<info title=\"Draft &amp; Co\"/>\n<settings><page size=\"letter\"/></settings>\n<fadein_settings zoom=\"100\"/>\n"
			+ "<styles><style name=\"Lyrics\" font=\"Courier\"/></styles>\n<paragraphs>\n"
			+ "<para page=\"1\"><style basestyle=\"Scene Heading\"/><text>INT. HOUSE - DAY</text></para>\n"
			+ "<para><style basestyle=\"Action\" align=\"center\"/><text>One line\nnext </text><text bold=\"1\" italic=\"1\">bold  &amp; &lt;more&gt;</text></para>\n"
			+ "<para><style basestyle=\"Action\"/><image src=\"image1.png\" scale=\"0.5\"/><mark id=\"m1\" color=\"red\"/></para>\n"
			+ "<para><style basestyle=\"Character\" dualdialogue=\"1\"/><text>JOHN</text></para>\n"
			+ "<para><style basestyle=\"Parenthetical\"/><text italic=\"1\">quietly</text></para>\n"
			+ "<para><style basestyle=\"Dialogue\"/><text>Hello.</text></para>\n"
			+ "<para><style basestyle=\"Character\"/><text>MARY</text></para>\n"
			+ "<para><style basestyle=\"Dialogue\"/><text link=\"http://example.com/x\">Hi.</text><note>Ben is lying about the wedding.</note></para>\n"
			+ "<para><style basestyle=\"Lyrics\" keep=\"1\"/><text></text></para>\n"
			+ "<para><style basestyle=\"Transition\"/><text size=\"14\" font=\"Courier\" color=\"#f00\" bgcolor=\"#0f0\""
			+ " strikethrough=\"1\" underline=\"1\" revision=\"2\">CUT TO:</text></para>\n"
			+ "</paragraphs>\n<titlepage><para><text>TITLE</text></para></titlepage>\n<spelling/>\n<lists>\n"
			+ "<characters><character name=\"JOHN\" age=\"40\" nickName=\"J &amp; J\"/><character name=\"MARY\"/></characters>\n"
			+ "<locations><location name=\"HOUSE\"/></locations>\n<scene_intros><scene_intro name=\"INT\"/></scene_intros>\n"
			+ "<scene_times><scene_time name=\"DAY\"/></scene_times>\n<extensions><extension name=\"V.O.\"/></extensions>\n"
			+ "<transitions><transition name=\"CUT TO:\"/></transitions>\n<revision_colors><color name=\"blue\"/></revision_colors>\n"
			+ "<tag_categories/>\n<highlight_rules/>\n</lists>\n</document>\n";

	@Before
	public void setUp() {
		System.setProperty("standin.root", folder.getRoot().getPath());
	}

	// element with sorted attributes and its children, leaving out the whitespace between elements
	private static String canonical(Element element) {
		TreeMap<String, String> attributes = new TreeMap<>();
		for (Attribute attribute : element.attributes()) attributes.put(attribute.getKey(), attribute.getValue());
		StringBuilder text = new StringBuilder("<" + element.tagName() + attributes + ">");
		for (Node node : element.childNodes()) {
			if (node instanceof Element) text.append(canonical((Element) node));
			else if (node instanceof TextNode && !((TextNode) node).isBlank()) text.append(((TextNode) node).getWholeText());
		}
		return text.append("</").append(element.tagName()).append(">\n").toString();
	}

	private static String documentXml(ZipFile zip) throws Exception {
		try (InputStream in = zip.getInputStream(zip.getEntry("document.xml"))) {
			return canonical(Jsoup.parse(in, "UTF-8", "", Parser.xmlParser()).selectFirst("document"));
		}
	}

	@Test
	public void importThenExportGivesBackTheDocument() throws Exception {
		File source = folder.newFile("Draft.fadein");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source))) {
			zip.putNextEntry(new ZipEntry("document.xml"));
			zip.write(XML.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("image1.png"));
			zip.write(IMAGE);
		}
		DocumentItem item = new DocumentItem();
		item.name = "Draft.fadein";
		item.originName = "Dropbox";
		item.previewName = "/scripts/Draft.fadein";
		item.modifiedTime = 1234L;

		assertTrue(new FadeInImporter().importFile(source, item));

		assertEquals("Draft", item.name);
		String dataDir = AppState.getInstance().dataDir;
		JSONObject json = new JSONObject(DocumentUtil.readText(dataDir + "/Draft.data"));
		assertEquals(40, json.getInt("document_version"));
		assertEquals("Shot", json.getJSONArray("styles").getString(7));
		assertEquals("Dropbox", json.getString("source"));
		assertEquals("/scripts/Draft.fadein", json.getString("sourcePath"));
		assertEquals(1234L, json.getLong("sourceTime"));
		assertEquals("DAY", json.getJSONObject("lists").getJSONArray("scene_times").getString(0));
		assertTrue(json.getJSONObject("lists").getJSONArray("characters").getJSONObject(0).getString("data").contains("nickName=\"J &amp; J\""));
		String html = DocumentUtil.readText(dataDir + "/Draft.html");
		assertTrue(html, html.contains("<p class=\"SceneHeading\" data-paradata=\"%20page%3D%221%22\">INT. HOUSE - DAY</p>"));
		assertTrue(html, html.contains("style=\"text-align: center\">One line<br>next <b><i>bold&nbsp; &amp; &lt;more&gt;</i></b></p>"));
		assertTrue(html, html.contains("<img src=\"image1.png\" scale=\"0.5\">"));
		assertTrue(html, html.contains("<p class=\"Parenthetical\"><i>(quietly)</i></p>"));
		assertTrue(html, html.contains("<p class=\"Character\">MARY^</p>"));
		assertTrue(html, html.contains("data-markdata=\"" + DocumentUtil.urlEncode("<note>Ben is lying about the wedding.</note>") + "\""));
		assertTrue(html, html.contains("<p class=\"UnformattedText\" data-parastyle=\"%20keep%3D%221%22\" data-customstyle=\"Lyrics\">&nbsp;</p>"));
		assertTrue(new File(dataDir, "Draft.fadein").exists());

		File exported = new ShareExporter().export(item);

		try (ZipFile in = new ZipFile(source); ZipFile out = new ZipFile(exported)) {
			assertEquals(documentXml(in), documentXml(out));
			assertEquals(2, out.size());
			try (InputStream image = out.getInputStream(out.getEntry("image1.png"))) {
				assertArrayEquals(IMAGE, image.readAllBytes());
			}
		}
	}

	@Test
	public void sourceThatIsNotAZipLeavesNoDocument() throws Exception {
		File source = folder.newFile("Broken.fadein");
		DocumentUtil.writeText(source.getPath(), "not a zip");
		DocumentItem item = new DocumentItem();
		item.name = "Broken";

		assertFalse(new FadeInImporter().importFile(source, item));

		for (String extension : new String[] {".data", ".html", ".fadein"}) {
			assertFalse(new File(AppState.getInstance().dataDir, "Broken" + extension).exists());
		}
	}
}
