/*
 * Runs forever as a background thread that deletes the temporary files behind the successful
 * documents of registered assembler outputs. Callers hand outputs in through addOutput, and run
 * does the rest. Every five minutes it copies the pending list and walks each output's successful
 * document names. For each document held in a FileStore, it deletes the backing file. An output is
 * dropped from the list when the complete flag is true after its documents have been walked.
 */
package coldfusion.pdf;

import com.adobe.internal.pdfm.Document;
import com.adobe.internal.pdfm.io.FileStore;
import com.adobe.internal.pdfm.io.Store;
import com.adobe.service.ddxm.client.Output;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AssemblerLogCleanerThread extends Thread
{
    /**
     * Outputs waiting for cleanup. addOutput appends to it, and run removes an output only after
     * its deletion pass ends with complete set.
     */
    private final List        outputList = new ArrayList();

    public AssemblerLogCleanerThread() {
        super();
    }

    public synchronized void addOutput(Output out) {
        outputList.add(out);
    }

    /**
     * Removes the first element equal to the output; run ignores the returned value.
     */
    private Object removeOutput(Output out) {
        return outputList.remove(out);
    }

    @Override
    public void run() {
        while (true) {
            // Declared once per pass, not once per output, so an output whose documents trigger no
            // delete inherits the value left by the previous one.
            boolean complete = false;

            if (outputList.size() > 0) {

                // Walking a copy lets removeOutput shrink outputList during the loop without
                // breaking this iterator.
                ArrayList clonedOutputList = new ArrayList(outputList);

                for (Iterator iter = clonedOutputList.iterator(); iter.hasNext();) {
                    Output output = (Output) iter.next();

                    Iterator docIter = output.getSuccessfulDocuments().iterator();

                    while (docIter.hasNext()) {

                        String name = (String) docIter.next();

                        // Each successful-document name is used as a key into the output's
                        // document map to reach the Document and its store.
                        final Document out = (Document) output.getDocuments().get(name);

                        Store s = out.getStore();

                        if (s instanceof FileStore) {

                            final File temp = ((FileStore) s).getFile();

                            if (temp != null && temp.exists()) {
                                // The delete runs in a privileged block, so this code's own
                                // permissions govern it rather than those of the callers on the
                                // stack.
                                Boolean bObj = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
                                    @Override
                                    public Object run() {
                                        return Boolean.valueOf(temp.delete());
                                    }
                                });

                                // complete takes the result of File.delete. A missing file or a
                                // store that is not a FileStore leaves complete unchanged from the
                                // last delete.
                                complete = bObj.booleanValue();
                            }
                        }

                        // complete will be false either file was not found on disk, or delete was not successful.
                        if (!complete) {
                            break;
                        }
                    }

                    // If complete is still true all parts were successful so remove output from original list
                    if (complete) {
                        synchronized (outputList) {
                            removeOutput(output);
                        }
                    }
                }
            }

            // Put thread to sleep
            try {
                // Waits 5 * 60 * 1000 = 300000 ms between passes. An interrupt only ends the wait
                // early; the loop then carries on.
                Thread.sleep(5L * 60L * 1000L); // 5 min
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }
}
