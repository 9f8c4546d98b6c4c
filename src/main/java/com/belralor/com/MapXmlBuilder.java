/*
 * Turns the session's template entries into XML elements whose bodies are upload payloads.
 * buildFieldsXml returns an empty string unless the template map and the template key map are both
 * non-null and non-empty. Each template-map entry then becomes one element named by its key, in
 * HashMap iteration order, which is unspecified. Keys missing from the key map take the image
 * branch.
 */
package com.belralor.com;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public abstract class MapXmlBuilder extends AsyncTask {

    public static String buildFieldsXml() {
        StringBuilder xml = new StringBuilder();


        HashMap<String, String> templateMap = SessionStore.getTemplateMap();
        HashMap<String, String> userDataTagMap = SessionStore.getTemplateKeyMap();
        HashMap<String, String> plainTemplateMap = SessionStore.getPlainTemplateMap();


        if (templateMap != null && !templateMap.isEmpty() && templateMap.size() > 0 && userDataTagMap != null && !userDataTagMap.isEmpty() && userDataTagMap.size() > 0) {


            for (Map.Entry<String, String> entry : templateMap.entrySet()) {

                // PDF entries are sent together with their plain template path
                if (userDataTagMap.containsKey(entry.getKey()) && userDataTagMap.get(entry.getKey()).equalsIgnoreCase("PDF")) {
                    String plainTemplatePath = "";
                    // The path stays empty only when plainTemplateMap is empty. If the map has
                    // entries but lacks this key, get returns null and null is passed on.
                    if (!plainTemplateMap.isEmpty()) {
                        plainTemplatePath = plainTemplateMap.get(entry.getKey());
                    }
                    xml.append("<" + entry.getKey() + ">" + ImageUtils2.buildPdfUploadJson(entry.getValue(), FormKeyManager.getOrCreateFormKeyV3(), plainTemplatePath) + "</" + entry.getKey() + ">");

                } else {
                    xml.append("<" + entry.getKey() + ">" + ImageUtils2.buildImageUploadJson(entry.getValue(), FormKeyManager.getOrCreateFormKeyV3()) + "</" + entry.getKey() + ">");
                }

            }
        }


        return xml.toString();

    }
}
