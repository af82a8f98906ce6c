/*
 * Handles one binary-encoded call received through shared memory. The static handleRequest creates
 * a fresh handler with its own BinaryFormatter, decodes the bytes and returns the encoded reply as
 * a new array. Poll and close get a void result, other methods go to the dispatcher, and most
 * failures are encoded into the reply rather than thrown. The static dotNetIsMaster and javaEntry
 * apply to the whole process and are set together by setJavaEntry.
 */
package com.jalvivik.jnbcore.server.sharedmem;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.InternalException;
import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBDispatcherConstants;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

public final class SharedMemRequestHandler implements JNBDispatcherConstants, DebugConstants, MessageKeys {

    /**
     * Filled from the decoded call in handleRequest2 and used to address the serialized result.
     */
    int targetObjectID;
    int targetMethodID;
    private Formatter theFormatter;

    /**
     * Each request gets a new handler, so the ID fields and the formatter are not shared between
     * calls.
     */
    public static byte[] handleRequest(byte[] bArray, boolean isDynamic)
            throws SerializationException, IOException {
        SharedMemRequestHandler smrh = new SharedMemRequestHandler();
        return smrh.handleRequest2(bArray, isDynamic);

    }

    public static boolean dotNetIsMaster = false;

    public static String javaEntry = null;

    private SharedMemRequestHandler() {
        theFormatter = new BinaryFormatter(false);
    }

    /**
     * Unlike the HTTP path, targetObjectID comes from the call itself. isDynamic is passed on to
     * both the dispatcher and the formatter.
     */
    private byte[] handleRequest2(byte[] bArray, boolean isDynamic)
            throws SerializationException, IOException {
        int tries = 0;
        ByteArrayOutputStream formatterResponseBuffer;

        formatterResponseBuffer = new ByteArrayOutputStream();

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bArray);
            CallArgs callArgs = theFormatter.deserializeCall(bais);
            targetMethodID = ((Integer) callArgs.getArg("targetMethodID"))
                    .intValue();
            targetObjectID = ((Integer) callArgs.getArg("targetObjectID"))
                    .intValue();
            boolean isThreadTrue = ((Boolean) (callArgs.getArg("isThreadTrue"))).booleanValue();
            byte threadID[] = (byte []) callArgs.getArg("threadID");

            // Close is only acknowledged with a void result here; this method stops nothing.
            if (targetMethodID == JNBD_POLL_ID) {
                theFormatter.serializeResult(formatterResponseBuffer,
                        targetObjectID, targetMethodID,
                        new JNBVoidResult(), isDynamic);
            } else if (targetMethodID == JNBD_CLOSE_ID) {
                theFormatter.serializeResult(formatterResponseBuffer,
                        targetObjectID, targetMethodID,
                        new JNBVoidResult(), isDynamic);
            } else {

                Object result = JNBDispatcher.getInstance().call(
                        targetMethodID, callArgs, isThreadTrue, threadID, isDynamic);

                theFormatter.serializeResult(formatterResponseBuffer,
                        targetObjectID, targetMethodID, result, isDynamic);
            }
            
        } catch (InterruptedIOException iioe) {
            // Interruptions are rethrown so the caller sees them instead of an encoded error.
            throw (iioe);
        } catch (EOFException eofe) {
            // An EOF while handling the call is reported as an interruption.
            if (tries == 0) {
                // tries is 0 in this method, so an EOF is rethrown here as an
                // InterruptedIOException.
                throw (new InterruptedIOException());
            }

            InternalException ie = new InternalException(Messages.getString("SHAREDMEMREQUESTHANDLER_HANDLEREQUEST2"));
            theFormatter.serializeException(formatterResponseBuffer, ie);
        } catch (Exception e) {
            // Any other failure is encoded into the reply. This includes a NullPointerException or
            // ClassCastException from a missing or mistyped argument.
            theFormatter.serializeException(formatterResponseBuffer, e);
        }

        return formatterResponseBuffer.toByteArray();
    }

    /**
     * Both statics are plain unsynchronized fields. This sets dotNetIsMaster to true, and nothing
     * in this class sets it back.
     */
    public static void setJavaEntry(String s) {
        dotNetIsMaster = true;
        javaEntry = s;
    }
}
