/*
 * Runs a background loop that takes queued image labels one at a time, in the order they arrived,
 * and scores each with processor.scoreImageFile. Each score is reported with its index through
 * LivenessListener, on this worker thread. Producers call submitFrame from any thread. The queue is
 * guarded by its own lock, and scoring runs outside that lock, so a slow score never blocks
 * submitFrame. The loop stops once setRunning(false) is seen, after the item it is working on.
 */
package com.fenmevia.passivefacedetection;

import com.belralor.com.ClientState;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class LivenessWorker extends Thread {
    private boolean running = true;
    private  Vector queue = new Vector();
    private LivenessListener listener;
    private ClientState processor;
    /**
     * In fast mode, results go to onAnalyzedFast and onIdle is never called. Otherwise results go
     * to onAnalyzed, and onIdle fires on every empty poll.
     */
    private AtomicBoolean fastMode = new AtomicBoolean(true);
    public LivenessWorker(ClientState processor,LivenessListener listener,boolean fastMode){
        this.processor = processor;
        this.listener = listener;
        this.fastMode = new AtomicBoolean(fastMode);
    }
    public void submitFrame(String label,int index){
        synchronized (queue){
            queue.add(new QueuedMetric(label,index));
        }
    }
    @Override
    public void run() {
            while (isRunning()) {
                QueuedMetric item = null;
                synchronized (queue){
                    if (queue.size() > 0) {
                        Iterator iter = queue.iterator();
                        item = (QueuedMetric) iter.next();
                        // Removes the head the iterator just returned, which keeps the order
                        // first-in first-out.
                        queue.remove(0);
                    }
                }
                if(item!=null){
                    if(fastMode.get()){
                        listener.onAnalyzedFast(item.index,processor.scoreImageFile(item.label));
                    }else{
                        listener.onAnalyzed(item.index,processor.scoreImageFile(item.label));
                    }

                }else{
                    if(!fastMode.get()) {
                        listener.onIdle();
                    }
                    // Polls every 10 ms while the queue is empty. An interrupt only prints a
                    // trace, and the loop goes on.
                    sleepFor(10);
                }

            }

    }
    class QueuedMetric{
        String label;
        int index;
        public QueuedMetric(String label,int index){
            this.label = label;
            this.index = index;
        }
    }
    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    private void sleepFor(int timeout){
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    interface LivenessListener{
        public void onAnalyzed(int index,float res);
        public void onAnalyzedFast(int index,float res);
        public void onIdle();
    }
}
