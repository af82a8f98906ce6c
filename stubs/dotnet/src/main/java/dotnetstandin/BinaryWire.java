/*
 * Turns one unframed binary request into one reply. handle checks the FF FF 01 header, reads one
 * tagged value for each argument name of the op, passes them to dispatch and writes the result.
 * Any Throwable along the way, a bad header included, clears the buffer so no partial reply goes
 * out, and is written as an exception reply instead. Hosted objects travel both ways as ids in the
 * shared table (tag 16), so a request naming an unknown id ends in an exception reply.
 */
package dotnetstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The binary format of the .NET side of the stand-in (part of the DotNetSideStandIn stand-in): it
 * reads a request FF FF 01 op, the tagged arguments, an optional thread id (FF 01 + 16 bytes) and
 * 00 00; it writes a result FF FE 01 op value 80 00, or an exception FF F0 01 code ... C0 00.
 * Numbers are little-endian; a string is 00, its length and its UTF-16BE chars.
 */
final class BinaryWire {
	private final DotNetSideStandIn side;

	BinaryWire(DotNetSideStandIn side) {
		this.side = side;
	}

	byte[] handle(byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(DotNetSideStandIn.bytes(request));
		int op = -1;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try {
			if (in.read() != 0xFF || in.read() != 0xFF || in.read() != 0x01)
				throw new IOException("not a request to the .NET dispatcher");
			op = in.read();
			Map<String, Object> args = new HashMap<>();
			for (String name : DotNetSideStandIn.argNames(op))
				args.put(name, read(in));
			Object result = side.dispatch(op, args);
			out.write(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x01, (byte) op});
			write(out, result);
			out.write(new byte[] {(byte) 0x80, 0x00});
		} catch (Throwable t) {
			buf.reset();
			boolean thrown = t instanceof StandInTypes.NetException;
			String[] text = DotNetSideStandIn.describe(t);
			out.write(new byte[] {(byte) 0xFF, (byte) 0xF0, 0x01, (byte) (thrown ? 2 : 0)});
			write(out, text[0]);
			write(out, text[1]);
			if (thrown) {
				writeLongLE(out, side.idOf(t));
				write(out, StandInTypes.netName(t.getClass()));
				write(out, text[1]);
				DotNetSideStandIn.writeIntLE(out, 0);
				write(out, "");
				DotNetSideStandIn.writeIntLE(out, -2146232832);
				write(out, "StandIn");
			}
			out.write(new byte[] {(byte) 0xC0, 0x00});
		}
		out.flush();
		return buf.toByteArray();
	}

	private Object read(DataInputStream in) throws IOException {
		int tag = in.read();
		switch (tag) {
		case 0: return null;
		case 1: return DotNetSideStandIn.readIntLE(in);
		case 2: return (short) (in.read() | in.read() << 8);
		case 3: return readLongLE(in);
		case 4: return Float.intBitsToFloat(DotNetSideStandIn.readIntLE(in));
		case 5: return Double.longBitsToDouble(readLongLE(in));
		case 6: in.read(); return (char) (in.read() << 8 | in.read());
		case 7: return in.readByte();
		case 8: return in.read() != 0;
		case 10: return readString(in);
		case 11: {
			int rank = in.read();
			int count = DotNetSideStandIn.readIntLE(in);
			int base = in.read();
			readString(in);
			Class<?> elem = (rank == 1 && base == 1) ? int.class : (rank == 1 && base == 10) ? String.class : Object.class;
			Object array = Array.newInstance(elem, count);
			for (int i = 0; i < count; i++)
				Array.set(array, i, read(in));
			return array;
		}
		case 16: return side.objectFor(readLongLE(in));
		case 17: {
			boolean isSync = in.read() != 0;
			long id = readLongLE(in);
			readString(in);
			readString(in);
			return new DotNetSideStandIn.CallbackRef(isSync, id);
		}
		case 0xFF: return null;
		default: throw new IOException("value tag " + tag + " is not supported by the .NET side stand-in");
		}
	}

	private void write(DataOutputStream out, Object v) throws IOException {
		if (v == null) out.write(0);
		else if (v == DotNetSideStandIn.VOID) out.write(0xFF);
		else if (v instanceof Integer) { out.write(1); DotNetSideStandIn.writeIntLE(out, (Integer) v); }
		else if (v instanceof Short) { out.write(2); out.write((Short) v); out.write((Short) v >> 8); }
		else if (v instanceof Long) { out.write(3); writeLongLE(out, (Long) v); }
		else if (v instanceof Float) { out.write(4); DotNetSideStandIn.writeIntLE(out, Float.floatToIntBits((Float) v)); }
		else if (v instanceof Double) { out.write(5); writeLongLE(out, Double.doubleToLongBits((Double) v)); }
		else if (v instanceof Character) { out.write(6); out.write(0); out.writeChar((Character) v); }
		else if (v instanceof Byte) { out.write(7); out.write((Byte) v); }
		else if (v instanceof Boolean) { out.write(8); out.write((Boolean) v ? 1 : 0); }
		else if (v instanceof String) { out.write(10); DotNetSideStandIn.writeString(out, (String) v); }
		else if (v.getClass().isArray()) {
			Class<?> elem = v.getClass().getComponentType();
			int n = Array.getLength(v);
			out.write(11);
			out.write(1);
			DotNetSideStandIn.writeIntLE(out, n);
			out.write(elem == int.class ? 1 : elem == String.class ? 10 : 12);
			DotNetSideStandIn.writeString(out, StandInTypes.netName(v.getClass()));
			for (int i = 0; i < n; i++)
				write(out, Array.get(v, i));
		} else {
			out.write(16);
			writeLongLE(out, side.idOf(v));
			DotNetSideStandIn.writeString(out, StandInTypes.netName(v.getClass()));
		}
	}

	private static long readLongLE(DataInputStream in) throws IOException {
		return (DotNetSideStandIn.readIntLE(in) & 0xFFFFFFFFL) | ((long) DotNetSideStandIn.readIntLE(in) << 32);
	}

	private static void writeLongLE(DataOutputStream out, long v) throws IOException {
		DotNetSideStandIn.writeIntLE(out, (int) v);
		DotNetSideStandIn.writeIntLE(out, (int) (v >> 32));
	}

	private static String readString(DataInputStream in) throws IOException {
		if (in.read() != 0)
			throw new IOException("string expected");
		byte[] chars = new byte[2 * DotNetSideStandIn.readIntLE(in)];
		in.readFully(chars);
		return new String(chars, StandardCharsets.UTF_16BE);
	}
}
