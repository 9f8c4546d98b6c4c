/*
 * Checks, cleans and flattens XML text. isValidXmlChar and stripInvalidChars drop characters
 * outside the XML 1.0 character ranges. isXmlDocument is a regex test that wrapAsXmlRecords uses
 * to decide whether to wrap plain lines in Record elements. parseXmlToMap reduces a document to a
 * tag-to-text map with a pull parser.
 */
package com.belralor.com;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlUtils {

    private static List usdlTypes = Arrays.asList(new String[]{"USDL"});


    public static boolean isValidXmlChar(int current) {
        return current == 0x9 ||
                current == 0xa ||
                current == 0xd ||
                (current >= 0x20 && current <= 0xD7FF) ||
                (current >= 0xE000 && current <= 0xFFFD) ||
                (current >= 0x10000 && current <= 0x10FFFF);
    }

    public static boolean isXmlDocument(String xmlDocument){
        boolean matched = false;
        if(xmlDocument!=null && xmlDocument.trim().length() > 0  &&  xmlDocument.trim().startsWith("<") ){
            // matches() requires the whole string to fit, with an element whose name reappears in
            // the final closing tag. For example, "<a>x</a>" passes and "<a>x</b>" fails; DOTALL
            // lets the content span lines.
            String regExp = "<(\\S+?)(.*?)>(.*?)</\\1>|<(\\S+?)(.*?)>(.*?)/>";
            matched = Pattern.compile( regExp, Pattern.MULTILINE | Pattern.DOTALL ).matcher(xmlDocument).matches();
        }
        return matched;
    }

    public static String stripInvalidChars(String in)
    {
        final StringBuilder out = new StringBuilder(in.length());
        // Iterates UTF-16 chars, so each half of a surrogate pair fails the test and characters
        // above U+FFFF are removed. The input must be non-null.
        for(char current : in.toCharArray()) {
            if (isValidXmlChar(current)) {
                out.append(current);
            }
        }
        return out.toString();
    }


    public static String wrapAsXmlRecords(String xmlDoc){
        StringBuffer recordsXml = new StringBuffer();
        if(isXmlDocument(xmlDoc)){
            recordsXml.append(xmlDoc);
        }else{
            // Plain text is split on newlines, and each non-blank line becomes a Record as
            // written. For example, lines A, blank, B give
            // <Records><Record>A</Record><Record>B</Record></Records>.
            List usdListData = Arrays.asList(xmlDoc.split("\n"));
            recordsXml.append("<Records>");

            Iterator usdIter = usdListData.iterator();

            while(usdIter.hasNext()) {
                String eachUsdLine = (String) usdIter.next();
                if (eachUsdLine != null && eachUsdLine.trim().length() > 0) {
                    recordsXml.append("<Record>" + eachUsdLine + "</Record>");
                }
            }
            recordsXml.append("</Records>");
        }

        return recordsXml.toString();
    }


    public static Map parseXmlToMap(String xml){
        Map map = new LinkedHashMap();
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName gives local names, so prefixed tags are keyed
            // without their prefix.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader( xml ) );
            int eventType = xpp.getEventType();

            List fieldsToExcludeTags = Arrays.asList(new String[]{"FirstName", "LastName", "IDNumber","DateofBirth","IssueDate","ExpiryDate","Gender","AddressLine1","City","State","ZipCode","Name","MiddleName","AddressLine2","IssuingCountry","FatherName"});

            String value = "";
            // Keeps only the most recent text and stores it at every end tag without resetting it,
            // so "<a><b>x</b></a>" yields b=x and then a=x. Newlines and @ are removed from
            // non-blank text, and the result is trimmed. A repeated tag overwrites its value but
            // keeps its first position.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String currentTag = xpp.getName();

                if(eventType == XmlPullParser.END_TAG) {
                    if(!StringHelper.isBlank(value)){
                        value = value.replaceAll("[\n@]","");
                    }
                    map.put(currentTag, value.trim());
                }else if(eventType == XmlPullParser.TEXT) {
                    value = xpp.getText();
                }
                eventType = xpp.next();
            }
        }catch (XmlPullParserException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return map;
    }

}
