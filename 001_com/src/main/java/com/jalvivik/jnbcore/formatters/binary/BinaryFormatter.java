/*
 * Encodes and decodes the tagged binary wire format exchanged with the .NET side: calls, results
 * and exceptions, each framed by two-byte markers and trailers around one or more tagged values.
 * serializeCall, serializeResult and serializeException write frames through serializeValue, which
 * picks a one-byte type tag from the runtime class and recurses into arrays, value objects and
 * mapped collections. deserializeCall and deserializeResponse read frames and rebuild values
 * through getValue, getString and getArray, which must consume exactly the bytes the writer
 * produced. Object references become IDs through ObjectRegistry on the way out and are resolved
 * back on the way in, while remote references are converted with the owning object's .NET proxy.
 * Instances hold only the thread-affinity switch and designator; the static state, the optional
 * System.Object class and the security-exception switch, is fixed at class load.
 */
package com.jalvivik.jnbcore.formatters.binary;

import com.jalvivik.jnbcore.BoxedValueFactory;
import com.jalvivik.jnbcore.ByValueMarker;
import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.CallbackException;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.DotNetArgTypeConverter;
import com.jalvivik.jnbcore.DotNetMappedClass;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetSideException;
import com.jalvivik.jnbcore.DotNetWrapper;
import com.jalvivik.jnbcore.IDotNetSideProxy;
import com.jalvivik.jnbcore.InternalException;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBCallback;
import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JNBDispatcherConstants;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBInternalException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.MappedClass;
import com.jalvivik.jnbcore.MappedClassConstants;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.NullValue;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.ThreadID;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.java50.BigDecimalHelper;
import com.jalvivik.jnbcore.java50.EnumInfo;
import com.jalvivik.jnbcore.server.binary.BinaryException;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;
import com.jalvivik.transaction.JavaTM;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Constants such as MAPPED_DATE, TICKS_CONV_FACTOR, JNBD_MIN_ID and DEFAULT_REMOTE_STACK_TRACE are
 * not declared in this class and reach it through the implemented interfaces.
 */
public class BinaryFormatter implements Formatter, BinaryRequestConstants,
	MappedClassConstants, JNBDispatcherConstants, DebugConstants, MessageKeys
{
	
  /**
   * useThreadTrue decides whether a thread designator found by deserializeCall marks the call as
   * thread-affine; the designator bytes FF 01 are filled here because the field declaration only
   * allocates the two-byte array.
   */
  public BinaryFormatter(boolean useThreadTrue)
	{
		this.useThreadTrue = useThreadTrue;

		ttThreadDesignator[0] = (byte)0xFF;
		ttThreadDesignator[1] = (byte)0x01;

	}


  /**
   * Default form: thread designators received in calls are honoured.
   */
  public BinaryFormatter()
	{
		this.useThreadTrue = true;

		ttThreadDesignator[0] = (byte)0xFF;
		ttThreadDesignator[1] = (byte)0x01;


	}

  /**
   * Gives the .NET-side proxy of a DotNetObjectBase so remote references unwrapped inside it bind
   * to the same proxy; any other target, including null, yields null.
   */
  private static IDotNetSideProxy getMyDotNetSideProxy (Object target)
  {
	  if (target instanceof DotNetObjectBase)
	  {
		  return ((DotNetObjectBase) target).getMyDotNetSideProxy();
	  }
	  else
	  {
		  return (IDotNetSideProxy) null;
	  }
  }





	/**
	 * serializeCall: produces the byte sequence for a call
	 * @param os OutputStream: an output stream
	 * @param argList HashMap: a map containing the values of the args to a method call
	 */

	public void serializeCall(OutputStream os, HashMap argList) throws SerializationException
	{
		// Frame written: FF FF, target object byte, method byte, the arguments in the order
		// JNBDispatchMap lists for that method, an optional FF 01 designator plus thread ID, then
		// 00 00. Only the low 8 bits of each ID fit in the header, so a method ID of 300 would be
		// sent as 44.
		try
		{
			DotNetDataOutputStream dotNetOS = new DotNetDataOutputStream(new DataOutputStream(os));
			byte[] firstBuf = new byte[4];
			byte[] emptySig = new byte[2];


			// The first 4 bytes are the marker, the targetObjectID and the target MethodID
			firstBuf[0] = (byte)0xFF;
			firstBuf[1] = (byte)0xFF;
			firstBuf[2] = (byte)((Integer)(argList.get("targetObjectID"))).intValue();
			int methodID = ((Integer)(argList.get("targetMethodID"))).intValue();
			firstBuf[3] = (byte)(methodID);

			dotNetOS.write(firstBuf);



			// Write out the actual args; the arg names depend on the methodID
			String [] argNames = JNBDispatchMap.getJ2NArgName(methodID);
			// Each named argument goes through serializeValue with type info on; a name absent
			// from argList is written as a null value (tag 0), since HashMap.get returns null for
			// it.
			for (int i = 0; i < argNames.length; i++)
			{
				serializeValue(dotNetOS, argList.get(argNames[i]),true);
			}


			// Extra stuff: thread ID for thread-affine targets
			Object target = argList.get("objID");

			// Some calls do not have an object ID;
			// for example, when a constructor is called, we only have the classname
			if (target == null)
			{
				target = argList.get("className");
			}


			// Unless this is method 1, and if there is a known target,
			// check if thread affinity applies to this object
			if (methodID != 1 && target != null )
			{
				// target is a class name String for calls without an object ID and a Long object
				// ID otherwise; any other type fails the cast.
				boolean isThreadTrue;

				if (target instanceof String)
					isThreadTrue = DotNetObjectBase.isThreadTrue((String)target);
				else
					isThreadTrue = DotNetObjectBase.isThreadTrue(((Long)target).longValue());

				if (isThreadTrue)
				{
					// The designator FF 01 precedes the thread ID bytes so the reader can tell
					// them apart from the 00 00 trailer; deserializeCall in this class reads
					// exactly 16 bytes after it.
					byte[] threadIDBytes = ThreadID.getThreadID();
					dotNetOS.write(ttThreadDesignator);
					dotNetOS.write(threadIDBytes);
				}
				else if (JavaTM.areTransactionsEnabled() && JavaTM.isWithinTransactionScope(ThreadID.getThreadID()))
				{
					// While transactions are enabled and the current thread is inside a
					// transaction scope, calls on a non-affine target are refused unless the
					// resolved class name is empty or starts with this library's own package
					// prefix.
					String classNameStr;
					if (target instanceof String)
						classNameStr = (String)target;
					else
						classNameStr = DotNetObjectBase.classNameForID(((Long)target).longValue());

					if (!classNameStr.equals("") && !classNameStr.startsWith("com.jalvivik."))
						throw new SerializationException(Messages.getString("TRANSACTION_NOT_TT")+classNameStr);

				}
			}

			// The closing 00 00 is written in every case, after the optional thread block.
			emptySig[0] = (byte)0x00;
			emptySig[1] = (byte)0x00;
			dotNetOS.write(emptySig);


		}
		catch (IOException ioe)
		{
			// Any IOException from the stream surfaces as SerializationException with the cause
			// kept.
			throw new SerializationException(Messages.getString("BINARYFORMATTER_SERIALIZECALL")+" "+ioe.getMessage(),ioe);
		}
	}

	/**
	 * serializeResult: produces the byte sequence for a result data output stream
	 * @param os OutputStream: an output stream
	 * @param result Object: any return value (we need its type for the result tag)
	 */
	public void serializeResult(OutputStream os, int targetObjectID,
		int targetMethodID, Object result, boolean serTypeInfo) throws SerializationException
	{
		try
		{
			// Result frame: FF FE, the low byte of the target object and method IDs, one tagged
			// value, then the 80 00 trailer; deserializeResult accepts either 80 00 or 00 00 as
			// its end.
			byte[] headerBuf = new byte[4];

			// the header contains the targetObjectID and the targetMethodID
			headerBuf[0] = (byte)0xFF; // 2 byte delimiter (-1, -2)
			headerBuf[1] = (byte)0xFE;
			headerBuf[2] = (byte)(targetObjectID);
			headerBuf[3] = (byte)(targetMethodID);

			DotNetDataOutputStream dotNetOS = new DotNetDataOutputStream(new DataOutputStream(os));

			// The header goes straight to os while the value goes through the wrapper built on the
			// same stream, so header, value and trailer are written in that order.
			os.write(headerBuf);

			// serTypeInfo is passed through so enums are written by name (tag 20) only when the
			// caller asks for type info.
			serializeValue(dotNetOS, result, serTypeInfo);

			// the trailer is (-128, 0)
			byte[] trlrBuf = new byte[2];
			trlrBuf[0] = (byte)0x80; trlrBuf[1] = (byte)0x00;
			os.write(trlrBuf);

		}
		catch(IOException e)
		{	
			throw new SerializationException("IOException: "+e.getMessage(),e);
		}

	}

	/**
	 * serializeException: produces a sequence of bytes that corresponds to
	 *                a  binary encoding of the throwable, t
	 *
	 * @param os OutputStream: an output stream
	 * @param t Throwable: a throwable to be marshaled back to the client
	 */
	public void serializeException(OutputStream os, Throwable t) throws SerializationException 
	{
		try
		{
			// 2 = thrown by the invoked code, 1 = binary format error, 0 = internal error
			int exceptionCode;
			String errMsg;
			String nativeStack;

			// Defaults for the extra fields of a code 2 exception; only exObjID and exClassName
			// are filled from the actual throwable, while the remote stack trace, line, method,
			// HRESULT and source keep these values.
			long exObjID = 0;
			String exClassName = null;
			String stackTrace = DEFAULT_REMOTE_STACK_TRACE;
			String exMethod = DEFAULT_EXCEPTION_METHOD;
			int exStackLine = 0;
			// HRESULT reported with the exception
			int exHR = -2146232832;
			String exSource = "JNBShare";

			// write the stackTrace into a string
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);

			// instance checks first need to handle the most-specific subclasses
			if (t instanceof InvocationTargetException)
			{
				exceptionCode = 2;
				// The wrapped exception, not the reflection wrapper, is reported: its message, its
				// stack trace, and an ID obtained by registering it with ObjectRegistry so the
				// other side can refer to it.
				Throwable targetException = ((InvocationTargetException)t).getTargetException();
				errMsg = targetException.getMessage();
				targetException.printStackTrace(pWriter);
				nativeStack = sWriter.toString();
				exObjID = (ObjectRegistry.getObjectID(targetException)).getObjID();
				exClassName = targetException.getClass().getName();	
			}
			else if (t instanceof CallbackException)
			{
				// a callback exception is reported like an exception of the invoked code
				exceptionCode = 2;
				errMsg = t.getMessage();
				t.printStackTrace(pWriter);
				nativeStack = sWriter.toString();
				// A callback exception is itself registered and reported, with no unwrapping.
				exObjID = (ObjectRegistry.getObjectID(t)).getObjID();
				exClassName = t.getClass().getName();	
			}
			else if (t instanceof InternalException)
			{
				// an internal exception is thrown: mark this as an internal error
				exceptionCode = 0;
				// Internal and malformed-request errors (codes 0 and 1) carry only a localized
				// prefix plus the message and the local stack trace; no object ID is produced for
				// them.
				errMsg = Messages.getString("BINARYFORMATTER_SERIALIZEEXCEPTION_1")+" "+t.getMessage();
				t.printStackTrace(pWriter);
				nativeStack = sWriter.toString();
			}
			else if (t instanceof BinaryException)
			{
				// a bad request has (presumably) produced malformed byte sequence
				exceptionCode = 1;
				errMsg = Messages.getString("BINARYFORMATTER_SERIALIZEEXCEPTION_2")+" "+t.getMessage();
				t.printStackTrace(pWriter);
				nativeStack = sWriter.toString();
			}
			else
			{
				// anything else is thrown: mark this as an internal error
				exceptionCode = 0;
				// For unrecognised throwables the class is included in the message because none of
				// the written fields identify it otherwise.
				errMsg = Messages.getString("BINARYFORMATTER_SERIALIZEEXCEPTION_1") +" "+ t.getClass()+":"+t.getMessage();
				t.printStackTrace(pWriter);
				nativeStack = sWriter.toString();
			}
			DotNetDataOutputStream dotNetOS = new DotNetDataOutputStream(new DataOutputStream(os));


			// write the error delimiters, a zero flag byte and the exception exceptionCode
			dotNetOS.write(0xFF);
			dotNetOS.write(0xF0);

			dotNetOS.writeByte((byte)0x00);
			dotNetOS.writeByte((byte)exceptionCode);

			// first serialize the error message
			serializeValue(dotNetOS, errMsg,true);

			// then, the native stackTrace
			serializeValue(dotNetOS, nativeStack,true);

			// for an exception of the invoked code, add
			// exObjID, exClassName, stackTrace, stackline, method, HR and source
			if (exceptionCode == 2)
			{
				// This order (ID, class name, remote stack, line, method, HRESULT, source) must
				// match the reads in deserializeException.
				dotNetOS.writeLong(exObjID);
				serializeValue(dotNetOS, exClassName, true);
				serializeValue(dotNetOS, stackTrace, true);
				dotNetOS.writeInt(exStackLine);
				serializeValue(dotNetOS, exMethod, true);
				dotNetOS.writeInt(exHR);
				serializeValue(dotNetOS, exSource, true);

			}



			// write the end delimiter
			byte[] trlrBuf = new byte[2];
			trlrBuf[0] = (byte)0xC0; trlrBuf[1] = (byte)0x00;
			dotNetOS.write(trlrBuf);



		}
		catch(IOException e)
		{
			throw new SerializationException("IOException: "+e.getMessage(),e);
		}

	}

	/**
	 * deserializeCall: deserializes a call from the input stream.
	 * An end of stream before anything was read is reported as an InterruptedIOException.
	 *
	 * @param is InputStream: an input stream
	 */
	public CallArgs deserializeCall(InputStream is) throws SerializationException, InterruptedIOException, CallbackException
	{
		// curIdx stays 0 until the header read returns, so an EOFException at that point means the
		// peer closed between calls and is reported as InterruptedIOException, while a later one
		// means a truncated call.
		int curIdx = 0;
		try
		{
			boolean isThreadTrue = false;
			byte[] threadID = null;
			DotNetDataInputStream dotNetIS = new DotNetDataInputStream(new DataInputStream(is));
			byte[] headerBuf = new byte[4];

			dotNetIS.read(headerBuf);
			curIdx++;
			byte firstByte = headerBuf[0];
			byte secondByte = headerBuf[1];

			// the first 4 bytes must be: FF, FF, byte targetObjID, byte targetMethodID
			if (firstByte != (byte)0xFF ||
				secondByte != (byte)0xFF
				)
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZECALL_1") );
			}

			byte targetObjID =  headerBuf[2];

			// Calls arriving here must address target object 0; any other byte is rejected before
			// the arguments are read.
			if (targetObjID != (byte)0x00)
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZECALL_2") );
			}
			byte targetMethodID = headerBuf[3];

			// targetMethodID is a signed byte, so a value above 127 arrives negative; the
			// JNBD_MIN_ID to JNBD_MAX_ID check rejects anything outside the dispatcher's range
			// before the argument names are looked up.
			if (targetMethodID < JNBD_MIN_ID || targetMethodID > JNBD_MAX_ID)
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZECALL_3") );
			}
			// get the names of the arguments based on the targetMethodID
			String argNames[] = JNBDispatchMap.getN2JArgName(targetMethodID);


			// Values are read in exactly the order getN2JArgName gives, and the sender must write
			// them in that order; 'genericParams' is skipped because it has no bytes on the wire,
			// so it stays unset in args.
			BinaryCallArgs args =  new BinaryCallArgs();

			// get the actual values for each of the arguments
			for (int i = 0; i < argNames.length; i++)
			{
				// "genericParams" is not sent
				if (!argNames[i].equals("genericParams"))
					args.setArg(argNames[i], getValue(dotNetIS));
			}


			// Some args need to be converted to Java types (depending on signature)
			Object value;
			// Only one of 'args' and 'val' is converted: a non-null argument array is turned into
			// Java types according to the 'signature' argument, otherwise a single 'val' is.
			if ((value = args.getArg("args")) != null)
			{
				args.setArg("args",BinaryArgConverter.convertArgs(args.getArg("signature"), value));
			}
			else if ((value = args.getArg("val")) != null)
			{
				args.setArg("val", BinaryArgConverter.convertOneArg((String)args.getArg("signature"),value));
			}


			// The two bytes after the arguments are either the 00 00 trailer or the FF 01
			// designator; any other pair fails the call.
			byte[] trlrBuf = new byte[2];
			dotNetIS.read(trlrBuf);
			firstByte = trlrBuf[0];
			secondByte = trlrBuf[1];


			// an optional thread designator (FF, 01) is followed by a 16 byte thread ID
			if ( firstByte == (byte) 0xFF &&
				secondByte == (byte) 0x01 )
			{
				// A formatter built with useThreadTrue false still consumes the 16-byte thread ID,
				// which keeps the stream aligned, but reports the call as not thread-affine.
				isThreadTrue = useThreadTrue;
				threadID = new byte[16];				
				dotNetIS.read(threadID);
				dotNetIS.read(trlrBuf);
				firstByte = trlrBuf[0];
				secondByte = trlrBuf[1];
				if (firstByte != (byte)0x00 ||
					secondByte != (byte)0x00)
				{
					throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZECALL_4") );
				}
			}
			else if (firstByte != (byte)0x00 ||
						secondByte != (byte)0x00)
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZECALL_4") );
			}

			// threadID stays null when no designator was present; the header IDs are stored
			// alongside the decoded arguments for the dispatcher.
			args.setArg("isThreadTrue", new Boolean(isThreadTrue));
      args.setArg("threadID", threadID);
			args.setArg("targetObjectID",new Integer(targetObjID));
			args.setArg("targetMethodID", new Integer(targetMethodID));		


			return args;

		}
		catch (InterruptedIOException ioie)
		{
			// don't bother logging this exception: instead, simply rethrow it
			throw ioie;

		}
		catch (EOFException eofe)
		{
			// if nothing was read yet, the stream simply ended between calls
			if (curIdx == 0)
				throw new InterruptedIOException();
			else
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZECALL_5"), eofe);


		}
		catch(IOException e)
		{
			// The catch order matters: InterruptedIOException and EOFException are IOException
			// subclasses and must be handled before this general handler.
			throw new SerializationException("IOException: "+e.getMessage(),e);
		}
		catch (InternalException ie)
		{
			throw new SerializationException("InternalException: "+ie.getMessage(),ie);
		}
		catch(BinaryException e)
		{
			throw new SerializationException("BinaryException: "+e.getMessage(),e);
		}

	}

	/**
	 * deserializeResponse: deserializes a response data input stream; this will
	 * grab a 2 byte delimiter to decide if this is a result or exception
	 *
	 * @param is InputStream: an input stream
	 */
	public Object deserializeResponse(InputStream is) throws SerializationException
	{
		// there are only 2 possible response markers:
		// result (-1, -2) or throwable (-1, -16)
		byte[] delimBuf = new byte[2];

		try
		{
			// The 2-byte delimiter picks the branch: FF F0 for an exception frame, FF FE for a
			// result frame, anything else is a protocol error; bytes the read does not fill stay 0
			// and match neither marker.
			is.read(delimBuf);

			if (delimBuf[0] == (byte)0xFF &&
				delimBuf[1] == (byte)0xF0
				)
			{
				// An exception frame is returned, not thrown, so callers must check whether the
				// result is a Throwable.
				return deserializeException(is);
			}

			else if (delimBuf[0] == (byte)0xFF &&
				delimBuf[1] == (byte)0xFE
				)
			{
				return deserializeResult(is);

			}
			else
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZERESPONSE_1") );
			}

		}
		catch(IOException e)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZERESPONSE_2")+" "+e.getMessage(),e);
		}
	}

	private Object deserializeResult(InputStream is) throws SerializationException
	{
		Object ret;
		byte[] delimBuf = new byte[2];

		try
		{
			// check the first byte: 01 means that it is a value
			is.read(delimBuf);
			// Only the first of the two bytes after the delimiter is checked and must be 1; the
			// second is ignored.
			if (delimBuf[0] != (byte)0x01)
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZERESULT_1") );
			}
			// The value is decoded through a wrapper over the same stream, then the trailer is
			// read from the raw stream.
			DotNetDataInputStream dotNetIS = new DotNetDataInputStream(new DataInputStream(is));

			ret = getValue(dotNetIS);

			// mark the end of the result with the 2-byte delimiter
			is.read(delimBuf);
			// The trailer may be 80 00, as serializeResult writes it, or 00 00.
			if ((delimBuf[0] != (byte)0x80 &&
				delimBuf[0] != (byte)0x00) ||
				delimBuf[1] != (byte)0x00)
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZERESULT_2"));
			}
			return ret;

		}
		catch(IOException e)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZERESULT_3")+" "+e.getMessage(),e);
		}
		catch(BinaryException e)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZERESULT_4")+" "+e.getMessage(),e);
		}

	}

	private Throwable deserializeException(InputStream is) throws SerializationException
	{

		byte[] delimBuf = new byte[2];

		try
		{
			is.read(delimBuf);

			// check for 01 header
			if (delimBuf[0] != 01)
			{
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZEEXCEPTION_1") );
			}

			DotNetDataInputStream dotNetIS = new DotNetDataInputStream(new DataInputStream(is));

			// next, get the exceptionCode of exception
			byte exceptionCode = delimBuf[1];

			// first, get the error message
			String errMsg = (String)getValue(dotNetIS);

			// second, get the native stackTrace
			String stackTrace = (String)getValue(dotNetIS);


			// Defaults hold for codes other than 2, whose frames carry no extra fields.
			long exObjID = 0;
			String exClassName = null;
			String exStackTrace = null;
			int exStackLine = 0;
			String exMethod = null;
			int exHR = 0;
			String exSource = null;

			// for an exception of the invoked code, read the details
			// of the original exception
			if (exceptionCode == 2)
			{
				// All seven extra fields are read even though only the ID and class name reach the
				// JNBException, so that the stream ends up positioned on the end delimiter.
				exObjID = dotNetIS.readLong();
				exClassName = (String)getValue(dotNetIS);
				exStackTrace = (String)getValue(dotNetIS);
				exStackLine = dotNetIS.readInt();
				exMethod = (String)getValue(dotNetIS);
				exHR = dotNetIS.readInt();
				exSource = (String)getValue(dotNetIS);
			}



			// now, check the end delimiter
			is.read(delimBuf);
			// C0 00 or 00 00 closes the frame; any other pair is a protocol error.
			if ((delimBuf[0] != (byte)0xC0 &&
				delimBuf[0] != (byte)0x00) ||
				delimBuf[1] != (byte)0x00)
			{
				System.out.println("twoBytes[0] = "+delimBuf[0]+", twoBytes[1] = "+delimBuf[1]);
				throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZEEXCEPTION_2"));
			}

			// bring back any data that should be included at the client
			if (exceptionCode == 2)
			{


				// Code 2 becomes a JNBException carrying the remote object ID and class name along
				// with the message and native stack.
				return new JNBException(errMsg,stackTrace, exObjID, exClassName);
			}


			// otherwise, this is an internal exception;
			// replace the message of a disconnected dispatcher
			if (errMsg.indexOf("Object '/JNBDotNetDispatcher' has been disconnected or does not exist at the server") != -1)
			{
				errMsg = Messages.getString("BINARYFORMATTER_DESERIALIZEEXCEPTION_5");
			}

			// Every code other than 2, including 1, is returned as JNBInternalException with the
			// message and native stack.
			return new JNBInternalException(errMsg,stackTrace);	




		}
		catch(IOException e)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZEEXCEPTION_3")+" "+e.getMessage(),e);
		}
		catch(BinaryException e)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_DESERIALIZEEXCEPTION_4")+" "+e.getMessage(),e);
		}

	}


	/**
	 * serializeValue: writes the byte sequence corresponding to a single value;
	 * composite values (arrays, value objects, mapped collections) are written recursively
	 * @param stream DotNetDataOutputStream: an output stream
	 * @param v Object: the actual value being serialized
	 * @param serTypeInfo boolean: whether enum type info is written and passed to field serialization
	 */
	private void serializeValue(DotNetDataOutputStream stream, Object v, boolean serTypeInfo) throws IOException
	{
		// null
		if (v == null)
		{
			// Tag 0 alone stands for null; getValue returns null for it without reading further.
			stream.write(0);
		}

		// use appropriate type for void classes
		else if (v instanceof JNBVoidResult)
		{
			// write(-1) emits the byte 0xFF, which getValue reads back as 255 and turns into a
			// JNBVoidResult.
			stream.write(-1);
		}


		// now use the appropriate type for primitive values
		else if (v instanceof Integer)
		{
			// Integers go out as tag 1 followed by four bytes, low byte first: 258 (0x102) becomes
			// 01 02 01 00 00.
			int intVal = ((Integer)v).intValue();

			byte[] xdrInt = new byte[5];
			xdrInt[0] = (byte)1;
			xdrInt[1] = (byte)(0x000000FF & intVal);
			xdrInt[2] = (byte)(0x000000FF & intVal >> 8);
			xdrInt[3] = (byte)(0x000000FF & intVal >> 16);
			xdrInt[4] = (byte)(0x000000FF & intVal >> 24);
			stream.write(xdrInt);

		}
		else if (v instanceof Short)
		{

			// Tag 2 then two bytes, low first: -2 (0xFFFE) becomes 02 FE FF.
			short shortVal = ((Short)v).shortValue();

			byte[] xdrShort = new byte[3];
			xdrShort[0] = (byte)2;
			xdrShort[1] = (byte)(0x000000FF & shortVal);
			xdrShort[2] = (byte)(0x000000FF & shortVal >> 8);
			stream.write(xdrShort);

		}
		else if (v instanceof Long)
		{
			// Tag 3 then eight bytes, low first; the float and double branches below use the same
			// layouts on the raw IEEE bits from floatToIntBits and doubleToLongBits.
			long longVal = ((Long)v).longValue();

			byte[] xdrLong = new byte[9];
			xdrLong[0] = (byte)3;
			xdrLong[1] = (byte)(0x00000000000000FF & longVal);
			xdrLong[2] = (byte)(0x00000000000000FF & longVal >> 8);
			xdrLong[3] = (byte)(0x00000000000000FF & longVal >> 16);
			xdrLong[4] = (byte)(0x00000000000000FF & longVal >> 24);
			xdrLong[5] = (byte)(0x00000000000000FF & longVal >> 32);
			xdrLong[6] = (byte)(0x00000000000000FF & longVal >> 40);
			xdrLong[7] = (byte)(0x00000000000000FF & longVal >> 48);
			xdrLong[8] = (byte)(0x00000000000000FF & longVal >> 56);
			stream.write(xdrLong);


		}

		else if (v instanceof Float)
		{
			int floatInt = Float.floatToIntBits(((Float)v).floatValue());

			byte[] xdrFloat = new byte[5];
			xdrFloat[0] = (byte)4;
			xdrFloat[1] = (byte)(0x000000FF & floatInt);
			xdrFloat[2] = (byte)(0x000000FF & floatInt >> 8);
			xdrFloat[3] = (byte)(0x000000FF & floatInt >> 16);
			xdrFloat[4] = (byte)(0x000000FF & floatInt >> 24);
			stream.write(xdrFloat);


		}
		else if (v instanceof Double)
		{
			long doubleLong = Double.doubleToLongBits(((Double)v).doubleValue());

			byte[] xdrDouble = new byte[9];
			xdrDouble[0] = (byte)5;
			xdrDouble[1] = (byte)(0x00000000000000FF & doubleLong);
			xdrDouble[2] = (byte)(0x00000000000000FF & doubleLong >> 8);
			xdrDouble[3] = (byte)(0x00000000000000FF & doubleLong >> 16);
			xdrDouble[4] = (byte)(0x00000000000000FF & doubleLong >> 24);
			xdrDouble[5] = (byte)(0x00000000000000FF & doubleLong >> 32);
			xdrDouble[6] = (byte)(0x00000000000000FF & doubleLong >> 40);
			xdrDouble[7] = (byte)(0x00000000000000FF & doubleLong >> 48);
			xdrDouble[8] = (byte)(0x00000000000000FF & doubleLong >> 56);
			stream.write(xdrDouble);



		}
		else if (v instanceof Character)
		{
			// Chars use four bytes: tag 6, a zero byte, then the high and low bytes, the reverse
			// of the other numbers; 'A' (0x41) becomes 06 00 00 41, and getValue's case 6 skips
			// the zero and rebuilds the char from the last two.
			char charVal = ((Character)v).charValue();

			byte[] xdrChar = new byte[4];
			xdrChar[0] = (byte)6;
			xdrChar[1] = 0;
			// high byte first
			xdrChar[2] = (byte)((charVal >> 8) & 0xFF);
			xdrChar[3] = (byte)(charVal & 0xFF);
			stream.write(xdrChar);

		}
		else if (v instanceof Byte)
		{
			byte byteVal = ((Byte)v).byteValue();
			byte[] xdrByte = new byte[2];
			xdrByte[0] = (byte)7;
			xdrByte[1] = byteVal;
			stream.write(xdrByte);


		}

		else if (v instanceof Boolean)
		{
			// Tag 8 then 1 for true and 0 for false.
			boolean boolVal = ((Boolean)v).booleanValue();

			byte[] xdrBool = new byte[2];
			xdrBool[0] = (byte)8;
      if (boolVal == true)
        xdrBool[1] = (byte)1;
      else
        xdrBool[1] = (byte)0;
			stream.write(xdrBool);

		}

		else if (v instanceof String)
		{
			// Strings are tag 10 followed by writeString's own zero marker, length and characters.
			String stringVal = (String)v;
			stream.write(10);
			writeString(stream, stringVal);

		}



		// *****************************************************
		// now, if this is a DotNet wrapper primitive
		//               (will have same names as serialized in .net)
		// *****************************************************
		else if (("System.BoxedUInt").equals(v.getClass().getName()))
		{
			// Exact class-name matches catch the System boxed types, which BoxedValueFactory
			// unboxes to the Java type carrying them: UInt as a Long under tag 21, UShort as an
			// Integer under 22, ULong as a Float under 23 and Byte as a Short under 24.
			long longVal = ((Long)BoxedValueFactory.unbox(v)).longValue();


			byte[] xdrLong = new byte[9];
			xdrLong[0] = (byte)21;
			xdrLong[1] = (byte)(0x00000000000000FF & longVal);
			xdrLong[2] = (byte)(0x00000000000000FF & longVal >> 8);
			xdrLong[3] = (byte)(0x00000000000000FF & longVal >> 16);
			xdrLong[4] = (byte)(0x00000000000000FF & longVal >> 24);
			xdrLong[5] = (byte)(0x00000000000000FF & longVal >> 32);
			xdrLong[6] = (byte)(0x00000000000000FF & longVal >> 40);
			xdrLong[7] = (byte)(0x00000000000000FF & longVal >> 48);
			xdrLong[8] = (byte)(0x00000000000000FF & longVal >> 56);
			stream.write(xdrLong);

		}
		else if (("System.BoxedUShort").equals(v.getClass().getName()))
		{
			int intVal = ((Integer)BoxedValueFactory.unbox(v)).intValue();

			byte[] xdrInt = new byte[5];
			xdrInt[0] = (byte)22;
			xdrInt[1] = (byte)(0x000000FF & intVal);
			xdrInt[2] = (byte)(0x000000FF & intVal >> 8);
			xdrInt[3] = (byte)(0x000000FF & intVal >> 16);
			xdrInt[4] = (byte)(0x000000FF & intVal >> 24);
			stream.write(xdrInt);

		}

		else if (("System.BoxedULong").equals(v.getClass().getName()))
		{
			float floatVal = (((Float)BoxedValueFactory.unbox(v)).floatValue());
			int floatInt = Float.floatToIntBits(floatVal);

			byte[] xdrFloat = new byte[5];
			xdrFloat[0] = (byte)23;
			xdrFloat[1] = (byte)(0x000000FF & floatInt);
			xdrFloat[2] = (byte)(0x000000FF & floatInt >> 8);
			xdrFloat[3] = (byte)(0x000000FF & floatInt >> 16);
			xdrFloat[4] = (byte)(0x000000FF & floatInt >> 24);
			stream.write(xdrFloat);

		}


		else if (("System.BoxedByte").equals(v.getClass().getName()))
		{
			short shortVal = ((Short)BoxedValueFactory.unbox(v)).shortValue();
			byte[] xdrShort = new byte[3];
			xdrShort[0] = (byte)24;
			xdrShort[1] = (byte)(0x000000FF & shortVal);
			xdrShort[2] = (byte)(0x000000FF & shortVal >> 8);
			stream.write(xdrShort);

		}
		else if (serTypeInfo == true && EnumInfo.isEnum(v.getClass()))
		{
			stream.write(20);
			writeString(stream, v.getClass().getName());
			writeString(stream, EnumInfo.name(v));
		}


		// *****************************************************
		// DotNetWrapper: serialize the wrapped value
		// *****************************************************			
		else if (v instanceof DotNetWrapper)
		{
			// A wrapper adds nothing to the stream: only the wrapped value is serialized, with the
			// same serTypeInfo.
			DotNetWrapper wrapper = (DotNetWrapper)v;
			serializeValue(stream,  wrapper.getWrappedValue(), serTypeInfo);
		}
		// now, JNBObjectIDs are serialized as references
		else if (v instanceof JNBObjID)
		{
			// Java-side object references are tag 9, the 8-byte ID low byte first, then the class
			// name; getValue's case 9 rebuilds a JNBObjID from the same layout.
			JNBObjID id = (JNBObjID)v;
			long objID = id.getObjID();

			byte[] xdrObjID = new byte[9];
			xdrObjID[0] = (byte)9;
			xdrObjID[1] = (byte)(0x000000FFL & objID);
			xdrObjID[2] = (byte)(0x000000FFL & objID >> 8);
			xdrObjID[3] = (byte)(0x000000FFL & objID >> 16);
			xdrObjID[4] = (byte)(0x000000FFL & objID >> 24);
			xdrObjID[5] = (byte)(0x000000FFL & objID >> 32);
			xdrObjID[6] = (byte)(0x000000FFL & objID >> 40);
			xdrObjID[7] = (byte)(0x000000FFL & objID >> 48);
			xdrObjID[8] = (byte)(0x000000FFL & objID >> 56);
			stream.write(xdrObjID);

			// then the class name
			writeString(stream, id.getClassName());

		}

		// JavaSide references to .NetSide Values
		else if (v instanceof JNBDotNetObjID)
		{
			// References to .NET-side objects use the same layout under tag 16.
			JNBDotNetObjID id = (JNBDotNetObjID)v;

			long objID = id.getObjID();

			byte[] xdrObjID = new byte[9];
			xdrObjID[0] = (byte)16;
			xdrObjID[1] = (byte)(0x000000FFL & objID);
			xdrObjID[2] = (byte)(0x000000FFL & objID >> 8);
			xdrObjID[3] = (byte)(0x000000FFL & objID >> 16);
			xdrObjID[4] = (byte)(0x000000FFL & objID >> 24);
			xdrObjID[5] = (byte)(0x000000FFL & objID >> 32);
			xdrObjID[6] = (byte)(0x000000FFL & objID >> 40);
			xdrObjID[7] = (byte)(0x000000FFL & objID >> 48);
			xdrObjID[8] = (byte)(0x000000FFL & objID >> 56);
			stream.write(xdrObjID);

			// then the class name
			writeString(stream, id.getClassName());
		}

		// DotNetSide references to JavaSide Callbacks
		else if (v instanceof JNBDotNetCallback)
		{
			// Callback references: tag 17, a sync flag byte, the 8-byte callback ID low first,
			// then the interface and class name strings, both of which must be non-null.
			JNBDotNetCallback cb = (JNBDotNetCallback)v;
			long callbackID = cb.callbackID;

			String strInterface = cb.theInterface;
			int stringInterfaceLength = strInterface.length();

			String strClassName = cb.theClassName;
			int stringClassNameLength = strClassName.length();

			byte[] xdrObjID = new byte[10];
			xdrObjID[0] = (byte)17;
			if (cb.isSync)
				xdrObjID[1] = (byte)1;
			else
				xdrObjID[1] = (byte)0;
			xdrObjID[2] = (byte)(0x000000FFL & callbackID);
			xdrObjID[3] = (byte)(0x000000FFL & callbackID >> 8);
			xdrObjID[4] = (byte)(0x000000FFL & callbackID >> 16);
			xdrObjID[5] = (byte)(0x000000FFL & callbackID >> 24);
			xdrObjID[6] = (byte)(0x000000FFL & callbackID >> 32);
			xdrObjID[7] = (byte)(0x000000FFL & callbackID >> 40);
			xdrObjID[8] = (byte)(0x000000FFL & callbackID >> 48);
			xdrObjID[9] = (byte)(0x000000FFL & callbackID >> 56);
			stream.write(xdrObjID);

			writeString(stream, strInterface);
			writeString(stream, strClassName);
		}


		// *****************************************************
		// now use the appropriate type for Java-side value objects
		// *****************************************************
		else if (v instanceof JNBValueObject)
		{
			JNBValueObject valueObject = (JNBValueObject)v;
			Object realObj = valueObject.getObject();
			Class realClass = realObj.getClass();
			String className = realClass.getName();

			int pairCount;

			// Mapped Java classes (lists, maps, dates, decimals) are sent by content under tag 15
			// with a 2-byte mapping scheme and a 4-byte count, both low byte first; other value
			// objects are sent field by field under tag 14.
			if (MappedClass.isMapped(realClass)) 
			{
				pairCount = MappedClass.getSize(realObj);

				// 0. First, write the tag and the mapping scheme (2B)
				byte[] xdrMappedBuf = new byte[7];
				xdrMappedBuf[0] = (byte)15;

				short mappingScheme = MappedClass.getMappingScheme(className);
				xdrMappedBuf[1] = (byte)(0x00FF & mappingScheme);
				xdrMappedBuf[2] = (byte)(0x00FF & mappingScheme >> 8);

				// 1. Second, write the pairCount (4B)
				xdrMappedBuf[3] = (byte)(0x000000FF & pairCount);
				xdrMappedBuf[4] = (byte)(0x000000FF & pairCount >> 8);
				xdrMappedBuf[5] = (byte)(0x000000FF & pairCount >> 16);
				xdrMappedBuf[6] = (byte)(0x000000FF & pairCount >> 24);

				stream.write(xdrMappedBuf);

				// 2. Third, write the type name
				writeString(stream, className);

				// 3. if we've encountered a DateTime, get the tics...
				if (mappingScheme == MAPPED_DATE)
				{
					// Dates become ticks: milliseconds times TICKS_CONV_FACTOR plus
					// TICKS_CONV_CONSTANT; getValue reverses this with a subtraction and an
					// integer division.
					stream.writeLong((((Date)realObj).getTime()*TICKS_CONV_FACTOR) + TICKS_CONV_CONSTANT);
				}

				// else, if we've encountered a decimal...
				else if (mappingScheme == MAPPED_DECIMAL)
				{
					String decStr;
					if (realObj instanceof BigDecimal)
					{
						// BigDecimal goes through BigDecimalHelper and other decimal types through
						// toString; either way the value travels as a tagged string that getValue
						// parses back.
						decStr = BigDecimalHelper.toString(realObj);
					}
					else
						decStr = (realObj.toString());

					serializeValue(stream, decStr, serTypeInfo);

				}

				// else, iterate through all keys and values 
				// (works for both sets and list aggregates)
				else
				{
					// 3. Fourth, write out all the elements or key value pairs
					Iterator setIterator = MappedClass.getSetIterator(realObj);
					// List-scheme elements are written one after another and hashtable-scheme
					// entries as key then value; the count written earlier must equal the number
					// of items produced here, since the reader loops on that count.
					while (setIterator.hasNext())
					{

						Object nextElem = setIterator.next();

						switch (mappingScheme)
						{
						case MAPPED_ARRAYLIST:
							serializeValue(stream, nextElem, serTypeInfo);
							break;

						case MAPPED_HASHTABLE:
							Map.Entry nextEntry = (Map.Entry)nextElem;
							serializeValue(stream, nextEntry.getKey(), serTypeInfo);
							serializeValue(stream, nextEntry.getValue(), serTypeInfo);
							break;
						}


					}

				}
			}

			else
			{
				// 1. get the fields of this object
				HashMap fldMap = valueObject.getFields(serTypeInfo);
				// first byte: tag, second byte: java bean flag,
				// then the number of fields (2B)
				byte[] xdrObjectBuf = new byte[4];
				xdrObjectBuf[0] = (byte)14;

				if (valueObject.isJavaBean())
					xdrObjectBuf[1] = (byte)0x01;
				else
					xdrObjectBuf[1] = (byte)0x00;
				pairCount = fldMap.size();

				// next two bytes represent the number of pairs
				xdrObjectBuf[2] = (byte)(0x000000FF & pairCount);
				// The field count has only two bytes, so counts above 65535 keep just their low 16
				// bits; getValue reads it back with readShort.
				xdrObjectBuf[3] = (byte)(0x000000FF & pairCount >> 8);

				stream.write(xdrObjectBuf);

				// write the className
				writeString(stream, className);

				// then each field name followed by its value
				Set mapSet = fldMap.entrySet();
				Iterator it = mapSet.iterator();

				// Fields are written in the map's iteration order, each name before its value; the
				// reader does not depend on that order because it looks every member up by name.
				while (it.hasNext())
				{
					Map.Entry nextPair = (Map.Entry)(it.next());
					String fldName = (String)(nextPair.getKey());
					// write the field name
					writeString(stream, fldName);
					// serialize the field Value
					serializeValue(stream, nextPair.getValue(), serTypeInfo);
				}
			}

		}

		// .NetSide value objects
		else if (v instanceof JNBDotNetValueObject || isByValue(v))
		{


			JNBDotNetValueObject valueObject;


			// A ByValueMarker object is wrapped on the fly so both kinds are handled by the code
			// below.
			if (isByValue(v))
			{
				valueObject = new JNBDotNetValueObject(v);
			}
			else
			{
				valueObject = (JNBDotNetValueObject)v;
			}
			Object realObj = valueObject.getObject();
			Class realClass = realObj.getClass();

			String className = realClass.getName();


			int pairCount;

			// Mapped .NET classes use tag 19 with the same header layout as tag 15; the content of
			// dates and decimals comes from a public NativeImpl field read by reflection.
			if (DotNetMappedClass.isMapped(className)) 
			{
				pairCount = DotNetMappedClass.getSize(realObj);

				// 0. First, write the tag and the mapping scheme (2B)
				byte[] xdrMappedBuf = new byte[7];
				xdrMappedBuf[0] = (byte)19;

				short mappingScheme = DotNetMappedClass.getMappingScheme(className);
				xdrMappedBuf[1] = (byte)(0x00FF & mappingScheme);
				xdrMappedBuf[2] = (byte)(0x00FF & mappingScheme >> 8);

				// 1. Second, write the pairCount (4B)
				xdrMappedBuf[3] = (byte)(0x000000FF & pairCount);
				xdrMappedBuf[4] = (byte)(0x000000FF & pairCount >> 8);
				xdrMappedBuf[5] = (byte)(0x000000FF & pairCount >> 16);
				xdrMappedBuf[6] = (byte)(0x000000FF & pairCount >> 24);

				stream.write(xdrMappedBuf);


				// 2. Third, write the type name
				writeString(stream, className);

				// 3. if we've encountered a DateTime, get the tics...
				if (mappingScheme == MAPPED_DATE)
				{
					// get the datetime field from the instance
					try {
						// A missing or inaccessible NativeImpl field becomes a
						// DotNetSideException.
						Date date = (Date)((realClass.getField("NativeImpl")).get(realObj));
						stream.writeLong((date.getTime()*TICKS_CONV_FACTOR) + TICKS_CONV_CONSTANT);
					}
					catch (java.lang.NoSuchFieldException nsfe)
					{
						throw new DotNetSideException(Messages.getString("BINARYFORMATTER_SERIALIZEVALUE_1"));
					}
					catch (java.lang.IllegalAccessException iae)
					{
						throw new DotNetSideException(Messages.getString("BINARYFORMATTER_SERIALIZEVALUE_2"));
					} 
				}

				// else we've encountered a decimal...
				else if (mappingScheme == MAPPED_DECIMAL)
				{
					String decStr;
					Object decimal;
					try {
						decimal = (realClass.getField("NativeImpl")).get(realObj);

						if (realObj instanceof BigDecimal)
						{
							decStr = BigDecimalHelper.toString(decimal);
						}
						else
							decStr  = decimal.toString();

						serializeValue(stream, decStr, serTypeInfo);
					}
					catch (java.lang.NoSuchFieldException nsfe)
					{
						throw new DotNetSideException(Messages.getString("BINARYFORMATTER_SERIALIZEVALUE_3"));
					}
					catch (java.lang.IllegalAccessException iae)
					{
						throw new DotNetSideException(Messages.getString("BINARYFORMATTER_SERIALIZEVALUE_4"));
					} 
				}

				// else, iterate through all keys and values
				else
				{
					// 3. Fourth, write out all the elements or key value pairs
					Iterator setIterator = DotNetMappedClass.getSetIterator(realObj);
					while (setIterator.hasNext())
					{

						Object nextElem = setIterator.next();

						switch (mappingScheme)
						{
						// Each element is first converted by DotNetObjectBase.convertArgFromJava
						// keyed on its runtime class name, with System.Object used for null, and
						// the converted value is then serialized.
						case MAPPED_ARRAYLIST:
							String superClassName;
							if (nextElem == null)
								superClassName = "System.Object";
							else
								superClassName = nextElem.getClass().getName();
							serializeValue(stream,
								DotNetObjectBase.convertArgFromJava(
								superClassName, nextElem), serTypeInfo);
							break;

						case MAPPED_HASHTABLE:	
							Map.Entry nextEntry = (Map.Entry)nextElem;

							Object tempVal = nextEntry.getKey();

							if (tempVal == null)
								superClassName = "System.Object";
							else
							{
								superClassName = tempVal.getClass().getName();	
							}
							serializeValue(stream,
								DotNetObjectBase.convertArgFromJava(
								superClassName,
								tempVal), serTypeInfo);

							// A NullValue placeholder, which getValue stores for null hashtable
							// values, is turned back into a real null before conversion.
							tempVal = nextEntry.getValue();
							if (tempVal instanceof NullValue)
								tempVal = null;

							if (tempVal == null)
								superClassName = "System.Object";
							else
								superClassName = tempVal.getClass().getName();

							serializeValue(stream,
								DotNetObjectBase.convertArgFromJava(
								superClassName,
								tempVal), serTypeInfo);

							break;
						}


					}

				}
			}

			else
			{
				// 1. get the fields of this object
				HashMap fldMap = valueObject.getFields();
				// first byte: tag, then the number of fields (2B);
				// never a java bean
				byte[] xdrObjectBuf = new byte[3];
				// Plain .NET value objects use tag 18 with a 2-byte field count and no bean flag,
				// and getFields() is called without the type-info flag.
				xdrObjectBuf[0] = (byte)18;
				pairCount = fldMap.size();

				// next two bytes represent the number of pairs
				xdrObjectBuf[1] = (byte)(0x000000FF & pairCount);
				xdrObjectBuf[2] = (byte)(0x000000FF & pairCount >> 8);

				stream.write(xdrObjectBuf);

				// write the className
				writeString(stream, className);

				// then each field name followed by its value
				Set mapSet = fldMap.entrySet();
				Iterator it = mapSet.iterator();

				while (it.hasNext())
				{
					Map.Entry nextPair = (Map.Entry)(it.next());
					String fldName = (String)(nextPair.getKey());
					// write the field name
					writeString(stream, fldName);
					// serialize the field Value
					serializeValue(stream, nextPair.getValue(), serTypeInfo);
				}
			}

		}


		// *****************************************************
		// now use the appropriate type for arrayValues
		// *****************************************************
		else if (v.getClass().isArray() || (v instanceof JNBArrayWrapper))
		{
			String className;
			// A JNBArrayWrapper supplies its own declared element type name and the raw array; for
			// a plain array the Java class name is converted to its .NET equivalent.
			if (v instanceof JNBArrayWrapper)
			{
				JNBArrayWrapper jaw = (JNBArrayWrapper)v;

				// make sure that the class name has been converted to the .net
				// equivalent
				className = DotNetArgTypeConverter.convertToDotNetEquivType(jaw.getArrayTypeStr());

				v = jaw.getArray();
			}
			else
			{
				// convert the java side className to a .net side equivalent
				className = DotNetArgTypeConverter.convertToDotNetEquivType(v.getClass().getName());
			}

			// the header holds the rank (1B), the length (4B) and the base type (1B);
			// the rank is the number of dimensions
			ComponentInfo compInfo = getComponentInfo(v);
			// rank is the number of array dimensions and baseType the tag of the innermost element
			// type, while totSize is only the outer length: int[3][4] gives rank 2, baseType 1 and
			// totSize 3.
			byte baseType = compInfo.baseType;
			byte rank = compInfo.rank;
			int totSize = Array.getLength(v);

			// simple array of primitives
			if (rank == 1)
			{
				// One-dimensional primitive arrays are written by the stream's bulk writers;
				// strings and reference elements (baseType 10 and 9) fall to the default branch,
				// which writes the 7-byte array header, the class name and each element as a full
				// tagged value.
				switch(baseType)
				{
				case 1: stream.writeIntArray((int[])v,totSize); break;
				case 2: stream.writeShortArray((short[])v,totSize); break;
				case 3: stream.writeLongArray((long[])v,totSize); break;
				case 4: stream.writeFloatArray((float[])v,totSize); break;
				case 5: stream.writeDoubleArray((double[])v,totSize); break;
				case 6: stream.writeCharArray((char[])v,totSize); break;
				case 7: stream.writeByteArray((byte[])v,totSize); break;
				case 8: stream.writeBooleanArray((boolean[])v,totSize); break;
				default:
					byte[] prefixBuf = new byte[7];
					prefixBuf[0] = (byte)11;
					prefixBuf[1] = rank;
					prefixBuf[2] = (byte)(0x000000FF & totSize);
					prefixBuf[3] = (byte)(0x000000FF & totSize >> 8);
					prefixBuf[4] = (byte)(0x000000FF & totSize >> 16);
					prefixBuf[5] = (byte)(0x000000FF & totSize >> 24);
					prefixBuf[6] = baseType;
					stream.write(prefixBuf);
					writeString(stream, className);
					for (int i = 0; i < totSize; ++i)
						serializeValue(stream, Array.get(v,i),serTypeInfo);
					break;
				}

			}
			else // rank > 1
			{
				// Multidimensional arrays write the header with the outer length and then each
				// sub-array as its own value, so int[3][4] yields one header followed by three
				// int[4] values.
				byte[] prefixBuf = new byte[7];
				prefixBuf[0] = (byte)11;
				prefixBuf[1] = rank;
				prefixBuf[2] = (byte)(0x000000FF & totSize);
				prefixBuf[3] = (byte)(0x000000FF & totSize >> 8);
				prefixBuf[4] = (byte)(0x000000FF & totSize >> 16);
				prefixBuf[5] = (byte)(0x000000FF & totSize >> 24);
				prefixBuf[6] = baseType;
				stream.write(prefixBuf);
				writeString(stream, className);	

				for (int i = 0; i < totSize; ++i)
					serializeValue(stream, Array.get(v,i),serTypeInfo);	

			}


		}

		// *****************************************************
		// anything else is registered and sent by reference
		// *****************************************************
		else
		{
			// Anything unmatched is registered with ObjectRegistry and the value it returns is
			// serialized in its place, so the object travels as a reference.
			serializeValue(stream, ObjectRegistry.registerObject(v, true), serTypeInfo);
		}
	}

	/**
	 * Layout read back by getString: a 0 marker byte, the length as an int, then the characters;
	 * the length is theString.length(), a count of chars rather than bytes.
	 */
	private void writeString(DotNetDataOutputStream stream, String theString)
	throws IOException
	{
		// first writing the string marker
		stream.write(0);
		// next, write the length of this char[]
		stream.writeInt(theString.length());
		stream.write(theString.toCharArray());

	}


	/**
	 * Walks getComponentType until a non-array class is reached: String[][] gives rank 2 and
	 * baseType 10, Object[] gives rank 1 and baseType 9.
	 */
	private ComponentInfo getComponentInfo(Object arr)
	{
		Class elemClass = arr.getClass();
		byte rank = 0;

		// count the dimensions down to the element type
		while (elemClass.isArray())
		{
			rank++;
			elemClass = elemClass.getComponentType();
		}

		int baseType;
		if (elemClass == Integer.TYPE)
			baseType = 1;
		else if (elemClass == Short.TYPE)
			baseType = 2;
		else if (elemClass == Long.TYPE)
			baseType = 3;
		else if (elemClass == Float.TYPE)
			baseType = 4;
		else if (elemClass == Double.TYPE)
			baseType = 5;
		else if (elemClass == Character.TYPE)
			baseType = 6;
		else if (elemClass == Byte.TYPE)
			baseType = 7;
		else if (elemClass == Boolean.TYPE)
			baseType = 8;
		else if (elemClass == String.class)
			baseType = 10;
		else
			// JNBObjID and any other reference type
			baseType = 9;

		return new ComponentInfo(rank, (byte)baseType);
	}


	/**
	 * getValue: reads the next value from the stream and returns the
	 * corresponding Java object
	 *
	 * @param is DotNetDataInputStream: the stream to read from
	 */
	private Object getValue(DotNetDataInputStream is)  throws IOException, BinaryException
	{
		// the first byte tells the type of the value
		Object ret = null;
		// The tag byte chooses the case; each case reads exactly the bytes its writer produced and
		// nested values recurse into getValue, so one misread length shifts every later read.
		int type = is.read();

		switch (type)
		{
		case 0:
			return null;

		case 2:
			short shortVal = is.readShort();
			return new Short(shortVal);


		case 1:
			int intVal = is.readInt();
			return new Integer(intVal);

		case 3:
			long longVal = is.readLong();
			return new Long(longVal);
		case 4:
			float floatVal = is.readFloat();
			return new Float(floatVal);

		case 5:
			double doubleVal = is.readDouble();
			return new Double(doubleVal);

		case 6:
			byte junk;
			byte charBuf[] = new byte[3];
			is.read(charBuf);
			junk = charBuf[0];
			// The three bytes after tag 6 are a skipped zero, the high byte and the low byte: 00
			// 00 41 gives 'A'.
			short charCode = (short)(((charBuf[1] & 0xFF) << 8) | (charBuf[2] & 0xFF));
			return new Character((char)(charCode));

		case 7:
			byte byteVal = is.readByte();
			return new Byte(byteVal);

		case 8:
			boolean boolVal = is.readBoolean();
			return new Boolean(boolVal);

		case 9:
			// Java-side reference: 8-byte ID then class name.
			long id = is.readLong();
			String classNameString = getString(is);
			return new JNBObjID(id, classNameString);

		case 10:

			return getString(is);
		case 11:
			return getArray(is);

		case 12:
			// Tag 12 is rejected as a standalone value; getArray accepts it only as an array base
			// type.
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_8"));

		case 20:
			// Tag 20 carries the enum's class name then its constant name, and EnumInfo.getEnum
			// resolves the constant; the two getString calls run left to right as Java evaluates
			// arguments.
			return EnumInfo.getEnum(getString(is), getString(is));

		// The writer's -1 for a void result comes back from read() as 255.
		case 255:
			return new JNBVoidResult();

			// *****************************************************
			// Binary Callbacks
			// *****************************************************
		case 13:
			// Callbacks from the other side: sync flag, 8-byte object ID, a 2-byte signature
			// count, that many signature strings and a proxy type string; this layout differs from
			// the tag 17 written for outgoing callbacks.
			boolean isSync = is.readBoolean();
			long objID = is.readLong();
			short numLSigs = is.readShort();

			// now, let's get the signatures
			String[] methodSigs = new String[numLSigs];
			for (int i = 0; i < numLSigs; i++)
			{
				methodSigs[i] = getString(is);
			}
			// get the proxy type
			String proxyType = getString(is);

			return new JNBCallback(isSync, objID, methodSigs, proxyType);

			// *****************************************************
			// Java-side value object: fields or bean properties
			// *****************************************************
		case 14:

			// Value object layout: bean flag, 2-byte field count, class name, then name/value
			// pairs; the class is loaded without initialisation, first through the thread's
			// context loader and then through this class's own loader.
			boolean serializeAll = is.readBoolean();
			int fieldCount = is.readShort();
			String fullClassName = getString(is);
			try {

				ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

				Class retClazz;
				try {
					retClazz = Class.forName(fullClassName, false, contextLoader);
				}
				catch (ClassNotFoundException cnfe)
				{
					// fall back to this class's loader
					retClazz = Class.forName(fullClassName, false, this.getClass().getClassLoader());
				}


				// now create an instance of this class (must have no argument constructor)
				Object retObject;

				// The no-argument constructor may be private and is made accessible before use;
				// its absence raises NoSuchMethodException, reported below as BinaryException.
				Constructor ctor = retClazz.getDeclaredConstructor();

				if (!ctor.isAccessible()) {
					ctor.setAccessible(true);
				}

				retObject = ctor.newInstance();

				String name;
				Object val;

				for (int i = 0; i < fieldCount; i++)
				{
					// Each value is fully decoded before the target member is looked up, so the
					// stream stays aligned even when the member is missing and the value is
					// dropped.
					name = getString(is);
					val = getValue(is);

					// Per-field errors: missing members, setter exceptions and access failures
					// drop the value silently, IllegalArgumentException from a type mismatch is
					// rethrown, and SecurityException depends on throwSecurityException.
					Class examinedClass = retClazz;

					// try to find the field
					try 
					{
						// if this is a Bean, try to grab a getter from the object
						// and then use it to find a setter
						if (serializeAll) 
						{
							// grab the getter first
							Method met = null;
							// Bean mode: the getter 'get'+name is searched up the class hierarchy
							// and its return type picks the setter 'set'+name; the name is used
							// unchanged, so 'Size' leads to getSize and setSize.
							Method get = null;
							Object o = null;

							Class getterClass = retClazz;
							while (getterClass != null) 
							{
								try
								{
									get = getterClass.getDeclaredMethod("get"+name, (Class[])null);
									break;
								}
								catch (NoSuchMethodException nsme)
								{
									getterClass = getterClass.getSuperclass();
								}
							}

							// A missing getter raises BinaryException and stops decoding of this
							// whole value.
							if (get == null)
								throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_10")+" "+name);

							// try to find an appropriate setter for this
							Class retType = get.getReturnType();

							while (examinedClass != null) 
							{
								try 
								{
									met = examinedClass.getDeclaredMethod("set"+name, retType);
									break;
								}
								catch (NoSuchMethodException nsme)
								{
									examinedClass = examinedClass.getSuperclass();
								}
							}

							// A missing setter leaves met null, so the decoded value is silently
							// dropped while the field loop continues.
							if (met != null && !met.isAccessible())
								met.setAccessible(true);

							// Conversions before the call: a Short bound for a char property
							// becomes a char, a JNBObjID is resolved through ObjectRegistry, a
							// JNBValueObject is unwrapped, and array values are rebuilt with the
							// property's component type by unwrapArray.
							if (retType == Character.TYPE && val.getClass() == Short.class) 
							{
								// chars arrive as shorts
								char c = (char)((Short)val).shortValue();
								if (met != null)
									met.invoke(retObject, new Character(c));					  
							}
							else if (val instanceof JNBObjID)
							{
								o = ObjectRegistry.getObjectFromID((JNBObjID)val);
								if (met != null)
									met.invoke(retObject, o);					  
							}
							else if (val instanceof JNBValueObject) 
							{
								o = ((JNBValueObject)val).getObject();
								if (met != null)
									met.invoke(retObject, o);
							}
							else if (retType.isArray()) 
							{
								o = unwrapArray(val, retType.getComponentType(), getMyDotNetSideProxy(retObject));
								if (met != null)
									met.invoke(retObject, o);						
							}
							else
							{
								if (met != null)
									met.invoke(retObject, val);
							}					  
						}

						else 
						{
							// if this is not a bean, grab a field from the object
							// and then set it
							Field f = null;
							Object o = null;

							// Field mode: the declared field is searched from the class up through
							// its superclasses; if none declares it, NoSuchFieldException skips
							// this value.
							while (examinedClass != null) 
							{
								try 
								{
									f = examinedClass.getDeclaredField(name);
									break;
								}
								catch (NoSuchFieldException nsfe)
								{
									examinedClass = examinedClass.getSuperclass();
								}
							}

							if (examinedClass == null)
								throw new NoSuchFieldException();

							if (!f.isAccessible())
								f.setAccessible(true);

							Class retType = f.getType();

							// The same conversions as in bean mode apply, but the value is stored
							// directly with Field.set or setChar.
							if (retType == Character.TYPE && val.getClass() == Short.class) 
							{			  
								// chars arrive as shorts
								char c = (char)((Short)val).shortValue();
								f.setChar(retObject, c);
							}

							else if (val instanceof JNBObjID)
							{
								o = ObjectRegistry.getObjectFromID((JNBObjID)val);
								f.set(retObject, o);
							}
							else if (val instanceof JNBValueObject) 
							{
								o = ((JNBValueObject)val).getObject();
								f.set(retObject, o);
							}
							else if (retType.isArray()) 
							{
								o = unwrapArray(val, retType.getComponentType(), getMyDotNetSideProxy(retObject));
								f.set(retObject, o);						
							}
							else
								f.set(retObject, val);
						}

					}
					catch (NoSuchFieldException nsfe) {

					}
					catch (InvocationTargetException ite) {

					}
					catch (IllegalAccessException iae) {

					}
					catch (IllegalArgumentException iarge) {
						throw iarge;
					}
					catch (SecurityException sece) {
						// When throwSecurityException is false the SecurityException is swallowed
						// and the member is left unset.
						if (throwSecurityException)
							throw new SecurityException("Please see http://support.example/kb/?p=275 for information on handling this exception");
					}

				}		



				// Note: JNBValueObject marks whether or not this instance is a Java Bean
				return new JNBValueObject(retObject, serializeAll);				

			} catch (ClassNotFoundException cnfe) {
				throw new BinaryException("ClassNotFoundException: "+cnfe.getMessage());

			} catch (IllegalAccessException iae) {
				throw new BinaryException("IllegalAccessException: "+iae.getMessage());

			} catch (InstantiationException ie) {
				throw new BinaryException("InstantiationException: "+ie.getMessage());			

			} catch (NoSuchMethodException nsme) {
				throw new BinaryException("NoSuchMethodException: "+nsme.getMessage());

			} catch (java.lang.reflect.InvocationTargetException ite) {
				// Constructor failures arrive wrapped; the cause, or else the target exception,
				// supplies the class name and message of the BinaryException.
				Throwable originT = ite.getCause();
				if (originT == null)
					originT = ite.getTargetException();
				throw new BinaryException(originT.getClass().getName()+": "+originT.getMessage());
			} catch (SecurityException e){
				// A SecurityException from loading or constructing the class is rethrown as
				// SecurityException when the switch is on, otherwise wrapped in BinaryException.
				if (throwSecurityException)
					throw new SecurityException("Please see http://support.example/kb/?p=275 for information on handling this exception");
				throw new BinaryException("SecurityException: "+e.getMessage());
			}

		// *****************************************************
		// .NET-side value object set through its "Set_" methods
		// *****************************************************
		case 18:

			// Tag 18 layout: 2-byte field count, class name, then name/value pairs, with no bean
			// flag.
			fieldCount = is.readShort();
			fullClassName = getString(is);

			try
			{
				ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

				Class retClazz;
				try {
					retClazz = Class.forName(fullClassName, false, contextLoader);
				}
				catch (ClassNotFoundException cnfe)
				{
					// fall back to this class's loader
					retClazz = Class.forName(fullClassName, false, this.getClass().getClassLoader());
				}


				// now create an instance of this class (must have no argument constructor)
				Object retObject;

				// Only classes accepted by DotNetObjectBase.isByValueClass may be built; the check
				// runs before newInstance, which needs an accessible no-argument constructor.
				if (!DotNetObjectBase.isByValueClass(retClazz))
				{
					throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_5")+retClazz.getName()+
						"  "+Messages.getString("BINARYFORMATTER_GETVALUE_6")+"  "+Messages.getString("BINARYFORMATTER_GETVALUE_7"));															
				}		

				retObject = retClazz.newInstance();

				String name;
				Object val;

				for (int i = 0; i < fieldCount; i++)
				{
					name = getString(is);
					val = getValue(is);


					try
					{			  		
						Object o = null;
						Method met = null;
						Method get = null;

						// Properties are found through a 'Get_'+name method searched up the
						// hierarchy; the 'Set_'+name setter with the getter's return type must be
						// declared by that same class, and a missing one of either skips the value
						// via the swallowed NoSuchMethodException.
						Class examinedClass = retClazz;

						// Must have "Get_" and "Set_" methods

						while (examinedClass != null) 
						{
							try 
							{
								get = examinedClass.getDeclaredMethod("Get_"+name, (Class[])null);
								break;
							}
							catch (NoSuchMethodException nsme)
							{
								examinedClass = examinedClass.getSuperclass();
							}
						}

						if (examinedClass == null) 
							throw new NoSuchMethodException();

						// the setter must be in the class that declares the getter
						Class retType = get.getReturnType();

						met = examinedClass.getDeclaredMethod("Set_"+name, retType);

						if (met != null && !met.isAccessible())
							met.setAccessible(true);

						// Besides the bean-mode conversions, nested .NET value objects are
						// unwrapped and remote IDs are converted by convertObjToJava against the
						// getter's return type and the new object's proxy.
						if (retType == Character.TYPE && val.getClass() == Short.class) 
						{

							// chars arrive as shorts
							char c = (char)((Short)val).shortValue();

							if (met != null)
								met.invoke(retObject, new Character(c));
						}
						else if (val instanceof JNBObjID)
						{
							o = ObjectRegistry.getObjectFromID((JNBObjID)val);
							if (met != null)
								met.invoke(retObject, o);
						}
						else if (val instanceof JNBValueObject) 
						{
							o = ((JNBValueObject)val).getObject();
							if (met != null)
								met.invoke(retObject, o);
						}
						else if (val instanceof JNBDotNetValueObject) 
						{
							// Grab the nested value objects as the underlying value
							o = ((JNBDotNetValueObject)val).getObject();
							if (met != null)
								met.invoke(retObject, o);
						}
						else if (val instanceof JNBDotNetObjID)
						{
							// it's a remote object
							o = DotNetObjectBase.convertObjToJava(val, retType,
								getMyDotNetSideProxy(retObject));

							if (met != null)
								met.invoke(retObject, o);					  
						}
						else if (retType.isArray()) {

							o = unwrapArray(val, retType.getComponentType(), getMyDotNetSideProxy(retObject));

							if (met != null)
								met.invoke(retObject, o);						
						}
						else
						{
							if (met != null)
								met.invoke(retObject, val);
						}					  

					}
					catch (NoSuchMethodException nsme) {

					}
					catch (InvocationTargetException ite) {

					}
					catch (IllegalAccessException iae) {

					}
					catch (IllegalArgumentException iarge) {
						throw iarge;
					}
					catch (SecurityException e){
						if (throwSecurityException)
							throw new SecurityException("Please see http://support.example/kb/?p=275 for information on handling this exception");

					}


				}
				// return by value if this is a DotNetStruct	


				return new JNBDotNetValueObject(retObject);

			}
			catch (ClassNotFoundException cnfe)
			{
				throw new BinaryException("ClassNotFoundException: "+cnfe.getMessage());
			}
			catch (IllegalAccessException iae)
			{
				throw new BinaryException("IllegalAccessException: "+iae.getMessage());
			}
			catch (InstantiationException ie)
			{
				throw new BinaryException("InstantiationException: "+ie.getMessage());						
			}

			// *****************************************************
			// DotNet object ID
			// *****************************************************
		case 16:
			// .NET-side reference: 8-byte ID then class name, kept as a JNBDotNetObjID for the
			// caller to convert.
			long dID = is.readLong();
			String dClassNameString = getString(is);

			return new JNBDotNetObjID(dID, dClassNameString);

			// *****************************************************
			// Java-side mapped value (collection, map, date or decimal)
			// *****************************************************
		case 15:
			// 6 bytes obtained + lengthString
			short mapCode = is.readShort();

			// Tag 15 header: 2-byte mapping scheme, 4-byte item count, class name; the count is
			// items for lists and key/value pairs for maps.
			int pairCount = is.readInt();
			fullClassName = getString(is);

			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

			try
			{
				switch (mapCode)
				{
				case MAPPED_ARRAYLIST:
					Object next;
					Class c;

					try {
						c = Class.forName(fullClassName, false, contextLoader);
					}
					catch (ClassNotFoundException cnfe)
					{
						// fall back to this class's loader
						c = Class.forName(fullClassName, false, this.getClass().getClassLoader());
					}

					// The collection class needs an accessible no-argument constructor and must
					// implement Collection for the cast to succeed.
					Collection cItem = (Collection)c.newInstance();

					// Each element is turned into a plain Java object: references resolved by
					// ObjectRegistry, value objects unwrapped, and arrays rebuilt by unwrapArray
					// with their own component type so references inside them are resolved too.
					for (int i=0; i < pairCount; i++)
					{
						next = getValue(is);
						// replace references and value objects by the actual objects
						if (next != null && next instanceof JNBObjID)
						{
							next = ObjectRegistry.getObjectFromID((JNBObjID)next);
						}
						else if (next != null && next instanceof JNBValueObject)
						{
							// get the JNBValueObject's java instance
							next = ((JNBValueObject)next).getObject();
						}

						else if ((next != null) && ((next instanceof JNBArrayWrapper) || (next.getClass().isArray())))
						{
							if (next instanceof JNBArrayWrapper) 
								next = ((JNBArrayWrapper)next).getArray();

							next = unwrapArray(next, next.getClass().getComponentType(), getMyDotNetSideProxy(cItem));
						}

						cItem.add(next);
					}
					ret = cItem;
					break;

				case MAPPED_HASHTABLE:
					Object key;
					Object keyVal;

					// Map classes are loaded only through the context loader, without the fallback
					// used for the other schemes.
					Map cTable = (Map)Class.forName(fullClassName, false, contextLoader).newInstance();

					for (int i = 0; i < pairCount; i++)
					{
						// Keys and values get the same unwrapping as list elements before being
						// put into the map.
						key = getValue(is);
						if (key != null && key instanceof JNBObjID)
						{
							key = ObjectRegistry.getObjectFromID((JNBObjID)key);
						}
						else if (key != null && key instanceof JNBValueObject)
						{
							// get the JNBValueObject's java instance
							key = ((JNBValueObject)key).getObject();
						}

						else if ((key != null) && ((key instanceof JNBArrayWrapper) || key.getClass().isArray()))
						{
							if (key instanceof JNBArrayWrapper) 
								key = ((JNBArrayWrapper)key).getArray();

							key = unwrapArray(key, key.getClass().getComponentType(), getMyDotNetSideProxy(cTable));
						}


						keyVal = getValue(is);
						if (keyVal != null && keyVal instanceof JNBObjID)
						{
							keyVal = ObjectRegistry.getObjectFromID((JNBObjID)keyVal);
						}
						else if (keyVal != null && keyVal instanceof JNBValueObject)
						{
							// get the JNBValueObject's java instance
							keyVal = ((JNBValueObject)keyVal).getObject();
						}

						else if ((keyVal != null) && ((keyVal instanceof JNBArrayWrapper) || keyVal.getClass().isArray()))
						{
							if (keyVal instanceof JNBArrayWrapper) 
								keyVal = ((JNBArrayWrapper)keyVal).getArray();

							keyVal = unwrapArray(keyVal, keyVal.getClass().getComponentType(), getMyDotNetSideProxy(cTable));
						}


						cTable.put(key, keyVal);
					}

					ret = cTable;
					break;

				case MAPPED_DATE:
					// convert .NET ticks to milliseconds since the epoch

					long ticks = is.readLong();
					// Integer division drops sub-millisecond ticks: a tick value of
					// TICKS_CONV_CONSTANT + 3*TICKS_CONV_FACTOR plus any remainder smaller than
					// TICKS_CONV_FACTOR gives 3 milliseconds.
					long millis = (ticks - TICKS_CONV_CONSTANT)/(TICKS_CONV_FACTOR);

					Class dateClass; 

					try {
						dateClass = Class.forName(fullClassName, false, contextLoader);
					}
					catch (ClassNotFoundException cnfe)
					{
						// fall back to this class's loader
						dateClass = Class.forName(fullClassName, false, this.getClass().getClassLoader());
					}


					try {
						// the date class needs a constructor taking a long

						Constructor dateConstr = dateClass.getConstructor(longParams);				

						// The date class needs a public constructor taking a long, found through
						// longParams, and the instance must be a Date for the cast.
						ret = (Date) dateConstr.newInstance(new Long(millis));
					} catch (NoSuchMethodException nsme) {
						throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_1")+" "+fullClassName);
					} catch (InvocationTargetException ite) {
						throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_2")+" "+fullClassName+
							": "+ite.getTargetException().getMessage());
					}

					break;

				case MAPPED_DECIMAL: 

					// The decimal arrives as a tagged string; only BigDecimal and BigInteger class
					// names are rebuilt, and any other name is an error.
					String decStr = (String)getValue(is);

					if (fullClassName.equals("java.math.BigDecimal"))
					{
						ret = new BigDecimal(decStr);
						break;
					}
					else if (fullClassName.equals("java.math.BigInteger"))
					{
						ret =  new BigInteger(decStr);
						break;
					}

					else
						throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_3")+" "+fullClassName);

				default:
					throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_4")+" "+mapCode);
				}

			}
			catch (ClassNotFoundException cnfe)
			{
				throw new BinaryException("ClassNotFoundException: "+cnfe.getMessage());
			}
			catch (IllegalAccessException iae)
			{
				throw new BinaryException("IllegalAccessException: "+iae.getMessage());
			}
			catch (InstantiationException ie)
			{
				throw new BinaryException("InstantiationException: "+ie.getMessage());						
			}


			// Every mapped result is wrapped as a non-bean JNBValueObject.
			return new JNBValueObject(ret,false);


			// *****************************************************
			// .NET-side mapped value: the data is stored in the
			// "NativeImpl" field of the by-value class
			// *****************************************************
		case 19:

			// 6 bytes obtained + lengthString
			short dotNetMapCode = is.readShort();
			// Same header as tag 15; here the class must be a by-value class and the decoded
			// content is stored in its public NativeImpl field.
			int dotNetPairCount = is.readInt();
			fullClassName = getString(is);

			Object byValueObject;
			contextLoader = Thread.currentThread().getContextClassLoader();

			try
			{
				switch (dotNetMapCode)
				{
				case MAPPED_ARRAYLIST:
					Object next;
					Class c;


					try {
						c = Class.forName(fullClassName, false, contextLoader);
					}
					catch (ClassNotFoundException cnfe)
					{
						// fall back to this class's loader
						c = Class.forName(fullClassName, false, this.getClass().getClassLoader());
					}

					if (!DotNetObjectBase.isByValueClass(c))
					{
						throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_5")+c.getName()+
							"  "+Messages.getString("BINARYFORMATTER_GETVALUE_6")+"  "+Messages.getString("BINARYFORMATTER_GETVALUE_7"));															
					}


					byValueObject = c.newInstance();
					ArrayList arrList;
					arrList = new ArrayList();

					for (int i=0; i < dotNetPairCount; i++)
					{

						// List elements are unwrapped as in tag 15, and additionally .NET value
						// objects are unwrapped and remote IDs converted using the class name
						// carried in the ID and the new instance's proxy.
						next = getValue(is);
						// replace references and value objects by the actual objects

						if (next != null && next instanceof JNBObjID)
						{
							next = ObjectRegistry.getObjectFromID((JNBObjID)next);
						}
						else if (next != null && next instanceof JNBValueObject)
						{
							// get the JNBValueObject's java instance
							next = ((JNBValueObject)next).getObject();
						}
						else if (next != null && next instanceof JNBDotNetValueObject)
						{
							// get the JNBDotNetValueObject's java instance
							next = ((JNBDotNetValueObject)next).getObject();
						}
						else if (next != null && next instanceof JNBDotNetObjID)
						{
							// it's a remote object
							next = DotNetObjectBase.convertObjToJava(next, ((JNBDotNetObjID)next).getClassName(),
								getMyDotNetSideProxy(byValueObject));

						}
						else if ((next != null) && 
							((next.getClass().isArray()) ||
							(next instanceof JNBArrayWrapper))
							)
						{
							if (next instanceof JNBArrayWrapper) 
								next = ((JNBArrayWrapper)next).getArray();

							// adjustBaseType maps an Object component type to the System.Object
							// class, so unwrapArray converts each element through its
							// System.Object branch with convertObjToJava.
							next = unwrapArray(next, adjustBaseType(next.getClass().getComponentType()), getMyDotNetSideProxy(byValueObject));
						}


						arrList.add(next);

						// NativeImpl is reassigned after every element with the same list; with a
						// count of 0 the loop never runs and the field keeps whatever the new
						// instance had.
						c.getField("NativeImpl").set(byValueObject, arrList);
					}

					ret = byValueObject;

					break;

				case MAPPED_HASHTABLE:
					Object key;
					Object keyVal;

					c = Class.forName(fullClassName,false,contextLoader);

					if (!DotNetObjectBase.isByValueClass(c))
					{
						throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_5")+c.getName()+
							"  "+Messages.getString("BINARYFORMATTER_GETVALUE_6")+"  "+Messages.getString("BINARYFORMATTER_GETVALUE_7"));															
					}


					byValueObject = c.newInstance();


					// Hashtable refuses null values, so null map values are stored as the
					// NullValue placeholder, which serializeValue turns back into null.
					Map valHash = new Hashtable();
					for (int i = 0; i < dotNetPairCount; i++)
					{
						key = getValue(is);

						// Keys and values are unwrapped as list elements are, with .NET value
						// objects unwrapped and remote IDs converted using their carried class
						// name and the new instance's proxy.
						if (key != null && key instanceof JNBObjID)
						{
							key = ObjectRegistry.getObjectFromID((JNBObjID)key);
						}
						else if (key != null && key instanceof JNBValueObject)
						{
							// get the JNBValueObject's java instance
							key = ((JNBValueObject)key).getObject();
						}
						else if (key != null && key instanceof JNBDotNetValueObject)
						{
							// get the JNBDotNetValueObject's java instance
							key = ((JNBDotNetValueObject)(key)).getObject();
						}
						else if (key != null && key instanceof JNBDotNetObjID)
						{
							// it's a remote object
							key = DotNetObjectBase.convertObjToJava(key, ((JNBDotNetObjID)key).getClassName(),
								getMyDotNetSideProxy(byValueObject));
						}
						else if ((key != null) && ((key.getClass().isArray()) ||
							(key instanceof JNBArrayWrapper)))
						{
							if (key instanceof JNBArrayWrapper)
							{
								key = ((JNBArrayWrapper)(key)).getArray();
							}

							key = unwrapArray(key, key.getClass().getComponentType(), getMyDotNetSideProxy(byValueObject));
						}

						keyVal = getValue(is);

						if (keyVal != null && keyVal instanceof JNBObjID)
						{
							keyVal = ObjectRegistry.getObjectFromID((JNBObjID)keyVal);
						}
						else if (keyVal != null && keyVal instanceof JNBValueObject)
						{
							// get the JNBValueObject's java instance
							keyVal = ((JNBValueObject)keyVal).getObject();
						}
						else if (keyVal != null && keyVal instanceof JNBDotNetValueObject)
						{
							// get the JNBDotNetValueObject's java instance
							keyVal = ((JNBDotNetValueObject)(keyVal)).getObject();
						}
						else if (keyVal != null && keyVal instanceof JNBDotNetObjID)
						{
							// it's a remote object
							keyVal = DotNetObjectBase.convertObjToJava(keyVal,
								((JNBDotNetObjID)keyVal).getClassName(),
								getMyDotNetSideProxy(byValueObject));
						}
						else if ((keyVal != null) && ((keyVal.getClass().isArray()) ||
							(keyVal instanceof JNBArrayWrapper)))
						{
							if (keyVal instanceof JNBArrayWrapper)
							{
								keyVal = ((JNBArrayWrapper)(keyVal)).getArray();
							}

							keyVal = unwrapArray(keyVal,
								adjustBaseType(keyVal.getClass().getComponentType()),
								getMyDotNetSideProxy(byValueObject));
						}

						else if (keyVal == null)
							keyVal = NullValue.nullValue();

						valHash.put(key, keyVal);
						c.getField("NativeImpl").set(byValueObject, valHash);
					}
					ret = byValueObject;

					break;

				case MAPPED_DATE:

					// convert .NET ticks to milliseconds since the epoch
					long ticks = is.readLong();
					// The ticks become a java.util.Date that is stored in NativeImpl of a new
					// by-value instance.
					long millis = (ticks - TICKS_CONV_CONSTANT)/(TICKS_CONV_FACTOR);

					Date retDate = new Date(millis);

					Class dateClass;
					try {
						dateClass = Class.forName(fullClassName, false, contextLoader);
					}
					catch (ClassNotFoundException cnfe)
					{
						// fall back to this class's loader
						dateClass = Class.forName(fullClassName, false, this.getClass().getClassLoader());
					}

					if (!DotNetObjectBase.isByValueClass(dateClass))
					{
						throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_5")+dateClass.getName()+
							"  "+Messages.getString("BINARYFORMATTER_GETVALUE_6")+"  "+Messages.getString("BINARYFORMATTER_GETVALUE_7"));															
					}

					ret = dateClass.newInstance();

					// store the date
					dateClass.getField("NativeImpl").set(ret, retDate);

					break;


				case MAPPED_DECIMAL: 

					String decStr = (String)getValue(is);

					// The decimal string is parsed as BigDecimal and stored in NativeImpl of a new
					// by-value instance.
					BigDecimal dec = new BigDecimal(decStr);
					try {
						dateClass = Class.forName(fullClassName, false, contextLoader);
					}
					catch (ClassNotFoundException cnfe)
					{
						// fall back to this class's loader
						dateClass = Class.forName(fullClassName, false, this.getClass().getClassLoader());
					}

					if (!DotNetObjectBase.isByValueClass(dateClass))
					{
						throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_5")+dateClass.getName()+
							"  "+Messages.getString("BINARYFORMATTER_GETVALUE_6")+"  "+Messages.getString("BINARYFORMATTER_GETVALUE_7"));															
					}

					ret = dateClass.newInstance();

					// store the decimal
					dateClass.getField("NativeImpl").set(ret, dec);

					break;




				default:
					throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_4")+" "+dotNetMapCode);
				}

			}
			catch (ClassNotFoundException cnfe)
			{
				throw new BinaryException("ClassNotFoundException: "+cnfe.getMessage());
			}
			catch (IllegalAccessException iae)
			{
				throw new BinaryException("IllegalAccessException: "+iae.getMessage());
			}
			catch (InstantiationException ie)
			{
				throw new BinaryException("InstantiationException: "+ie.getMessage());						
			}
			catch (NoSuchFieldException nsfe)
			{
				throw new BinaryException("NoSuchFieldException: "+nsfe.getMessage());						
			}


			// All tag 19 results are wrapped in JNBDotNetValueObject.
			return new JNBDotNetValueObject(ret);


			// *****************************************************
			// hashtable equivalent
			// *****************************************************
		case 25:
			Hashtable hash = new Hashtable();

			// the entry count is a little-endian 32 bit int
			byte[] hashSizeBuf = new byte[4];
			is.read(hashSizeBuf);
			// The entry count is four bytes, low first: 03 00 00 00 means 3 entries.
			int hashSize = (((int)hashSizeBuf[3] & 0xFF) << 24 | ((int)hashSizeBuf[2] & 0xFF) << 16 | ((int)hashSizeBuf[1] & 0xFF) << 8 | ((int)hashSizeBuf[0] & 0xFF));

			for (int i = 0; i < hashSize; i++)
			{
				// the keys are always strings
				String hashKey = getString(is);
				// Keys are bare strings with no value tag; values are tagged, with remote
				// references converted to Java objects and .NET value objects unwrapped.
				Object hashVal = getValue(is);

				if (hashVal != null)
				{
					if (hashVal instanceof JNBDotNetObjID)
					{
						hashVal = DotNetObjectBase.convertObjToJava(hashVal,
							((JNBDotNetObjID)hashVal).getClassName(), getMyDotNetSideProxy(hashVal));
					}
					else if (hashVal instanceof JNBDotNetValueObject)
					{
						hashVal = ((JNBDotNetValueObject)hashVal).getObject();
					}
					hash.put(hashKey, hashVal);
				}
				else
				{
					// Null values become NullValue because Hashtable.put rejects null.
					hash.put(hashKey, NullValue.nullValue());
				}
			}

			return hash;

		default:
			// Any tag without a case ends here with its number in the message.
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETVALUE_9")+" "+type);

		}


	}

	private String getString(DotNetDataInputStream is) throws IOException, BinaryException
	{

		// Reads the 0 marker and a 4-byte length low byte first, then that many chars: 00 05 00 00
		// 00 is followed by a 5-char string.
		byte[] bytes = new byte[5];
		is.read(bytes);
		if (bytes[0] != (byte)0)
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETSTRING_1"));

		int length = (((int)bytes[4] & 0xFF) << 24 | ((int)bytes[3] & 0xFF) << 16 | ((int)bytes[2] & 0xFF) << 8 | ((int)bytes[1] & 0xFF));

		char[] chars = new char[length];
		is.read(chars);
		return new String(chars);
	}

	private Object getArray(DotNetDataInputStream is) throws IOException, BinaryException
	{
		// first grab the rank and size
		byte[] bytes = new byte[6];
		is.read(bytes);
		byte rank = bytes[0];
		int size = (((int)bytes[4] & 0xFF) << 24 | ((int)bytes[3] & 0xFF) << 16 | ((int)bytes[2] & 0xFF) << 8 | ((int)bytes[1] & 0xFF));
		byte baseType = bytes[5];
		String className = getString(is);

		// rank-1 '[' characters prefix the element descriptor, so rank 2 with base type 1 gives
		// '[I' and an array of int[]; rank 1 of references uses a plain class name and higher
		// ranks the '[L...;' form.
		StringBuffer fullClassBuf = new StringBuffer(rank-1);
		for (int i = 0; i < (rank-1); ++i)
			fullClassBuf.append('[');

		String fullClassName;

		switch (baseType)
		{
		// One-dimensional primitive arrays are returned as raw Java arrays from the stream's bulk
		// readers; everything else is built element by element below and wrapped.
		case 1:
			if (rank == 1)
				return getIntArray(is, size);
			fullClassName = fullClassBuf + "I";
			break;
		case 2:
			if (rank == 1)
				return getShortArray(is, size);
			fullClassName = fullClassBuf + "S";
			break;
		case 3:
			if (rank == 1)
				return getLongArray(is, size);
			fullClassName = fullClassBuf + "J";
			break;
		case 4:
			if (rank == 1)
				return getFloatArray(is, size);
			fullClassName = fullClassBuf + "F";
			break;
		case 5:
			if (rank == 1)
				return getDoubleArray(is, size);
			fullClassName = fullClassBuf + "D";
			break;
		case 6:
			if (rank == 1)
				return getCharArray(is, size);
			fullClassName = fullClassBuf + "C";
			break;
		case 7:
			if (rank == 1)
				return getByteArray(is, size);
			fullClassName = fullClassBuf + "B";
			break;
		case 8:
			if (rank == 1)
				return getBoolArray(is, size);
			fullClassName = fullClassBuf + "Z";
			break;

			// now, object IDs or Remoted objects must be put through the long process
		case 9:
			if (rank == 1)
				fullClassName = fullClassBuf + "com.jalvivik.jnbcore.JNBObjID";
			else
				fullClassName = fullClassBuf + "Lcom.jalvivik.jnbcore.JNBObjID;";
			break;
		case 11:
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETARRAY_1") );

		case -1:
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETARRAY_2"));
		case 10:
			if (rank == 1)
				fullClassName = fullClassBuf + "java.lang.String";
			else
				fullClassName = fullClassBuf + "Ljava.lang.String;";
			break;

			// the object type here is just a base type: the size elements will have their own type specification
		case 12:
			if (rank == 1)
				fullClassName = fullClassBuf + "java.lang.Object";
			else
				fullClassName = fullClassBuf + "Ljava.lang.Object;";
			break;

			// do the same thing for .NetSide entities

		case 16:
			if (rank == 1)
				fullClassName = fullClassBuf + "com.jalvivik.jnbcore.JNBDotNetObjID";
			else
				fullClassName = fullClassBuf + "Lcom.jalvivik.jnbcore.JNBDotNetObjID;";
			break;
		case 18:
			if (rank == 1)
				fullClassName = fullClassBuf + "com.jalvivik.jnbcore.JNBDotNetValueObject";
			else
				fullClassName = fullClassBuf + "Lcom.jalvivik.jnbcore.JNBDotNetValueObject;";
			break;
		case 20:
			// One-dimensional enum arrays are filled by getEnumArray, each element read as its own
			// tagged value.
			if (rank == 1)
				return getEnumArray(is, size);
			fullClassName = fullClassBuf + "Ljava.lang.Enum;";
			break;
		case 0:
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETARRAY_3") );

		default:
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETARRAY_4") +" "+ baseType);
		}


		try
		{
			Class elemClass = null;
			// ClassRegistry resolves the built name with this class's loader; the elements are
			// then read as full tagged values.
			elemClass = ClassRegistry.getClass(fullClassName, this.getClass().getClassLoader());
			Object array = Array.newInstance(elemClass, size);


			for (int i = 0; i < size; ++i)
			{
				Object nextValue = getValue(is);

				// nested char arrays may arrive as int arrays, and need converting
				if (elemClass.isArray() && elemClass.getComponentType() == Character.TYPE && nextValue != null && nextValue.getClass().isArray() && nextValue.getClass().getComponentType() == Integer.TYPE)
				{
					nextValue = convertIntArrayToCharArray((int[])nextValue);
				}

				// nested wrapped arrays are unwrapped unless the element type holds wrappers
				if (!elemClass.isAssignableFrom(JNBArrayWrapper.class) && nextValue != null && nextValue instanceof JNBArrayWrapper)
				{
					nextValue = ((JNBArrayWrapper)nextValue).getArray();
				}

				// Array.set rejects a value whose type does not fit the element class, so the
				// conversions above must happen first.
				Array.set(array, i, nextValue);
			}

			// wrap the array together with its declared class name
			return new JNBArrayWrapper(className, array);


		}

		catch (ClassNotFoundException cnfe)
		{
			throw new BinaryException(Messages.getString("BINARYFORMATTER_GETARRAY_5")+" "+fullClassName);
		}

	}


	/**
	 * Narrows each int to a char, keeping its low 16 bits: 65 becomes 'A', and 65601 (0x10041)
	 * also becomes 'A'.
	 */
	private static char[] convertIntArrayToCharArray(int[] inputArray)
	{
		int length = inputArray.length;

		char[] retArray = new char[length];

		for (int i = 0; i < length; ++i)
			retArray[i] = (char)inputArray[i];

		return retArray;
	}


	/**
	 * Thin wrappers over the stream's bulk readers; totSize is the element count from the array
	 * header.
	 */
	private int[] getIntArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readIntArray(totSize);
	}
	private short[] getShortArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readShortArray(totSize);
	}
	private long[] getLongArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readLongArray(totSize);
	}
	private float[] getFloatArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readFloatArray(totSize);
	}
	private double[] getDoubleArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readDoubleArray(totSize);
	}
	private char[] getCharArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readCharArray(totSize);
	}
	private byte[] getByteArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readByteArray(totSize);
	}
	private boolean[] getBoolArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		return is.readBooleanArray(totSize);
	}


	/**
	 * EnumInfo.getEnumArray supplies an array of totSize slots, which is filled with one tagged
	 * value per element.
	 */
	private Object[] getEnumArray(DotNetDataInputStream is, int totSize) throws IOException, BinaryException
	{
		Object[] myEnums = (Object[])(EnumInfo.getEnumArray(totSize));

		for (int i = 0; i < totSize; ++i)
		{ 
			myEnums[i] = getValue(is);
		}

		return myEnums;
	}



	/**
	 * Builds a new array of elemClass with the input's length, converting each element to a plain
	 * Java object; null input returns null and a JNBArrayWrapper is unwrapped first.
	 */
	private static Object unwrapArray(Object input, Class elemClass, IDotNetSideProxy myProxyServer)
	{
		if (input == null)
			return input;

		if (input instanceof JNBArrayWrapper)
		{
			input = ((JNBArrayWrapper)input).getArray();
		}


		int length = Array.getLength(input);

		Object retArray;
		retArray = Array.newInstance(elemClass, length);

		for (int i = 0; i < length; ++i)
		{
			Object elem = Array.get(input, i);
			Object value;

			// Check order matters: reference and value-object wrappers are resolved first, nested
			// arrays recurse with the next component type, System.Object targets and remote items
			// go through convertObjToJava with the proxy, and an Integer bound for a char slot is
			// cast, so 66 becomes 'B'.
			if (elem instanceof JNBObjID)
			{
				value = ObjectRegistry.getObjectFromID((JNBObjID)elem);
			}
			else if (elem instanceof JNBValueObject)
			{
				value = ((JNBValueObject)elem).getObject();
			}
			else if (elem instanceof JNBDotNetObjID)
			{
				value = DotNetObjectBase.convertObjToJava(elem, elemClass, myProxyServer);
			}

			else if (elem instanceof JNBDotNetValueObject)
			{
				value = DotNetObjectBase.convertObjToJava(elem, elemClass, myProxyServer);
			}
			else if (elemClass.isArray())
			{
				value = unwrapArray(elem, elemClass.getComponentType(), myProxyServer);
			}
			else if (elemClass.getName().equals("System.Object"))
			{
				value = DotNetObjectBase.convertObjToJava(elem, elemClass, myProxyServer);
			}
			else if (elemClass.equals(Character.TYPE) && elem != null && elem instanceof Integer)
			{
				value = new Character((char)(((Integer)elem).intValue()));
			}

			else
			{
				value = elem;
			}

			Array.set(retArray, i, value);
		}

		return retArray;

	}


	/**
	 * By-value .NET objects are recognised by the ByValueMarker interface.
	 */
	private static boolean isByValue(Object input)
	{
		return (input instanceof ByValueMarker);
	}


	/**
	 * Maps Java Object element types to System.Object: '[[Ljava.lang.Object;' becomes
	 * '[[LSystem.Object;' and is loaded through the context loader; plain Object.class maps to
	 * dotNetObjectClass, which is null when System.Object was not found at class load, and other
	 * classes pass through unchanged.
	 */
	private static Class adjustBaseType(Class inputClass)
	{
		Class retClass = inputClass;
		if (inputClass.isArray())
		{

			String compType = inputClass.getName();

			if (compType.endsWith("Ljava.lang.Object;"))
			{
				// strip off the Java Object reference marker and replace with
				// the .Net side object reference
				int index = compType.lastIndexOf("Ljava.lang.Object;");
				compType = compType.substring(0,index) + "L" + "System.Object;";
				try
				{
					retClass = Class.forName(compType, false, Thread.currentThread().getContextClassLoader());	
				}

				catch (ClassNotFoundException cnfe)
				{
					// Failing to load the System.Object array type is a DotNetSideException,
					// unlike the static lookup, which tolerates a missing class.
					throw new DotNetSideException("ClassNotFoundException: System.Object", cnfe);
				}	
			}
		}
		else if (inputClass  == Object.class)
		{
			retClass = dotNetObjectClass;
		}

		return retClass;
	}




	/**
	 * Pair returned by getComponentInfo: array depth and the tag of the innermost element type.
	 */
	private class ComponentInfo
	{
		public ComponentInfo(byte inputRank, byte inputType)
		{
			rank = inputRank;
			baseType = inputType;
		}

		public byte rank;
		public byte baseType;
	}


	/**
	 * Resolved once at class initialisation; stays null when System.Object cannot be loaded by the
	 * initialising thread's context loader.
	 */
	private static Class dotNetObjectClass;

	static
	{	
		// check and see if .NET Object, System.Object, is on the classpath
		try
		{
			dotNetObjectClass = Class.forName("System.Object",
				false, Thread.currentThread().getContextClassLoader());

		}
		catch (java.lang.ClassNotFoundException cnfe)
		{
			// System.Object is optional
		}
	}

	/**
	 * Per-instance thread-affinity switch and designator, set by the constructors and used by
	 * serializeCall and deserializeCall.
	 */
	boolean useThreadTrue;
	byte[] ttThreadDesignator = new byte[2];
	/**
	 * Parameter list used to look up the long-taking constructor of a mapped date class.
	 */
	private static Class[] longParams = new Class[] { Long.TYPE };
	/**
	 * When true, a SecurityException during value-object decoding is rethrown instead of the value
	 * being dropped; set once by the static block below.
	 */
	private static boolean throwSecurityException = false;

	static
	{	
		try
		{
			// Precedence: the javaSide.throwSecurityException entry in the properties file, then
			// the system property of that name, then a default of true; only a case-insensitive
			// 'true' enables it, so 'TRUE' turns it on and 'yes' turns it off.
			if (JavaSideProperties.isPropsFileSet())
			{

				String secExceptionOption = JavaSideProperties.getInstance().getProperty("javaSide.throwSecurityException");
				if (secExceptionOption == null)
				{
					secExceptionOption = System.getProperty("javaSide.throwSecurityException","true");
				}

				throwSecurityException = (secExceptionOption != null && secExceptionOption.equalsIgnoreCase("true")) ? true : false;
			}
			else
			{
				String secExceptionOption = System.getProperty("javaSide.throwSecurityException","true");
				throwSecurityException = (secExceptionOption != null && secExceptionOption.equalsIgnoreCase("true")) ? true : false;
			}

		}
		catch (JavaSidePropertiesException jspe)
		{
			// A failure reading the properties file falls back to the system property with the
			// same default.
			String secExceptionOption = System.getProperty("javaSide.throwSecurityException","true");
			throwSecurityException = (secExceptionOption != null && secExceptionOption.equalsIgnoreCase("true")) ? true : false;
		}


	}

}
