/*
 * Turns server XML replies into maps or KeyInfo lists by walking pull-parser events in one pass
 * until END_DOCUMENT. Each method prints and swallows XmlPullParserException and IOException and
 * returns whatever it had collected, so a malformed reply yields a partial or empty result instead
 * of an exception. DataDownloadTask runs parseCompanyParameters and parseKeyInfoList on the same
 * response text, taking status fields from the first and key entries from the second.
 */
package com.belralor.com;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class XmlResponseParser {

    /**
     * Collects element text into one ordered map, except that text inside each
     * DeDuplication_Response is gathered into a JSON object stored as a string under
     * DeDuplication_Response_0, _1 and so on in document order. Text is credited to the most
     * recently opened tag when any tag closes, and a later element with the same name overwrites
     * the earlier map entry.
     */
    public static Map parseDeDuplicationResponse(String xml) {
        int deDuplicationResponseCount = 0;
        Map map = new LinkedHashMap();
        JSONObject deDuplicationResponse = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            // name of the most recently opened tag
            String currentTagName = "";
            String currentValue = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("DeDuplication_Response")) {
                            deDuplicationResponse = new JSONObject();
                        }
                        currentValue = null;
                        currentTagName = name;
                        break;
                    case XmlPullParser.TEXT:
                        currentValue = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("DeDuplication_Response")) {
                            String key = "DeDuplication_Response_" + deDuplicationResponseCount;
                            map.put(key, deDuplicationResponse.toString());
                            deDuplicationResponseCount++;
                            deDuplicationResponse = null;
                        } else {
                            // Newlines are removed before the blank check, so a text node made
                            // only of line breaks between tags counts as empty.
                            currentValue = !StringHelper.isBlank(currentValue) ? currentValue.replaceAll("[\n]", "") : currentValue;
                            if (!StringHelper.isBlank(currentValue)) {
                                if (deDuplicationResponse != null) {

                                    try {
                                        // The value goes into the current JSON object under the
                                        // tag name; a JSONException drops only that one value.
                                        deDuplicationResponse.put(currentTagName, currentValue.trim());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    map.put(currentTagName, currentValue.trim());
                                }
                            }

                        }
                        // Resetting after every close stops an enclosing close tag from
                        // re-recording a child's text: in <R><Code>200</Code></R> only Code
                        // receives "200".
                        currentValue = "";
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Flattens the reply into a map keyed by element name and additionally keys selected parameter
     * pairs by the parameter's own name. A pair is recognised when a text node holding one of the
     * listed names is followed by the text of a Parameter_Value element, e.g.
     * <Key>PUBLIC_KEY</Key><Parameter_Value>abc</Parameter_Value> adds PUBLIC_KEY=abc, while the
     * generic Parameter_Value entry is overwritten by each later pair.
     */
    public static Map parseCompanyParameters(String xml) {
        boolean isParsingCompanyParameters = false;
        Map map = new LinkedHashMap();
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            // text of the previous text node, used as the parameter name
            String currentName = "";
            // name of the most recently opened tag
            String currentTagName = "";
            String currentValue = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Opening Company_Data arms a one-shot flag consumed by the next text
                        // node.
                        if (name.equalsIgnoreCase("Company_Data")) {
                            isParsingCompanyParameters = true;
                        }
                        currentValue = null;
                        currentTagName = name;
                        break;
                    case XmlPullParser.TEXT:
                        currentValue = parser.getText();
                        // Pairs match only when no other text node, whitespace between tags
                        // included, comes between the name text and the value text, because
                        // currentName is overwritten by every text node.
                        if ("SUBSCRIBED_SDK_SERVICES".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        // The flag is cleared at the first text node after Company_Data opens, so
                        // Company_Name is recorded only when that first text lies directly inside
                        // a Name element.
                        if (isParsingCompanyParameters) {
                            if ("Name".equals(currentTagName)) {
                                map.put("Company_Name", currentValue);
                            }
                            isParsingCompanyParameters = false;
                        }
                        if ("UNIQUE_KEY_ID".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        if ("PUBLIC_KEY".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        if ("FACE_TRAINING_DATA_AUTH_LOGIN".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        if ("FACE_TRAINING_DATA_AUTH_PWD".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        if ("ID_TRAINING_DATA_AUTH_LOGIN".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        if ("ID_TRAINING_DATA_AUTH_PWD".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        if ("TrainingModelNameJson".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        if ("SDK_KEY".equals(currentName) && "Parameter_Value".equals(currentTagName)) {
                            map.put(currentName, currentValue);
                        }
                        // Every text node becomes the candidate name for the next one, whether or
                        // not it named a parameter.
                        currentName = currentValue;
                        break;
                    case XmlPullParser.END_TAG:
                        // Keys by the closing element's own name, unlike
                        // parseDeDuplicationResponse, and strips newlines so whitespace-only gaps
                        // between tags are not stored.
                        currentValue = !StringHelper.isBlank(currentValue) ? currentValue.replaceAll("[\n]", "") : currentValue;
                        if (!StringHelper.isBlank(currentValue)) {
                            map.put(name, currentValue.trim());
                        }
                        currentValue = "";
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Builds one KeyInfo per KeyInfo element, filling modelType, keyUniqueId and publicKey from
     * its children, and adds it only when </KeyInfo> is reached, so an unclosed entry is never
     * added. Namespace processing is off, so prefixed tag names keep their prefix and match none
     * of these names; child fields seen before the first KeyInfo are ignored.
     */
    public static List parseKeyInfoList(String xml) {
        List list = new ArrayList();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            KeyInfo keyInfo = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if ("Status".equals(name)) {
                            // container tag, nothing to read
                        } else if ("Status_Code".equals(name)) {
                            // nextText consumes the element's text and leaves the parser on its
                            // end tag, discarding status values here; an element with child
                            // elements makes nextText throw, ending the parse with what was
                            // collected so far.
                            parser.nextText();
                        } else if ("Status_Message".equals(name)) {
                            parser.nextText();
                        } else if ("Request_Id".equals(name)) {
                            parser.nextText();
                        } else if ("KeyInfo".equals(name)) {
                            keyInfo = new KeyInfo();
                        } else if ("ModelType".equals(name)) {
                            if (keyInfo != null) {
                                // After nextText the following next() steps past ModelType's end
                                // tag, so that end tag never reaches the END_TAG case; a repeated
                                // child overwrites the earlier value.
                                keyInfo.modelType = parser.nextText();
                            }
                        } else if ("KeyUniqueId".equals(name)) {
                            if (keyInfo != null) {
                                keyInfo.keyUniqueId = parser.nextText();
                            }
                        } else if ("PublicKey".equals(name)) {
                            if (keyInfo != null) {
                                keyInfo.publicKey = parser.nextText();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if ("KeyInfo".equals(name)) {
                            if (keyInfo != null) {
                                list.add(keyInfo);
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Empty when no KeyInfo element closes before the end of the document or before a parse
        // failure.
        return list;

    }
}
