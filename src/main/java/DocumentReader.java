import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Splits the byte stream of a socket into the XML documents that Client.send and User.send write
 * one after another, with nothing between them. A document ends where its root element closes, so
 * two documents in one read and one document in two reads both come out whole. The markup is
 * scanned byte by byte; multi-byte UTF-8 characters never look like markup, so text keeps its
 * encoding until the parser reads it.
 */
public class DocumentReader {
    private InputStream input;
    private DocumentBuilder builder;
    
    public DocumentReader(InputStream input) throws ParserConfigurationException {
        this.input = new BufferedInputStream(input);
        builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    
    /**
     * Returns the next whole document, or null when the stream ends before one begins or
     * completes. A document that can't be parsed throws SAXException, and the next call goes on
     * with the bytes after it.
     */
    public Document read() throws IOException, SAXException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int depth = 0 ;
        boolean rootSeen = false ;
        int c;
        while ((c = input.read()) != -1) {
            if (c != '<') {
                // Bytes before a document (white space) are dropped; text inside it is kept.
                if (rootSeen) bytes.write(c);
                continue;
            }
            bytes.write(c);
            rootSeen = true;
            int first = input.read();
            if (first == -1) return null;
            bytes.write(first);
            // A declaration or processing instruction ends at "?>", a comment at "-->"; neither
            // changes the depth.
            if (first == '?' || first == '!') {
                if (!copyUntil(bytes, first == '?' ? "?>" : "-->")) return null;
                continue;
            }
            int last = first;
            char quote = 0;
            while ((c = input.read()) != -1) {
                bytes.write(c);
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    break;
                } else {
                    last = c;
                }
            }
            if (c == -1) return null;
            if (first == '/') depth--;
            else if (last != '/') depth++;
            if (depth == 0) {
                return builder.parse(new ByteArrayInputStream(bytes.toByteArray()));
            }
        }
        return null;
    }
    
    private boolean copyUntil(ByteArrayOutputStream bytes, String end) throws IOException {
        int matched = 0;
        int c;
        while ((c = input.read()) != -1) {
            bytes.write(c);
            if (c == end.charAt(matched)) {
                matched++;
                if (matched == end.length()) return true;
            } else {
                matched = c == end.charAt(0) ? 1 : 0;
            }
        }
        return false;
    }
}
