/*
 * Crops each rectangle named by an OCR layout out of a source bitmap and runs ML Kit text
 * recognition on each crop. It gathers the recognised text in a map keyed by component name.
 * doInBackground only starts the recognitions and returns at once; the results arrive later
 * through success and failure callbacks. Each callback marks its component finished and calls
 * notifyIfAllDone. Once no component is still pending, the result bitmap and the text map go to
 * the listener on the UI thread, and the public done flag drops from true to false.
 */
package com.belralor.com;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.CalveRia.Component;
import com.CalveRia.OCRLayoutDefs;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.appit.Idm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.Rect;

public class OcrTextTask extends AsyncTask<String,String,String>{
    private LayoutResultListener resultListener;
    private Bitmap sourceBitmap,resultBitmap;
    private OCRLayoutDefs layoutDefs;
    /**
     * Replaced by the text map built in doInBackground at the moment results are delivered.
     */
    private HashMap resultMap = new HashMap();
    /**
     * Set true in the constructor and false only after the listener has been called, so callers
     * can poll it to see whether results were delivered.
     */
    public boolean done;

    public OcrTextTask(LayoutResultListener listener, Bitmap sourceBitmap, Bitmap resultBitmap, OCRLayoutDefs layoutDefs){
        this.resultListener =listener;
        this.sourceBitmap = sourceBitmap;
        this.resultBitmap = resultBitmap;
        this.layoutDefs = layoutDefs;
        this.done = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... strings) {
        // With an empty component list no request starts, notifyIfAllDone is never called and the
        // listener never fires.
        ArrayList<Component> components = layoutDefs.getComponents();
        HashMap isDoneMap = new HashMap();
        HashMap textMap = new HashMap();
        // Both maps are keyed by component name, so components with the same name share one
        // entry. Every name is registered before any recognition starts.
        for (Component component : components) {
            isDoneMap.put(component.getName(), false);
        }
        for (Component component : components) {
            String name = component.getName();
            Log.d("TEXT","TEXT::: text: name: "+name);
            Rect rect = component.getComponentRect();
            // The component rectangle must lie inside sourceBitmap; Bitmap.createBitmap throws
            // IllegalArgumentException otherwise.
            Bitmap cropped = Bitmap.createBitmap(this.sourceBitmap, rect.x, rect.y, rect.width, rect.height);
            // The crop is passed with rotation 0, so it must already be upright.
            InputImage inputImage = InputImage.fromBitmap(cropped, 0);
            TextRecognizer client = TextRecognition.getClient();
            client.process(inputImage).addOnSuccessListener(new OnSuccessListener<Text>() {
                @Override
                public void onSuccess(Text text) {
                    String recognizedText = extractText(text);
                    Log.d("TEXT","TEXT::: text: name: "+name+" value: "+recognizedText);
                    client.close();
                    isDoneMap.put(name,true);
                    textMap.put(name, recognizedText);
                    notifyIfAllDone(isDoneMap,textMap);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed recognition still counts as finished but stores no text, so the
                    // delivered map has no entry for that name.
                    client.close();
                    isDoneMap.put(name,true);
                    notifyIfAllDone(isDoneMap,textMap);
                }
            });
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    /**
     * Joins every non-blank element across all blocks and lines with single spaces, trimming each
     * element. Blocks whose lines are "AB CD" and "EF" give "AB CD EF". A result with no blocks
     * gives "".
     */
    private String extractText(Text result) {
        StringBuilder sb_text = new StringBuilder();

        List<Text.TextBlock> blocks = result.getTextBlocks();
        if (blocks.size() == 0) {
            return sb_text.toString();
        }

        for (int i = 0; i < blocks.size(); i++) {
            Text.TextBlock textBlock = blocks.get(i);
            List<Text.Line> lines = textBlock.getLines();
            for (int j = 0; j < lines.size(); j++) {
                Text.Line line = lines.get(j);
                List<Text.Element> elements = line.getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (element == null || StringHelper.isBlank(element.getText())) {
                        continue;
                    } else {
                        String text = element.getText().trim();
                        // The first kept element starts the string without a leading space; every
                        // later one is preceded by exactly one.
                        if (StringHelper.isBlank(sb_text.toString())) {
                            sb_text.append(text);
                        } else {
                            sb_text.append(" ").append(text);
                        }
                    }
                }
            }
        }

        return sb_text.toString();
    }

    private void notifyIfAllDone(HashMap isDone, HashMap textMap) {
        // Fires only when every recorded entry is true, meaning each started recognition has
        // succeeded or failed.
        if (!isDone.values().contains(false)) {
            // The listener touches views, so it must run on the UI thread
            Idm.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultMap = textMap;
                    // Clearing done here, on the UI thread just before the callback, tells pollers
                    // that resultMap is now filled.
                    done = false;
                    resultListener.onBarcodeFieldsParsed(resultBitmap, resultMap);
                }
            });
        }
    }
}
