/*
 * Static builders of HTML fragments for a page that loads jquery.js, script.js and script.css by
 * relative path. The fragments nest as header, body start, script start, content, script end and
 * footer.
 */
package com.galvitra.fadeinmobile;

// HTML templates.

class TemplateHelper {

	/**
	 * Opens the body tag that htmlFooter closes, starting at opacity 0.0.
	 */
	static String bodyStart() {
        return
        "<body id=\"body\" style=\"opacity: 0.0; margin: 0px; padding: 5px\">\n";
    }
	
	static String htmlFooter() {
        return
        "</body>\n" +
        "</html>\n";
    }
	
	static String htmlHeader() {
        return
        "<html>\n" +
        "<head>\n" +
        "<title></title><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n" +
        "<script type=\"text/javascript\" src=\"jquery.js\"></script>\n" +
        "<script type=\"text/javascript\" src=\"script.js\"></script>\n" +
        "<link rel=\"stylesheet\" type=\"text/css\" href=\"script.css\" />\n" +
        "</head>\n";
    }
	
	static String scriptEnd() {
        return
        "<p id=\"end\" style=\"height: 48pt\" />\n" +
        "</div>\n";
    }
	
	/**
	 * Opens the script div that scriptEnd closes, beginning with a hidden start marker; scriptEnd
	 * adds an end marker 48pt tall.
	 */
	static String scriptStart() {
        return
        "<div class=\"script\">\n" +
        "<p id=\"start\" style=\"display: none\" />\n";
    }

}
