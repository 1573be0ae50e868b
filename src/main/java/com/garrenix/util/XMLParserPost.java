/*
 * Three independent steps of a request to the server, with no state kept between them.
 * getXmlFromUrlPost sends the form and returns the raw body as a String, and getDomElement parses
 * that String into a DOM. getValue then reads one tag's text from an element of the DOM. Each
 * method reports failure through its return value: "non", null or "".
 */
package com.garrenix.util;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** Form POST to the app's server and reading of its XML answers. */
public class XMLParserPost {

    /** POSTs the pairs form-encoded in UTF-8; the answer's body whatever its status, "non" on failure. */
    public String getXmlFromUrlPost(String url, List<NameValuePair> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                // Pairs are joined as name=value with '&', and each side is URL-encoded. For
                // example, ("a","x y") and ("b",null) give "a=x+y&b=".
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // For status 400 and above, getInputStream throws, so the error body is read from
                // getErrorStream instead. That stream can be null, which gives "".
                InputStream in = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                if (in == null) return "";
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) answer.write(buffer, 0, n);
                in.close();
                return answer.toString("UTF-8");
            } finally {
                // disconnect runs on every way out of the inner try, including the early ""
                // return.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an IOException, becomes "non". A server
            // error page, by contrast, still comes back as its body.
            return "non";
        }
    }

    /** The parsed document, or null if xml is not well-formed. */
    public Document getDomElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Input that is not well-formed XML gives null, so callers must check for null before
            // using the Document.
            return null;
        }
    }

    /** The text of the first element tagName inside item; "" if there is none. */
    public String getValue(Element item, String tagName) {
        if (item == null) return "";
        NodeList list = item.getElementsByTagName(tagName);
        if (list.getLength() == 0) return "";
        // getElementsByTagName searches all descendants in document order, not only direct
        // children. A nested tag of the same name can therefore be the one returned.
        return list.item(0).getTextContent();
    }
}
